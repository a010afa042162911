// Stand-in for media3-session's SessionCommand: a custom command sent to the session.
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so the
// session part of media3 is stood in for here. A callback parameter type, and the library
// command codes that the library lambdas check.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public static final int COMMAND_CODE_LIBRARY_SUBSCRIBE = 50001;
    public static final int COMMAND_CODE_LIBRARY_GET_CHILDREN = 50003;
    public static final int COMMAND_CODE_LIBRARY_GET_ITEM = 50004;
    public static final int COMMAND_CODE_LIBRARY_SEARCH = 50005;

    public SessionCommand(String customAction, Bundle extras) {
    }
}
