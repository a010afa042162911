// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.session.MediaLibraryService.LibraryParams;

public class v_2 {
    public static LibraryParams h(Context context, Bundle extras) { return null; }
}
