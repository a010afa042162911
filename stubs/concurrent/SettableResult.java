// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package concurrent;

public interface SettableResult extends AsyncResult {
    void set(Object value);
    void setException(Throwable throwable);
}
