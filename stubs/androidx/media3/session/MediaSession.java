// Stand-in for media3-session's MediaSession (with ControllerInfo and ConnectionResult).
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so its service
// can't post its notification here. This session stays in the app's process: it holds its player
// and its callback, which the in-process controller (y2.a0_2) reaches directly.
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

public class MediaSession {
    private final Player player;
    private final MediaLibraryService.MediaLibrarySession.Callback callback;
    @Nullable private final PendingIntent sessionActivity;

    MediaSession(Player player, MediaLibraryService.MediaLibrarySession.Callback callback, @Nullable PendingIntent sessionActivity) {
        this.player = player;
        this.callback = callback;
        this.sessionActivity = sessionActivity;
    }

    public final Player getPlayer() {
        return player;
    }

    public final MediaLibraryService.MediaLibrarySession.Callback getCallback() {
        return callback;
    }

    /** The controllers are in this process and hold nothing of the session to let go of. */
    public final void release() {
    }

    /** A controller connecting to the session. */
    public static final class ControllerInfo {
    }

    public static final class ConnectionResult {
        public final boolean isAccepted;

        private ConnectionResult(boolean isAccepted) {
            this.isAccepted = isAccepted;
        }

        public static final class AcceptedResultBuilder {
            public AcceptedResultBuilder(MediaSession mediaSession) {
            }

            public ConnectionResult build() {
                return new ConnectionResult(true);
            }
        }
    }
}
