// Stand-in for the activity-result callback that the Capacitor lambdas j_2 and o_2 implement.
package d;

public interface b_2 {
    void a(Object obj);
}
