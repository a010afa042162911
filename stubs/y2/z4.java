// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

import android.os.Bundle;

public class z4 {
    public static Object d;

    public z4(String action, Bundle extras) {
    }
}
