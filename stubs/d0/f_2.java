// Hand-on to core-splashscreen: MainActivity's splash helper from API 31 on (the served SplashScreen picks its own path).
package d0;

import android.app.Activity;

public class f_2 extends a3.a_2 {
    public f_2(Activity activity) {
        super(activity);
    }
}
