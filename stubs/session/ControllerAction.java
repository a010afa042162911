// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import java.util.List;

public interface ControllerAction {
    void apply(Object state, ControllerHandle controller, List<?> items);
}
