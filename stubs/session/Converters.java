// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package session;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import compat.ItemDescription;

public class Converters {
    public static Object fromBundle(Object config, Bundle bundle) { return null; }
    public static Object withArtwork(MediaItem item, Bitmap artwork) { return null; }
    public static ItemDescription describe(MediaItem item, Bitmap artwork) { return null; }
}
