// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package common;

public interface PlayerRunnable {
}
