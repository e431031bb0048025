// Stand-in for HintCaseAssets (com.joanfuentes:HintCaseAssets): fades the dimmed shape in.
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.ShapeAnimator;

public class FadeInShapeAnimator extends ShapeAnimator {
    public FadeInShapeAnimator() {
        super(0f, 1f);
    }
}
