// Stand-in for Koin 1.0 (org.koin:koin-core): the module DSL. Each definition is registered under its
// declared type (`single<T>`) or the type its lambda returns.
package org.koin.dsl.module

import org.koin.core.BeanDefinition
import org.koin.core.DefinitionContext
import org.koin.core.parameter.ParameterList

fun module(declarations: Module.() -> Unit): Module = Module().apply(declarations)

class Module {

    @PublishedApi
    internal val definitions = ArrayList<BeanDefinition<*>>()

    /** One instance per started container. */
    inline fun <reified T : Any> single(noinline definition: DefinitionContext.(ParameterList) -> T) {
        definitions += BeanDefinition(T::class.java, true, null, definition)
    }

    /** A new instance on every lookup. */
    inline fun <reified T : Any> factory(noinline definition: DefinitionContext.(ParameterList) -> T) {
        definitions += BeanDefinition(T::class.java, false, null, definition)
    }

    /** One instance while the scope [scopeId] is open. */
    inline fun <reified T : Any> scope(scopeId: String, noinline definition: DefinitionContext.(ParameterList) -> T) {
        definitions += BeanDefinition(T::class.java, false, scopeId, definition)
    }
}
