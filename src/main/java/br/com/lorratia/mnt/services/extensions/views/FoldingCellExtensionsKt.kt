/*
 * Runs fold or unfold inside post, so it executes later from the view's message queue rather than
 * right away. Any throwable from the cell is logged through Timber and swallowed.
 */
package br.com.lorratia.mnt.services.extensions.views

import com.ramotion.foldingcell.FoldingCell
import timber.log.Timber

fun FoldingCell.unfoldSafe(skipAnimation: Boolean = false, onReady: () -> Unit = {}) {
    post {
        try {
            unfold(skipAnimation)
        } catch (e: Throwable) {
            Timber.e(e, "Exception at folding cell")
        }
        // onReady runs after the attempt whether or not it threw, so callers cannot tell success
        // from failure.
        onReady()
    }
}

fun FoldingCell.foldSafe(skipAnimation: Boolean = false, onReady: () -> Unit = {}) {
    post {
        try {
            fold(skipAnimation)
        } catch (e: Throwable) {
            Timber.e(e, "Exception at folding cell")
        }
        onReady()
    }
}
