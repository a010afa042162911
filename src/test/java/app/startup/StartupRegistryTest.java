/*
 * Runs StartupRegistry under Robolectric with small Initializer classes whose create records their
 * simple name in the shared list made. Each test hands discoverComponents a Bundle that maps class
 * names to a marker string. It checks that only entries marked "androidx.startup" are started,
 * that dependencies are created first and only once, and that results land in the registry's
 * created map. It also checks that a dependency cycle or an unknown class name ends in a
 * StartupException with nothing created.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupRegistryTest {
    /**
     * Static because the registry receives only classes, not instances. Each test clears it first,
     * since it outlives every test.
     */
    static final List<String> made = new ArrayList<>();

    abstract static class Part implements Initializer<String> {
        @Override
        public String create(Context context) {
            made.add(getClass().getSimpleName());
            // For example, Player created with a non-null context returns "Player@true", which the
            // first test reads back from created.
            return getClass().getSimpleName() + "@" + (context != null);
        }
    }

    public static class Logger extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class Store extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Logger.class);
        }
    }

    /**
     * Player needs Store and Logger, and Store needs Logger, so Logger, Store, Player is the only
     * order that satisfies all three.
     */
    public static class Player extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            // Logger is reachable twice, here and through Store, yet the test expects it made
            // once.
            return Arrays.asList(Store.class, Logger.class);
        }
    }

    public static class Unlisted extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    /**
     * Ping and Pong depend on each other, a two-class cycle.
     */
    public static class Ping extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Pong.class);
        }
    }

    public static class Pong extends Part {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Ping.class);
        }
    }

    /**
     * Keys are full class names and every value is the same marker, the shape the registry scans
     * for.
     */
    private static Bundle entries(String marker, Class<?>... parts) {
        Bundle bundle = new Bundle();
        for (Class<?> part : parts) bundle.putString(part.getName(), marker);
        return bundle;
    }

    @Test
    public void componentsAreCreatedOnceInDependencyOrder() {
        made.clear();
        StartupRegistry registry = new StartupRegistry(RuntimeEnvironment.getApplication());
        Bundle bundle = entries("androidx.startup", Player.class);
        // A different marker value must make the registry skip this class.
        bundle.putString(Unlisted.class.getName(), "something else");
        registry.discoverComponents(bundle);
        // Only Player is listed; Logger and Store are pulled in through its dependencies.
        assertEquals(Arrays.asList("Logger", "Store", "Player"), made);
        assertEquals("Player@true", registry.created.get(Player.class));
        assertFalse(registry.created.containsKey(Unlisted.class));

        Object store = registry.created.get(Store.class);
        // Store is already in created, so a second discovery makes nothing new and keeps the same
        // object.
        registry.discoverComponents(entries("androidx.startup", Store.class));
        assertEquals(3, made.size());
        assertSame(store, registry.created.get(Store.class));
    }

    @Test
    public void cycleIsRefused() {
        made.clear();
        StartupRegistry registry = new StartupRegistry(RuntimeEnvironment.getApplication());
        try {
            registry.discoverComponents(entries("androidx.startup", Ping.class));
            fail("cycle accepted");
        } catch (StartupException e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("Cannot initialize " + Ping.class.getName() + ". Cycle detected.", cause.getMessage());
            // The cycle is found before any create runs, so nothing is recorded.
            assertTrue(made.isEmpty());
            assertTrue(registry.created.isEmpty());
        }
        try {
            Bundle bundle = new Bundle();
            // A name that does not resolve to a class surfaces as a StartupException caused by
            // ClassNotFoundException.
            bundle.putString("app.startup.NoSuchComponent", "androidx.startup");
            new StartupRegistry(RuntimeEnvironment.getApplication()).discoverComponents(bundle);
            fail("unknown class accepted");
        } catch (StartupException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
