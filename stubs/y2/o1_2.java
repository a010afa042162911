// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import java.util.List;

public class o1_2 {
    public Object d;
    public List<l2.c_2> f;
}
