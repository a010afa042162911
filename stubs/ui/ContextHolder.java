// Stand-in for a library holder of a Context; TypedProvider reads its `context` to inflate the layout.
package ui;

import android.content.Context;

public class ContextHolder {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
