// Stand-in for Koin 1.0 (org.koin:koin-android): starting the container from the Application and
// lazy injection into Activities and Fragments (both are ComponentCallbacks).
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.Koin
import org.koin.core.parameter.ParameterList
import org.koin.dsl.module.Module

/** Starts (or restarts) Koin with [modules]; [androidContext] is resolvable as Context/Application. */
fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>) =
        Koin.start(modules, androidContext)

inline fun <reified T : Any> ComponentCallbacks.inject(
        noinline parameters: () -> ParameterList = { ParameterList() }): Lazy<T> =
        lazy { Koin.current.get(T::class.java, parameters()) }
