// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package concurrent;

import java.util.concurrent.Executor;

public enum ImmediateExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) { }
}
