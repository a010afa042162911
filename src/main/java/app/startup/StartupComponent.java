package app.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that StartupRegistry creates once, after the components it depends on. Implementers
 * need a public no-argument constructor.
 */
public interface StartupComponent<T> {
    T create(Context context);

    List<Class<? extends StartupComponent<?>>> dependencies();
}
