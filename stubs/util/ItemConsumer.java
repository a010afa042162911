// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package util;

public interface ItemConsumer {
    void accept(com.google.common.util.concurrent.ListenableFuture future) throws Exception;
}
