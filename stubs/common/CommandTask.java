// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package common;

import android.os.Bundle;
import session.PluginInvocation;
import session.SessionHost;

public class CommandTask implements Runnable {
    public CommandTask(SessionHost host, PluginInvocation invocation, String command, Bundle extras) {
    }

    @Override
    public void run() { }
}
