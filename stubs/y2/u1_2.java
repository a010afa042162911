// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

import android.content.Context;
import android.os.Bundle;

public class u1_2 {
    public Context f;
    public Callback F;
    public Object E;

    public s3.c0_2 s(f2_2 controller, l2.c_2 params, z4 command, Bundle extras) { return null; }
    public s3.c0_2 t(f2_2 controller, String parentId, int page, int pageSize, h1_2 params) { return null; }
    public f2_2 C(f2_2 controller) { return null; }

    public interface Callback {
        s3.c0_2 onSearch(Object session, f2_2 controller, String query, h1_2 params);
    }
}
