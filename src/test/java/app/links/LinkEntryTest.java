/*
 * Checks LinkEntry's value semantics. Equality and hashCode follow all three constructor
 * arguments, and the last two may be null. toString shows only the first argument and the third as
 * the url. An object of another type built from the same first argument is never equal.
 */
package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LinkEntryTest {
    @Test
    public void equalityHashAndText() {
        LinkEntry entry = new LinkEntry("a1", "Radio", "http://radio.test/live");
        LinkEntry same = new LinkEntry("a1", "Radio", "http://radio.test/live");
        assertEquals(entry, same);
        assertEquals(entry.hashCode(), same.hashCode());
        assertEquals(entry, entry);
        assertNotEquals(entry, new LinkEntry("a2", "Radio", "http://radio.test/live"));
        assertNotEquals(entry, new LinkEntry("a1", "Other", "http://radio.test/live"));
        assertNotEquals(entry, new LinkEntry("a1", "Radio", "http://radio.test/other"));
        // Each of the three arguments is shown to change the hash on its own, not just equality.
        assertNotEquals(entry.hashCode(), new LinkEntry("a2", "Radio", "http://radio.test/live").hashCode());
        assertNotEquals(entry.hashCode(), new LinkEntry("a1", "Other", "http://radio.test/live").hashCode());
        assertNotEquals(entry.hashCode(), new LinkEntry("a1", "Radio", "http://radio.test/other").hashCode());
        // A matching first argument alone is not enough; the check is made from the LinkEntry
        // side.
        assertFalse(entry.equals(new Entry("a1")));
        assertFalse(entry.equals(null));

        // Nulls in the second and third arguments must not throw in equals or hashCode, and two
        // nulls count as equal.
        LinkEntry bare = new LinkEntry("a1", null, null);
        assertEquals(bare, new LinkEntry("a1", null, null));
        assertEquals(bare.hashCode(), new LinkEntry("a1", null, null).hashCode());
        assertNotEquals(bare, entry);
        assertNotEquals(entry, bare);

        assertEquals("a1: url=http://radio.test/live", entry.toString());
        // The second argument is left out of the text, so entries that differ only there print
        // alike.
        assertEquals(entry.toString(), new LinkEntry("a1", "Other", "http://radio.test/live").toString());
        assertEquals("a1: url=null", bare.toString());
    }
}
