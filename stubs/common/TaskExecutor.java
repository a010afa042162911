// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package common;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor {
    public TaskExecutor(int kind, session.ControllerTracker tracker) {
    }

    @Override
    public void execute(Runnable command) { }
}
