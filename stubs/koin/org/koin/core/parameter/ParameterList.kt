// Stand-in for Koin 1.0 (org.koin:koin-core): the values given to a definition at injection time,
// destructured in the definition's lambda (`{ (view: OrdersPageView) -> ... }`).
package org.koin.core.parameter

class ParameterList(vararg val values: Any?) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> component1(): T = values[0] as T
}

fun parametersOf(vararg values: Any?) = ParameterList(*values)
