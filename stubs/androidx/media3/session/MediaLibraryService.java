// Stand-in for media3-session's MediaLibraryService (with LibraryParams and MediaLibrarySession).
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so its service
// can't post its notification here. This keeps the session in the app's process: onBind returns a
// local binder that hands the service to the controller (y2.a0_2) bound to it.
package androidx.media3.session;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class MediaLibraryService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService";

    private final ServiceBinder binder = new ServiceBinder();

    /** The session for a controller, or null to refuse it. */
    @Nullable
    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return binder;
    }

    /** The local binder: a controller in this process takes the service from it. */
    public final class ServiceBinder extends Binder {
        public MediaLibraryService getService() {
            return MediaLibraryService.this;
        }
    }

    /** Options a browser sends with its requests. */
    public static final class LibraryParams {
    }

    public static class MediaLibrarySession extends MediaSession {

        MediaLibrarySession(Player player, Callback callback, @Nullable PendingIntent sessionActivity) {
            super(player, callback, sessionActivity);
        }

        public static final class Builder {
            private final Player player;
            private final Callback callback;
            @Nullable private PendingIntent sessionActivity;

            public Builder(MediaLibraryService service, Player player, Callback callback) {
                this.player = player;
                this.callback = callback;
            }

            public Builder setSessionActivity(PendingIntent pendingIntent) {
                sessionActivity = pendingIntent;
                return this;
            }

            public MediaLibrarySession build() {
                return new MediaLibrarySession(player, callback, sessionActivity);
            }
        }

        /** What a connecting controller and a browser's requests reach. */
        public interface Callback {
            default MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(session).build();
            }

            default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, android.os.Bundle args) {
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo browser, @Nullable LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, @Nullable LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }
        }
    }
}
