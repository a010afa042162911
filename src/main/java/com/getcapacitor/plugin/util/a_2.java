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

public abstract class a_2 {
    public static NotificationChannel d() {
        // Importance 2 is NotificationManager.IMPORTANCE_LOW.
        return new NotificationChannel("wave_playback", "Playback", 2);
    }

    public static NotificationChannel e(NotificationManager notificationManager) {
        // This returns null until a channel with this id has been created.
        return notificationManager.getNotificationChannel("default_channel_id");
    }

    public static NotificationChannel f(String name) {
        // This uses the same id that e() looks up; importance 2 is IMPORTANCE_LOW.
        return new NotificationChannel("default_channel_id", name, 2);
    }

    public static Intent h(Context context, e_2 receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED.
        return context.registerReceiver(receiver, filter, 4);
    }

    public static AudioFocusRequest.Builder j(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static VibrationEffect p(long duration) {
        // Amplitude -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        return VibrationEffect.createOneShot(duration, -1);
    }

    public static VibrationEffect q(long[] timings, int[] amplitudes) {
        // Repeat index -1 plays the waveform once; timings and amplitudes must have equal length.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void u() {
    }

    public static void v(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void x(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 2 is Context.RECEIVER_EXPORTED, unlike the not-exported flag used in h().
        context.registerReceiver(receiver, filter, 2);
    }

    public static void y(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
