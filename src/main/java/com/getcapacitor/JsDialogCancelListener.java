/*
 * Passes the stored JsResult and the cancelled dialog to one of three BridgeWebChromeClient
 * handlers, picked by the kind fixed when the listener is built.
 */
package com.getcapacitor;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Dispatches a dialog cancel by kind; kinds other than 0 and 1 take the default branch.
 */
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                BridgeWebChromeClient.alertDismissed(result, dialogInterface);
                return;
            case 1:
                BridgeWebChromeClient.confirmDismissed(result, dialogInterface);
                return;
            default:
                // The cast means any kind besides 0 and 1 must be built with a JsPromptResult, or
                // cancelling throws ClassCastException.
                BridgeWebChromeClient.promptDismissed((JsPromptResult) result, dialogInterface);
                return;
        }
    }
}
