// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package s3;

import java.util.concurrent.Executor;

public enum u_2 implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) { }
}
