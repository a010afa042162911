// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package util;

public class Helpers {
    public static String tag;

    public static concurrent.SettableResult transform(concurrent.AsyncResult input, session.ResultMapper function) { return null; }
}
