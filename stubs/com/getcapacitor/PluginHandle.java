// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here). One loaded plug-in and its callable methods.
package com.getcapacitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginHandle {
    private final String id;
    private final Plugin instance;
    private final Map<String, Method> methods = new HashMap<>();

    PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        id = annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) {
                methods.put(method.getName(), method);
            }
        }
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    /** The @PluginMethod of that name, or null. */
    Method getMethod(String name) {
        return methods.get(name);
    }
}
