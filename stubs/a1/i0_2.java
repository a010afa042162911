// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package a1;

public class i0_2 {
    public i0_2(b1.a_2 eventTime, Object output, long renderTimeMs) {
    }
}
