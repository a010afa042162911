package com.getcapacitor;

import d.b_2;

import java.util.Map;

public final class j_2 implements b_2 {
    public final int d;
    public final BridgeWebChromeClient e;

    public j_2(BridgeWebChromeClient bridgeWebChromeClient, int type) {
        this.d = type;
        this.e = bridgeWebChromeClient;
    }

    /**
     * Type 0 expects a Map and every other type a d.a_2; the wrong object throws
     * ClassCastException.
     */
    @Override // d.b_2
    public final void a(Object obj) {
        switch (this.d) {
            case 0:
                BridgeWebChromeClient.b(this.e, (Map) obj);
                return;
            default:
                BridgeWebChromeClient.p(this.e, (d.a_2) obj);
                return;
        }
    }
}
