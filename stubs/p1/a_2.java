// Hand-on to core-splashscreen: the keep-on-screen condition MainActivity passes; kind 12 asks WaveSplash.
package p1;

import androidx.core.splashscreen.SplashScreen;
import com.quabenex.app.WaveSplash;

public final class a_2 implements SplashScreen.KeepOnScreenCondition {
    private final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        return kind == 12 && WaveSplash.shouldKeepOnScreen();
    }
}
