// Stand-in for HintCaseAssets (com.joanfuentes:HintCaseAssets): fades the hint's content in.
package com.joanfuentes.hintcaseassets.contentholderanimators;

import com.joanfuentes.hintcase.ContentHolderAnimator;

public class FadeInContentHolderAnimator extends ContentHolderAnimator {
    public FadeInContentHolderAnimator() {
        super(0f, 1f);
    }
}
