// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

public class f2_2 {
    public Object e;
}
