// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package util;

public class LogUtil {
    public static void log(String tag, String message, Throwable throwable) { }
}
