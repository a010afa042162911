// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import java.util.concurrent.Executor;

public class SessionExecutor implements Executor {
    public SessionExecutor(SessionCore core, int kind) {
    }

    @Override
    public void execute(Runnable command) { }
}
