// Stand-in for Koin 1.0 (org.koin:koin-core): the started container. It keeps the definitions of the
// started modules, the instances of `single` definitions and the open scopes, and resolves a type to
// an instance: a definition declared for exactly that type wins, otherwise the first one whose type
// is a subtype of it.
package org.koin.core

import android.content.Context
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.dsl.module.Module

/** One `single`, `factory` or `scope` entry of a module. */
class BeanDefinition<T : Any>(
        val type: Class<T>,
        val isSingle: Boolean,
        val scopeId: String?,
        val create: DefinitionContext.(ParameterList) -> T)

/** Receiver of a definition's lambda: `get()` resolves its dependencies by type. */
class DefinitionContext(@PublishedApi internal val koin: Koin) {
    inline fun <reified T : Any> get(): T = koin.get(T::class.java, ParameterList())
}

class Koin private constructor(modules: List<Module>, androidContext: Context) {

    private val definitions: List<BeanDefinition<*>> =
            modules.flatMap { it.definitions } + BeanDefinition(androidContext.javaClass, true, null) { androidContext }
    private val singles = HashMap<BeanDefinition<*>, Any>()
    private val scopes = HashMap<String, Scope>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> get(type: Class<T>, parameters: ParameterList): T {
        val definition = definitions.firstOrNull { it.type == type }
                ?: definitions.firstOrNull { type.isAssignableFrom(it.type) }
                ?: throw IllegalStateException("No definition found for ${type.name}")
        val instances: MutableMap<BeanDefinition<*>, Any>? = when {
            definition.scopeId != null -> (scopes[definition.scopeId]
                    ?: throw IllegalStateException("No open scope '${definition.scopeId}' for ${type.name}")).instances
            definition.isSingle -> singles
            else -> null
        }
        instances?.get(definition)?.let { return it as T }
        val instance = (definition as BeanDefinition<Any>).create(DefinitionContext(this), parameters)
        instances?.put(definition, instance)
        return instance as T
    }

    @Synchronized
    fun getOrCreateScope(id: String): Scope = scopes.getOrPut(id) { Scope(id, this) }

    @Synchronized
    fun getScope(id: String): Scope = scopes[id] ?: throw IllegalStateException("No open scope '$id'")

    @Synchronized
    internal fun close(scope: Scope) {
        if (scopes[scope.id] === scope) scopes.remove(scope.id)
        scope.instances.clear()
    }

    companion object {
        @Volatile
        private var started: Koin? = null

        /** The running container; a new start replaces the previous one with all its instances. */
        val current: Koin
            get() = started ?: throw IllegalStateException("Koin has not been started")

        fun start(modules: List<Module>, androidContext: Context) {
            started = Koin(modules, androidContext)
        }
    }
}
