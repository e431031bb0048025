// Stand-in for HintCaseAssets (com.joanfuentes:HintCaseAssets): fades the dimmed shape out.
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.ShapeAnimator;

public class FadeOutShapeAnimator extends ShapeAnimator {
    public FadeOutShapeAnimator() {
        super(1f, 0f);
    }
}
