// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package y2;

public interface h1_2 {
}
