// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

public class m1_2 implements AsyncFunction {
    public m1_2(p1_2 owner, int kind) {
    }

    @Override
    public ListenableFuture apply(Object input) { return null; }
}
