package com.getcapacitor;

import android.webkit.ValueCallback;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;

/**
 * Routes a String callback value by type; every type other than 0 and 1 takes the default branch.
 */
public final class c_2 implements ValueCallback {
    public final int a;

    public c_2(int type) {
        this.a = type;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        int type = this.a;
        String value = (String) obj;
        switch (type) {
            case 0:
                Bridge.c(value);
                return;
            case 1:
                Bridge.d(value);
                return;
            default:
                MockCordovaWebViewImpl.b(value);
                return;
        }
    }
}
