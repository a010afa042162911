// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package android.support.v4.media.session;

public class b_2 {
    public static void r(boolean expression) {
    }
}
