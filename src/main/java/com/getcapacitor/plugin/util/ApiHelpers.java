/*
 * Static wrappers over Android platform calls, kept in one class that holds no state. They build
 * notification channels, register broadcast receivers with or without export, and build audio
 * focus requests and vibration effects. The default-channel pair shares one id, so
 * getDefaultChannel finds the channel from createDefaultChannel only after it has been registered
 * with the NotificationManager. The other methods need no call order.
 */
package com.getcapacitor.plugin.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.os.VibrationEffect;

import c1.e_2;

public abstract class ApiHelpers {
    /**
     * Low importance: notifications posted on this channel make no sound.
     */
    public static NotificationChannel createPlaybackChannel() {
        return new NotificationChannel("wave_playback", "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getDefaultChannel(NotificationManager notificationManager) {
        // This returns null until a channel with this id has been created.
        return notificationManager.getNotificationChannel("default_channel_id");
    }

    public static NotificationChannel createDefaultChannel(String name) {
        // This uses the same id that getDefaultChannel() looks up.
        return new NotificationChannel("default_channel_id", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Intent registerNotExportedReceiver(Context context, e_2 receiver, IntentFilter filter) {
        // Returns the first sticky broadcast that matches filter, or null when there is none; apps
        // other than this one cannot send to the receiver.
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static VibrationEffect createOneShotVibration(long duration) {
        // The duration is in milliseconds, played at the device's default strength.
        return VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect createWaveformVibration(long[] timings, int[] amplitudes) {
        // Repeat index -1 plays the waveform once; timings and amplitudes must have equal length.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void noOp() {
    }

    public static void hideBadge(NotificationChannel channel) {
        // Takes effect only when set before the channel is created with the manager, since a
        // created channel keeps its badge setting.
        channel.setShowBadge(false);
    }

    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Exported, unlike the receiver that registerNotExportedReceiver() registers.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
