// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package z2;

public interface t_2 {
    void e();
    void f(Object result);
}
