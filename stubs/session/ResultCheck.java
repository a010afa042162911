// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

public class ResultCheck implements Runnable {
    public ResultCheck(SessionCore core, com.google.common.util.concurrent.ListenableFuture future, ControllerHandle controller, int kind) {
    }

    @Override
    public void run() { }
}
