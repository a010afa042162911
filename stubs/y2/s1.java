// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

public class s1 implements Runnable {
    public s1(u1_2 impl, com.google.common.util.concurrent.ListenableFuture future, f2_2 controller, int kind) {
    }

    @Override
    public void run() { }
}
