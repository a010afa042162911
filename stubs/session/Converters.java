// Compile-only stand-in for a library internal that the decompiled library lambdas name; nothing in the app runs it.
package session;

import android.graphics.Bitmap;
import android.os.Bundle;
import compat.ItemDescription;
import media.MediaEntry;

public class Converters {
    public static Object fromBundle(Object config, Bundle bundle) { return null; }
    public static Object withArtwork(MediaEntry item, Bitmap artwork) { return null; }
    public static ItemDescription describe(MediaEntry item, Bitmap artwork) { return null; }
}
