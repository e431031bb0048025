/*
 * Gates features on the web service version stored in AppPreferences: each public check is true
 * when that version is at or above the one named, and false when none is stored.
 */
package br.com.lorratia.mnt.services.business

import br.com.lorratia.mnt.services.android.AppPreferences

object FeatureSupportService {

    private fun isWsVersionAtLeast(compare: String): Boolean {
        val wsVersion = AppPreferences.shared().wsVersion
        return if (wsVersion != null) cmpVersions(wsVersion, compare) >= 0 else false
    }

    // Compares the first three dot-separated numeric parts of two versions
    private fun cmpVersions(version: String, reference: String): Int {
        val v1Parts = version.split("\\.".toRegex()).toTypedArray()
        val v2Parts = reference.split("\\.".toRegex()).toTypedArray()
        for (i in 0..2) {
            // Parts are compared as integers, so "3.10.0" ranks above "3.9.0"; e.g. "3.2.10"
            // against "3.3.0" returns 2 - 3 = -1 at the second part. A version with fewer than
            // three parts or a non-numeric part throws instead of returning.
            val diff = Integer.parseInt(v1Parts[i]) - Integer.parseInt(v2Parts[i])
            if (diff != 0) return diff
        }
        return 0
    }

    fun hasSupportForOccurrences() = isWsVersionAtLeast("2.3.0")

    fun hasSupportForConflictingInputs() = isWsVersionAtLeast("2.3.7")

    fun hasSupportForLocation() = isWsVersionAtLeast("2.4.0")

    fun searchBranchesByWs() = isWsVersionAtLeast("3.0.0")

    fun hasSupportProductQuantitySearch() = isWsVersionAtLeast("3.0.8")

    fun hasSupportChunked() = isWsVersionAtLeast("3.1.0")

    fun hasSupportMigration() = isWsVersionAtLeast("3.2.0")

    fun hasSupportCalendar() = isWsVersionAtLeast("3.3.0")

    fun hasStoreSupport() = isWsVersionAtLeast("3.3.3")

    fun hasDocsSupport() = isWsVersionAtLeast("3.4.0")
}
