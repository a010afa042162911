// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package cleanup;

public class Releaser {
    public static void release(session.ConnectionRequest request) { }
}
