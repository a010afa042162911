package com.getcapacitor;

import android.webkit.ValueCallback;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;

/**
 * Routes a String callback value by kind; every kind other than 0 and 1 takes the default branch.
 */
public final class EvalResultCallback implements ValueCallback {
    public final int kind;

    public EvalResultCallback(int kind) {
        this.kind = kind;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        switch (kind) {
            case 0:
                Bridge.logAnswerResult(value);
                return;
            case 1:
                Bridge.logScriptResult(value);
                return;
            default:
                MockCordovaWebViewImpl.logScriptResult(value);
                return;
        }
    }
}
