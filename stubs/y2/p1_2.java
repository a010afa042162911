// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import android.os.Bundle;
import java.util.concurrent.atomic.AtomicReference;

public class p1_2 {
    public a1.g_2 n;
    public u1_2 o;

    public static void a(p1_2 owner, z2.r0_2 controllerKey, Bundle extras, AtomicReference<?> result, w0.h_2 callback) { }
}
