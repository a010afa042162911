package com.getcapacitor;

import android.webkit.PermissionRequest;

public final class l_2 implements BridgeWebChromeClient.PermissionListener {
    /**
     * This is held as Object but cast to PermissionRequest on every callback.
     */
    public final Object a;

    public l_2(Object request) {
        this.a = request;
    }

    @Override
    public void onPermissionSelect(Boolean granted) {
        BridgeWebChromeClient.g((PermissionRequest) this.a, granted);
    }
}
