// Stand-in for RxPermissions 2 (com.github.tbruyelle:rxpermissions): checks Android runtime
// permissions and asks for them through the host activity's ActivityResultRegistry, emitting whether
// all were granted once the user has answered.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions private constructor(private val host: () -> FragmentActivity) {

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    constructor(activity: FragmentActivity) : this({ activity })

    fun isGranted(permission: String): Boolean =
            ContextCompat.checkSelfPermission(host(), permission) == PackageManager.PERMISSION_GRANTED

    /** Emits true when every permission is granted (asking for the missing ones first), else false. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        if (permissions.all { isGranted(it) }) {
            emitter.onNext(true)
            emitter.onComplete()
            return@create
        }
        val launcher = host().activityResultRegistry.register(
                "rxpermissions#" + requests.incrementAndGet(),
                ActivityResultContracts.RequestMultiplePermissions()) { result ->
            emitter.onNext(permissions.all { result[it] == true || isGranted(it) })
            emitter.onComplete()
        }
        emitter.setCancellable { launcher.unregister() }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val requests = AtomicInteger()
    }
}
