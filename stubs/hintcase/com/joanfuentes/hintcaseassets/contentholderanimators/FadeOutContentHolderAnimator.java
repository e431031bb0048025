// Stand-in for HintCaseAssets (com.joanfuentes:HintCaseAssets): fades the hint's content out.
package com.joanfuentes.hintcaseassets.contentholderanimators;

import com.joanfuentes.hintcase.ContentHolderAnimator;

public class FadeOutContentHolderAnimator extends ContentHolderAnimator {
    public FadeOutContentHolderAnimator() {
        super(1f, 0f);
    }
}
