// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package a1;

public class k0_2 {
    public q0_2 a;
}
