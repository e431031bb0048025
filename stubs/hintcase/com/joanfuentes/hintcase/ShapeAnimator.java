// Stand-in for HintCase (com.joanfuentes:HintCase): shows or hides the dimmed shape by fading it.
package com.joanfuentes.hintcase;

import android.view.View;

public abstract class ShapeAnimator {
    private final float fromAlpha;
    private final float toAlpha;

    protected ShapeAnimator(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    void animate(View view, Runnable onEnd) {
        HintCase.fade(view, fromAlpha, toAlpha, onEnd);
    }
}
