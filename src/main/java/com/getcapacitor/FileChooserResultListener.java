package com.getcapacitor;

import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;

/**
 * Forwards the stored callback with the result; kind 0 has its own handler, every other kind
 * shares the default.
 */
public final class FileChooserResultListener implements BridgeWebChromeClient.ActivityResultListener {
    public final int kind;
    public final ValueCallback callback;

    public FileChooserResultListener(ValueCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (kind) {
            case 0:
                BridgeWebChromeClient.singleFileChosen(callback, result);
                return;
            default:
                BridgeWebChromeClient.filesChosen(callback, result);
                return;
        }
    }
}
