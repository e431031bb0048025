package br.com.lorratia.mnt.core

import br.com.lorratia.mnt.base.BaseFragment

abstract class MntFragment : BaseFragment() {

    /**
     * Detaching then attaching the same fragment rebuilds its view in place.
     */
    fun refresh() {
        requireFragmentManager()
            .beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }
}
