// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package concurrent;

public class CallbackRunner implements Runnable {
    public CallbackRunner(com.google.common.util.concurrent.ListenableFuture future, Object callback, int kind) {
    }

    @Override
    public void run() { }
}
