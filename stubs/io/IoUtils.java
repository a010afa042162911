// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package io;

import java.util.concurrent.ExecutionException;

public class IoUtils {
    public static Object await(concurrent.AsyncResult future) throws ExecutionException { return null; }
}
