// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package c1;

public class v_2 {
    public a1.k0_2 b;
}
