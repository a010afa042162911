package com.getcapacitor;

import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.lang.reflect.Method;
import java.util.Map;

public final class o_2 implements ActivityResultCallback, BridgeWebChromeClient.ActivityResultListener {
    public final int d;
    public final Object e;
    public final Object f;

    public o_2(Object first, Object second, int type) {
        this.d = type;
        this.e = first;
        this.f = second;
    }

    /**
     * Type 0 expects an ActivityResult and every other type a Map; f must be a Method for both.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        switch (this.d) {
            case 0:
                Plugin.a((Plugin) this.e, (Method) this.f, (ActivityResult) obj);
                return;
            default:
                Plugin.b((Plugin) this.e, (Method) this.f, (Map) obj);
                return;
        }
    }

    /**
     * This ignores the type, so any instance used as a result listener must hold a Uri and a
     * ValueCallback.
     */
    @Override // com.getcapacitor.BridgeWebChromeClient.ActivityResultListener
    public void onActivityResult(ActivityResult result) {
        BridgeWebChromeClient.o((Uri) this.e, (ValueCallback) this.f, result);
    }
}
