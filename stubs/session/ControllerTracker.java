// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import java.util.Set;

public class ControllerTracker {
    public Set<ControllerHandle> pending;
}
