// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package l2;

public class c_2 {
    public c_2(int kind) {
    }
}
