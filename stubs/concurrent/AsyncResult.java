// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package concurrent;

import java.util.concurrent.Executor;

public interface AsyncResult {
    void addListener(Runnable listener, Executor executor);
}
