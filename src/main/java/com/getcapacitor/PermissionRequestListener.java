/*
 * Hands the user's permission choice, with the stored request, to
 * BridgeWebChromeClient.decidePermission.
 */
package com.getcapacitor;

import android.webkit.PermissionRequest;

public final class PermissionRequestListener implements BridgeWebChromeClient.PermissionListener {
    public final Object request;

    public PermissionRequestListener(Object request) {
        this.request = request;
    }

    @Override
    public void onPermissionSelect(Boolean granted) {
        // request is held as Object, so it must be a PermissionRequest or this throws
        // ClassCastException.
        BridgeWebChromeClient.decidePermission((PermissionRequest) request, granted);
    }
}
