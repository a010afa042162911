// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

public class m1_2 {
    public m1_2(p1_2 owner, int kind) {
    }
}
