package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps at most one created object per component class. The created map goes from class to what
 * its create returned.
 */
public final class StartupRegistry {
    public static volatile StartupRegistry instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap created;

    public StartupRegistry(Context context) {
        appContext = context.getApplicationContext();
        discovered = new HashSet();
        created = new HashMap();
    }

    /**
     * Double-checked locking. The volatile field lets callers that skip the lock see a fully built
     * registry. Only the first caller's context is kept.
     */
    public static StartupRegistry getInstance(Context context) {
        if (instance == null) {
            Object obj = lock;
            synchronized (obj) {
                if (instance == null) {
                    instance = new StartupRegistry(context);
                }
            }
        }
        return instance;
    }

    // Collects the component classes whose metadata value matches the startup marker, then initializes each of them.
    public final void discoverComponents(Bundle bundle) {
        String startupProviderName;
        // A metadata entry counts only when its value equals this resource string. Its key is then
        // loaded as a class name.
        startupProviderName = appContext.getString(2131558427);
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                for (String key : bundle.keySet()) {

                    if (startupProviderName.equals(bundle.getString(key, null))) {
                        // One key that names an unloadable class ends the whole scan with
                        // StartupException.
                        Class delegate = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(delegate)) {
                            discovered.add(delegate);
                        }
                    }
                }

                // discovered builds up across calls. Classes found earlier are visited again, and
                // those already created just return their stored object.
                Iterator discovered = this.discovered.iterator();
                while (discovered.hasNext()) {
                    initialize((Class) discovered.next(), hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }



    /**
     * hashSet holds the classes on the current initialization path. Meeting one again means a
     * dependency cycle. Dependencies are created depth-first, before cls.
     */
    public final Object initialize(Class cls, HashSet hashSet)
    {
        Object obj = null;
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing)
                Trace.beginSection(cls.getSimpleName());
            if (hashSet.contains(cls))
                throw new IllegalStateException((new StringBuilder()).append("Cannot initialize ").append(cls.getName()).append(". Cycle detected.").toString());
            if (!created.containsKey(cls)) {
                Initializer component;
                Iterator iterator;
                List list;
                hashSet.add(cls);
                try {
                    // Needs a no-argument constructor. Any failure here, in a dependency or in
                    // create is wrapped in StartupException, including a nested cycle
                    // error.
                    component = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    list = component.dependencies();
                    if (!list.isEmpty()) {
                        iterator = list.iterator();
                        do {
                            if (!iterator.hasNext())
                                break;
                            Class dependency = (Class) iterator.next();
                            if (!created.containsKey(dependency))
                                initialize(dependency, hashSet);
                        } while (true);
                    }
                    obj = component.create(appContext);
                    // Only a successful create takes cls off the path and stores its result.
                    hashSet.remove(cls);
                    created.put(cls, obj);
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            } else {
                obj = created.get(cls);
            }
        } finally {
            Trace.endSection();
        }
        return obj;

    }
}
