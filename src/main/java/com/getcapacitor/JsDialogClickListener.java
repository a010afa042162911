package com.getcapacitor;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Dispatches a dialog click by kind; kinds outside 0 to 2 take the default branch.
 */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                BridgeWebChromeClient.alertOk(result, dialogInterface, which);
                return;
            case 1:
                BridgeWebChromeClient.confirmOk(result, dialogInterface, which);
                return;
            case 2:
                BridgeWebChromeClient.confirmCancel(result, dialogInterface, which);
                return;
            // This casts to JsPromptResult, so these kinds need a prompt result or the click
            // throws ClassCastException.
            default:
                BridgeWebChromeClient.promptButton((JsPromptResult) result, dialogInterface, which);
                return;
        }
    }
}
