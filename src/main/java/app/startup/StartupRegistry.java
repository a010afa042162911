/*
 * Creates each app startup component once. discoverComponents reads a metadata Bundle, keeps the
 * Initializer classes whose value matches a string resource and passes each one to initialize.
 * initialize creates a component's dependencies first and caches each created result by class.
 * getInstance returns one registry per process. All calls on it share the discovered set and the
 * created map, so a component that is reached twice, whether from discovery or as a dependency, is
 * created once and later returned from the cache.
 */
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

public final class StartupRegistry {
    /**
     * Double-checked locking. volatile makes the fully built registry visible to threads that skip
     * the lock.
     */
    public static volatile StartupRegistry instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap created;

    public StartupRegistry(Context context) {
        // Stores the application context rather than the caller's context, because the singleton
        // outlives any single caller.
        appContext = context.getApplicationContext();
        discovered = new HashSet();
        created = new HashMap();
    }

    /**
     * Only the context from the first call builds the registry. Contexts passed in later calls are
     * ignored.
     */
    public static StartupRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupRegistry(context);
                }
            }
        }
        return instance;
    }

    // Collects the component classes whose metadata value matches the startup marker, then initializes each of them.
    public final void discoverComponents(Bundle bundle) {
        String startupProviderName = appContext.getString(2131558427);
        // A null bundle does nothing: no class is discovered or initialized.
        if (bundle != null) {
            try {
                // One cycle-tracking set is shared by every top-level initialize call in this
                // scan.
                HashSet initializing = new HashSet();
                for (String key : bundle.keySet()) {
                    if (startupProviderName.equals(bundle.getString(key, null))) {
                        // One key that names an unloadable class ends the whole scan with
                        // StartupException.
                        Class delegate = Class.forName(key);
                        // A matching key whose class does not implement Initializer is skipped
                        // without an error.
                        if (Initializer.class.isAssignableFrom(delegate)) {
                            discovered.add(delegate);
                        }
                    }
                }

                // Walks every discovered class, including those added by earlier scans. Classes
                // already created just return their cached result.
                Iterator iterator = discovered.iterator();
                while (iterator.hasNext()) {
                    initialize((Class) iterator.next(), initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    /**
     * initializing holds the classes on the current initialization path. Meeting one again means a
     * dependency cycle. Dependencies are created depth-first, before cls.
     */
    public final Object initialize(Class cls, HashSet initializing) {
        Object result = null;
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing)
                Trace.beginSection(cls.getSimpleName());
            if (initializing.contains(cls))
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            if (!created.containsKey(cls)) {
                initializing.add(cls);
                try {
                    // Needs a no-argument constructor. Any failure here, in a dependency or in
                    // create is wrapped in StartupException, including a nested cycle
                    // error.
                    Initializer component = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List list = component.dependencies();
                    if (!list.isEmpty()) {
                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            Class dependency = (Class) iterator.next();
                            // Checks the cache before recursing. initialize would also return the
                            // cached value, but this skips the extra call.
                            if (!created.containsKey(dependency))
                                initialize(dependency, initializing);
                        }
                    }
                    // Example: if A lists B as a dependency, initialize(A) creates and caches B
                    // first, then calls A.create, and both end up in created.
                    result = component.create(appContext);
                    // cls leaves the path only after a successful create, so the set is empty
                    // again after a clean run.
                    initializing.remove(cls);
                    created.put(cls, result);
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            } else {
                result = created.get(cls);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }
}
