// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package a1;

public interface g_2 {
    y2.f2_2 u(z2.r0_2 controllerKey);
    boolean G(y2.f2_2 controller, androidx.media3.session.SessionCommand command);
    boolean F(y2.f2_2 controller, int commandCode);
}
