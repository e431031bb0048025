package br.com.lorratia.mnt.core

import br.com.lorratia.mnt.base.BaseFragment

abstract class MntFragment : BaseFragment() {

    /**
     * Detaching then attaching the same fragment rebuilds its view in place. They are separate
     * transactions: within one, the fragment library cancels them out and keeps the old view.
     */
    fun refresh() {
        requireFragmentManager()
            .beginTransaction()
            .detach(this)
            .commitNow()
        requireFragmentManager()
            .beginTransaction()
            .attach(this)
            .commitNow()
    }
}
