// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package b1;

public class h_2 {
    public Listeners i;

    public a_2 o() { return null; }
    public void p(a_2 eventTime, int eventFlag, a1.i0_2 event) { }

    public interface Listeners {
        void a(n_2 listener);
    }
}
