// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package util;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class Helpers {
    public static SettableFuture transform(ListenableFuture input, session.ResultMapper function) { return null; }
}
