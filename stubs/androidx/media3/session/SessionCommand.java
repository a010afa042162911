// Stand-in for media3-session's SessionCommand: a custom command sent to the session.
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so the
// session part of media3 is stood in for here. Only named as a callback parameter type.
package androidx.media3.session;

public final class SessionCommand {
}
