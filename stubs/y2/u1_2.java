// Compile-only stand-in for a library internal that the library lambdas name; nothing in the app runs it.
package y2;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.SessionCommand;

import com.google.common.util.concurrent.ListenableFuture;

public class u1_2 {
    public Context f;
    public Callback F;
    public Object E;

    public ListenableFuture s(f2_2 controller, l2.c_2 params, SessionCommand command, Bundle extras) { return null; }
    public ListenableFuture t(f2_2 controller, String parentId, int page, int pageSize, LibraryParams params) { return null; }
    public f2_2 C(f2_2 controller) { return null; }

    public interface Callback {
        ListenableFuture onSearch(Object session, f2_2 controller, String query, LibraryParams params);
    }
}
