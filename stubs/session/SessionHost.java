// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import java.util.concurrent.Executor;

public class SessionHost {
    public Executor executor;
    public Service service;

    public boolean needsNotificationUpdate(SessionInstance instance) { return false; }

    public interface Service {
        void onUpdateNotificationInternal(Object session, boolean startInForeground);
        void removeSession(SessionInstance instance);
    }
}
