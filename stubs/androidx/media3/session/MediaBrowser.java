// Stand-in for media3-session's MediaBrowser: the controller the plug-in's lambdas take.
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so its service
// can't post its notification here. This controller binds the library service in the app's
// process, takes the session from it, and forwards every Player call to the session's player;
// browse requests go through the session's library callback, the path a media browser takes.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.Consumer;

public final class MediaBrowser extends ForwardingPlayer {
    private final Context context;
    private final ServiceConnection connection;
    private final MediaLibrarySession session;
    private final MediaSession.ControllerInfo controllerInfo;

    private MediaBrowser(Context context, ServiceConnection connection, MediaLibrarySession session, MediaSession.ControllerInfo controllerInfo) {
        super(session.getPlayer());
        this.context = context;
        this.connection = connection;
        this.session = session;
        this.controllerInfo = controllerInfo;
    }

    /**
     * Binds the service; once connected and accepted, hands a new controller to onConnected on the
     * main thread (service connections arrive there), or null when there is no session or it refuses.
     */
    public static void connect(Context context, ComponentName service, Consumer<MediaBrowser> onConnected) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                MediaLibraryService libraryService = ((MediaLibraryService.ServiceBinder) binder).getService();
                MediaSession.ControllerInfo controllerInfo = new MediaSession.ControllerInfo();
                MediaLibrarySession session = libraryService.onGetSession(controllerInfo);
                MediaSession.ConnectionResult result =
                    session != null ? session.getCallback().onConnect(session, controllerInfo) : null;
                if (result == null || !result.isAccepted) {
                    context.unbindService(this);
                    onConnected.accept(null);
                    return;
                }
                onConnected.accept(new MediaBrowser(context, this, session, controllerInfo));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(
            new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(service), connection, Context.BIND_AUTO_CREATE);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(@Nullable MediaLibraryService.LibraryParams params) {
        return session.getCallback().onGetLibraryRoot(session, controllerInfo, params);
    }

    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(
            String parentId, int page, int pageSize, @Nullable MediaLibraryService.LibraryParams params) {
        return session.getCallback().onGetChildren(session, controllerInfo, parentId, page, pageSize, params);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
        return session.getCallback().onGetItem(session, controllerInfo, mediaId);
    }

    /** Unbinds from the service; the session's player stays with the service. */
    @Override
    public void release() {
        context.unbindService(connection);
    }
}
