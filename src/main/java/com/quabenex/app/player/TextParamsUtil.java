/*
 * Static helpers around PrecomputedText.Params: one creates a builder from a TextPaint, the other
 * builds the params from that builder.
 */
package com.quabenex.app.player;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParamsUtil {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
