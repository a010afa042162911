// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package compat;

import java.util.concurrent.atomic.AtomicReference;

public class ReferenceCallback {
    public ReferenceCallback(AtomicReference<?> reference, util.ValueHandler handler) {
    }
}
