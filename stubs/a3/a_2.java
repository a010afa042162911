// Hand-on to core-splashscreen: MainActivity's splash helper installs the served SplashScreen and sets its keep condition.
package a3;

import android.app.Activity;
import androidx.core.splashscreen.SplashScreen;

public class a_2 {
    private final Activity activity;
    private SplashScreen splashScreen;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void install() {
        splashScreen = SplashScreen.installSplashScreen(activity);
    }

    public void setKeepOnScreenCondition(p1.a_2 condition) {
        splashScreen.setKeepOnScreenCondition(condition);
    }
}
