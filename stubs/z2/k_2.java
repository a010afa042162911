// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package z2;

public abstract class k_2 implements t_2 {
}
