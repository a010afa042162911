package com.getcapacitor;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class j_2 implements ActivityResultCallback {
    public final int d;
    public final BridgeWebChromeClient e;

    public j_2(BridgeWebChromeClient bridgeWebChromeClient, int type) {
        this.d = type;
        this.e = bridgeWebChromeClient;
    }

    /**
     * Type 0 expects a Map and every other type an ActivityResult; the wrong object throws
     * ClassCastException.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (this.d) {
            case 0:
                BridgeWebChromeClient.b(this.e, (Map) obj);
                return;
            default:
                BridgeWebChromeClient.p(this.e, (ActivityResult) obj);
                return;
        }
    }
}
