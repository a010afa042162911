// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package c1;

public abstract class e_2 extends android.content.BroadcastReceiver {
}
