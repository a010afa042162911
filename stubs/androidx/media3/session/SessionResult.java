// Stand-in for media3-session's SessionResult: the answer to a custom command.
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so the
// session part of media3 is stood in for here.
package androidx.media3.session;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;

    public final int resultCode;

    public SessionResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
