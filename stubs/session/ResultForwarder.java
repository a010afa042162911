// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

public class ResultForwarder implements Runnable {
    public ResultForwarder(com.google.common.util.concurrent.SettableFuture result, compat.PendingReply reply, int kind) {
    }

    @Override
    public void run() { }
}
