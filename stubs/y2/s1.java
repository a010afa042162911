// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

public class s1 implements Runnable {
    public s1(u1_2 impl, s3.c0_2 future, f2_2 controller, int kind) {
    }

    @Override
    public void run() { }
}
