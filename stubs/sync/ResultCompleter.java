// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package sync;

public interface ResultCompleter {
    void set(Object value);
    void setException(Throwable throwable);
}
