// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package common;

import compat.CallerInfo;
import session.ControllerHandle;

public interface ConnectedControllers {
    ControllerHandle lookup(CallerInfo caller);
    boolean isCommandAvailable(ControllerHandle controller, int commandCode);
    void update(CallerInfo caller, ControllerHandle controller, Object sessionCommands, Object playerCommands);
}
