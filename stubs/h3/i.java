// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package h3;

public class i {
    public Object e;
}
