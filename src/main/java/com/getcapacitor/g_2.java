package com.getcapacitor;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Dispatches a dialog cancel by type; types other than 0 and 1 take the default branch.
 */
public final class g_2 implements DialogInterface.OnCancelListener {
    public final int a;
    public final JsResult b;

    public g_2(JsResult jsResult, int type) {
        this.a = type;
        this.b = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.a) {
            case 0:
                BridgeWebChromeClient.d(this.b, dialogInterface);
                return;
            case 1:
                BridgeWebChromeClient.c(this.b, dialogInterface);
                return;
            // This needs a JsPromptResult, or the cancel throws ClassCastException.
            default:
                BridgeWebChromeClient.k((JsPromptResult) this.b, dialogInterface);
                return;
        }
    }
}
