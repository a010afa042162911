// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here). Names a plug-in class for the bridge.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The pluginId the page sends; the class's simple name when empty. */
    String name() default "";
}
