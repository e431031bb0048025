/*
 * Base for the onboarding slides. It inflates one shared layout, binds its image, text and title
 * views, and fills them from the three abstract getters that each slide subclass overrides.
 */
package br.com.lorratia.mnt.ui.fragment.onboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import br.com.lorratia.mnt.core.MntFragment
import butterknife.BindView
import butterknife.ButterKnife
import com.intercom.composer.R

abstract class BoardInlineFragmentBase : MntFragment() {

    abstract fun getImage(): Int
    abstract fun getText(): String
    abstract fun getTitle(): String

    /**
     * The bound ids come from three different R classes; binding works only if each resolves to a
     * view inside fragment_board_inline.
     */
    @BindView(R.id.image) lateinit var imageView: ImageView
    @BindView(butterknife.R.id.text) lateinit var textView: TextView
    @BindView(br.com.lorratia.mnt.R.id.title) lateinit var titleView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        return inflater.inflate(br.com.lorratia.mnt.R.layout.fragment_board_inline, container, false).apply {

            // Binding must come before the lines below touch the lateinit views. The getters run
            // here, inside onCreateView, so the context that getString and requireContext need is
            // available.
            ButterKnife.bind(this@BoardInlineFragmentBase, this)

            imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), getImage()))
            textView.text = getText()
            titleView.text = getTitle()
        }
    }
}
