// Stand-in for Koin 1.0 (org.koin:koin-core): an open scope. Each `scope<T>(id)` definition yields one
// instance while the scope with that id is open; closing the scope drops the instances.
package org.koin.core.scope

import org.koin.core.BeanDefinition
import org.koin.core.Koin

class Scope internal constructor(val id: String, private val koin: Koin) {

    internal val instances = HashMap<BeanDefinition<*>, Any>()

    fun close() = koin.close(this)
}
