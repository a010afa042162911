package com.getcapacitor;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Dispatches a dialog click by type; types outside 0 to 2 take the default branch.
 */
public final class f_2 implements DialogInterface.OnClickListener {
    public final int d;
    public final JsResult e;

    public f_2(JsResult jsResult, int type) {
        this.d = type;
        this.e = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.d) {
            case 0:
                BridgeWebChromeClient.h(this.e, dialogInterface, which);
                return;
            case 1:
                BridgeWebChromeClient.l(this.e, dialogInterface, which);
                return;
            case 2:
                BridgeWebChromeClient.m(this.e, dialogInterface, which);
                return;
            // This casts to JsPromptResult, so these types need a prompt result or the click
            // throws ClassCastException.
            default:
                BridgeWebChromeClient.i((JsPromptResult) this.e, dialogInterface, which);
                return;
        }
    }
}
