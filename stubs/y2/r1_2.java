// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import java.util.concurrent.Executor;

public class r1_2 implements Executor {
    public r1_2(u1_2 impl, int kind) {
    }

    @Override
    public void execute(Runnable command) { }
}
