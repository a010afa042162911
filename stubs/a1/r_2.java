// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package a1;

public class r_2 {
    public r_2(int kind) {
    }
}
