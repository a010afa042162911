// Stand-in for media3-session's LibraryResult: what a browser's request answers.
// Why: the served media3-session's resources need Android 12 framework attributes (android:lStar,
// through androidx.core) that Debian's aapt/framework-res (Android 10) can't link, so the
// session part of media3 is stood in for here, in the app's process.
package androidx.media3.session;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LibraryResult<V> {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;

    public final int resultCode;
    @Nullable public final V value;

    private LibraryResult(int resultCode, @Nullable V value) {
        this.resultCode = resultCode;
        this.value = value;
    }

    public static LibraryResult<MediaItem> ofItem(MediaItem item, @Nullable MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, item);
    }

    public static LibraryResult<ImmutableList<MediaItem>> ofItemList(List<MediaItem> items, @Nullable MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items));
    }

    public static <V> LibraryResult<V> ofError(int errorCode) {
        return new LibraryResult<>(errorCode, null);
    }
}
