// Stand-in for Koin 1.0 (org.koin:koin-android-scope): opening and finding scopes by id.
package org.koin.android.scope.ext.android

import android.content.ComponentCallbacks
import org.koin.core.Koin
import org.koin.core.scope.Scope

fun ComponentCallbacks.getOrCreateScope(id: String): Scope = Koin.current.getOrCreateScope(id)

/** Throws when no scope with [id] is open. */
fun ComponentCallbacks.getScope(id: String): Scope = Koin.current.getScope(id)
