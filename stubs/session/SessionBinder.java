// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

public class SessionBinder {
    public SessionCore core;
    public common.ConnectedControllers controllers;
    public SessionCore host;
}
