// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package callbacks;

import session.ConnectionRequest;
import session.ControllerHandle;
import session.ControllerTracker;
import session.SessionCore;

public class ConnectionCallback {
    public ConnectionCallback(ControllerTracker tracker, ControllerHandle controller, SessionCore core, ConnectionRequest request) {
    }
}
