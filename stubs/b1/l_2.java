// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package b1;

import android.media.metrics.LogSessionId;

public class l_2 {
    public static boolean x(LogSessionId sessionId) { return false; }
}
