/*
 * Stateless callback. Kind 0 treats its argument as a PairRequest for NearbyServer.onPairRequest,
 * and other kinds treat it as a JSONObject event for WaveNativePlugin.handleEvent. A wrong
 * argument type makes the cast throw.
 */
package com.quabenex.app.player;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class NearbyHandler implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                PairRequest request = (PairRequest) obj;
                return NearbyServer.onPairRequest(request);
            default:
                JSONObject event = (JSONObject) obj;
                return WaveNativePlugin.handleEvent(event);
        }
    }

    public NearbyHandler(int kind) {
        this.kind = kind;
    }
}
