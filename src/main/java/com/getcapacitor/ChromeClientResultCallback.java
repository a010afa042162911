/*
 * Adapts one BridgeWebChromeClient to an androidx ActivityResultCallback: each delivered result
 * goes to the client's permission-request answer when kind is 0, and to its file-chooser answer
 * otherwise.
 */
package com.getcapacitor;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class ChromeClientResultCallback implements ActivityResultCallback {
    public final int kind;
    public final BridgeWebChromeClient client;

    public ChromeClientResultCallback(BridgeWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    /**
     * Kind 0 expects a Map and every other kind an ActivityResult; the wrong object throws
     * ClassCastException.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (kind) {
            case 0:
                BridgeWebChromeClient.answerPermissionRequest(client, (Map) obj);
                return;
            // Any kind other than 0 lands here, so 1 and -1 alike answer the file chooser.
            default:
                BridgeWebChromeClient.answerFileChooser(client, (ActivityResult) obj);
                return;
        }
    }
}
