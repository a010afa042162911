// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import com.google.common.util.concurrent.ListenableFuture;

public class SessionCore {
    public Object config;
    public Callback callback;
    public Object session;
    public Object state;

    public void handleRequest(ControllerHandle controller, String query, Object params) { }
    public Object resolveController(ControllerHandle controller) { return null; }
    public void handleFailure(ControllerHandle controller, String itemId) { }
    public Object execute(ControllerHandle controller, common.PlayerRunnable task) { return null; }
    public boolean isReleased() { return false; }
    public void verifyThread() { }
    public ListenableFuture prepareController(ControllerHandle controller) { return null; }
    public static Object resultOf(ListenableFuture future) { return null; }
    public static void runCommand(SessionCore core, ControllerHandle controller, String command, PendingCommand pending) { }

    public interface Callback {
        ListenableFuture onGetItem(Object session, Object controller, String itemId);
    }
}
