/*
 * Fourth onboarding slide: gives the base layout its title and description strings and the slide-4
 * image.
 */
package br.com.lorratia.mnt.ui.fragment.onboard

import br.com.lorratia.mnt.R

class FourthInlineFragment : BoardInlineFragmentBase() {

    override fun getText() = getString(R.string.board_description_4)
    override fun getTitle() = getString(R.string.board_title_4)
    override fun getImage() = R.drawable.board_slide_4
}
