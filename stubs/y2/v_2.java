// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

import android.content.Context;
import android.os.Bundle;

public class v_2 {
    public static h1_2 h(Context context, Bundle extras) { return null; }
}
