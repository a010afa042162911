// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package a1;

public class q0_2 {
    public b1.h_2 s;
    public Listeners m;
    public Object R;

    public interface Listeners {
        void f(int eventFlag, r_2 event);
    }
}
