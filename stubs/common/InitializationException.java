// Stand-in for a library startup exception that StartupRegistry throws; unchecked, as its callers declare no throws.
package common;

public final class InitializationException extends RuntimeException {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
