package com.getcapacitor;

import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;

/**
 * Forwards the stored callback with the result; type 0 has its own handler, every other type
 * shares the default.
 */
public final class e_2 implements BridgeWebChromeClient.ActivityResultListener {
    public final int d;
    public final ValueCallback e;

    public e_2(ValueCallback valueCallback, int type) {
        this.d = type;
        this.e = valueCallback;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (this.d) {
            case 0:
                BridgeWebChromeClient.f(this.e, result);
                return;
            default:
                BridgeWebChromeClient.e(this.e, result);
                return;
        }
    }
}
