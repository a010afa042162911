// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package s3;

import java.util.concurrent.Executor;

public interface c0_2 {
    void a(Runnable listener, Executor executor);
}
