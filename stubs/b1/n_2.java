// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package b1;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public class n_2 {
    public PlaybackSession d;

    public n_2(Context context, PlaybackSession session) {
    }
}
