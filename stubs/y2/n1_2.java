// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

public class n1_2 implements Runnable {
    public n1_2(com.google.common.util.concurrent.ListenableFuture future, z2.t_2 callback, int kind) {
    }

    @Override
    public void run() { }
}
