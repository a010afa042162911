// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import java.util.List;

public class LegacyStub {
    public Object session;

    public static void publishQueue(Object session, List<?> queue) { }
}
