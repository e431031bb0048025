/*
 * Passes the branch list held by the shared LoginService directly to the domain's onFinishLoad,
 * without loading or filtering it.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.business.contract.IBranchPickerDomain
import br.com.lorratia.mnt.business.contract.IBranchPickerInteractor

class BranchPickerInteractor : IBranchPickerInteractor {
    override fun load(domain: IBranchPickerDomain) {
        domain.onFinishLoad(LoginService.shared().branchList)
    }
}
