/*
 * Keeps one process-wide wrapper over the app's default SharedPreferences and exposes each stored
 * setting as a typed property. init must run once with the Application before shared is called.
 * init loads the XML defaults and then caches the preferences object that every getter and setter
 * uses. Getters read straight from SharedPreferences, and some of them turn blank strings into
 * null or fall back to literal defaults. Each setter writes one key through apply, so the value
 * changes in memory at once and is written to disk in the background.
 */
package br.com.lorratia.mnt.services.android

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import br.com.lorratia.mnt.R

/**
 * Because the constructor is private, the companion's init is the only way to build an instance.
 */
class AppPreferences private constructor(
    val context: Application
) {
    companion object {
        /**
         * This is the single shared instance. It stays null until init runs, and shared throws
         * while it is null.
         */
        private var instance: AppPreferences? = null

        /**
         * Builds the instance on the first call. Later calls return that same object and ignore
         * the application passed in.
         */
        fun init(application: Application): AppPreferences {
            if (instance == null) {
                instance = AppPreferences(application)
            }
            return instance!!
        }

        @JvmStatic
        fun shared(): AppPreferences {
            if (instance == null) {
                throw(RuntimeException("Sorry, you must initialize the instance first."))
            }
            return instance!!
        }

        /**
         * These are the key texts as stored in SharedPreferences. Changing any of them leaves
         * values already saved under the old key unread.
         */
        private const val LAST_SYNC_DATE                = "last_sync"
        private const val WEBSERVICE_ADDRESS            = "mnt_ws_address"
        private const val PORTAL_ADDRESS                = "mnt_portal_address"
        private const val GATEWAY_ADDRESS               = "mnt_gateway_address"

        private const val MINGLE_ALIAS                  = "mingle_alias"
        private const val MINGLE_TOKEN                  = "mingle_token"
        private const val MINGLE_REFRESH_TOKEN          = "mingle_refresh_token"
        private const val MINGLE_SET_ID                 = "mingle_set_id"
        private const val MINGLE_MUSER_ID               = "mingle_muser_id"
        private const val MINGLE_CLIENT_ID              = "mingle_client_id"
        private const val EMAIL_CACHE                   = "email_cache"

        private const val PLAYING_ORDER_CODE            = "playingOrderCode"
        private const val PLAYING_ORDER_START_DATE      = "playingOrderStartDate"
        private const val PLAYING_ORDER_TASK            = "playingOrderTask"

        private const val WS_VERSION                    = "wsVersion"

        private const val ONLY_THIS_USER                = "onlyThisUser"
        private const val ONLY_USER_SPECIALTIES         = "onlyUserSpecialties"
        private const val ONLY_USER_RELATED_REQUESTS    = "onlyUserRelatedRequests"

        private const val MNT_ORDER_TASK                = "mnt_order_task"
        private const val MNT_INPUT                     = "mnt_input"
        private const val MNT_CHECKLIST                 = "mnt_checklist"
        private const val MNT_SHOW_BOTTOM_BAR           = "mnt_show_bottombar"

        private const val IS_DEMO                       = "isDemo"
        private const val IS_USER_IMAGE_HAS_ERROR       = "isUserImageHasError"

        private const val CURRENT_ROUTE                 = "CURRENT_ROUTE"
    }

    /**
     * Assigned once in init and used by every property below.
     */
    private var preferences: SharedPreferences

    /**
     * Returns null both for a missing key and for an empty or whitespace-only value, so "" and "
     * " read the same as a key that was never set.
     */
    private fun getNonBlankString(prefs: SharedPreferences, key: String): String? {
        val str = prefs.getString(key, null)
        return if (str.isNullOrBlank()) null else str
    }

    init {
        // false: defaults do not override values already stored
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false)
        // Fetched after setDefaultValues has written any missing XML defaults, so the first reads
        // already see them.
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * The getter goes through getNonBlankString, so a blank stored value comes back as null.
     * Assigning null calls putString with null, which the Android editor treats as removing the
     * key.
     */
    var lastSync: String?
        get() = getNonBlankString(preferences, LAST_SYNC_DATE)
        set(value) = preferences.edit().putString(LAST_SYNC_DATE, value).apply()

    /**
     * Read with plain getString, so unlike lastSync an empty string is returned unchanged.
     */
    var userLoginCache: String?
        get() = preferences.getString(EMAIL_CACHE, null)
        set(value) = preferences.edit().putString(EMAIL_CACHE, value).apply()

    /**
     * This property and the two below are read and written on their own. Nothing here keeps the
     * code, start date and task in step, so a caller that changes one must update the others
     * itself.
     */
    var playingOrderCode: String?
        get() = getNonBlankString(preferences, PLAYING_ORDER_CODE)
        set(value) = preferences.edit().putString(PLAYING_ORDER_CODE, value).apply()

    var playingOrderStartDate: String?
        get() = getNonBlankString(preferences, PLAYING_ORDER_START_DATE)
        set(value) = preferences.edit().putString(PLAYING_ORDER_START_DATE, value).apply()

    var playingOrderTask: String?
        get() = getNonBlankString(preferences, PLAYING_ORDER_TASK)
        set(value) = preferences.edit().putString(PLAYING_ORDER_TASK, value).apply()

    /**
     * The values from here down to clientId return exactly what was stored, or null when absent,
     * with no blank check.
     */
    var mingleAlias: String?
        get() = preferences.getString(MINGLE_ALIAS, null)
        set(value) = preferences.edit().putString(MINGLE_ALIAS, value).apply()

    var accessToken: String?
        get() = preferences.getString(MINGLE_TOKEN, null)
        set(value) = preferences.edit().putString(MINGLE_TOKEN, value).apply()

    var refreshToken: String?
        get() = preferences.getString(MINGLE_REFRESH_TOKEN, null)
        set(value) = preferences.edit().putString(MINGLE_REFRESH_TOKEN, value).apply()

    /**
     * This getter, and those of muserId and clientId, read a string literal rather than the
     * constant. Each literal spells the same key as its constant, so changing the constant alone
     * would split reads from writes.
     */
    var setId: String?
        get() = preferences.getString("mingle_set_id", null)
        set(value) = preferences.edit().putString(MINGLE_SET_ID, value).apply()

    var muserId: String?
        get() = preferences.getString("mingle_muser_id", null)
        set(value) = preferences.edit().putString(MINGLE_MUSER_ID, value).apply()

    var clientId: String?
        get() = preferences.getString("mingle_client_id", null)
        set(value) = preferences.edit().putString(MINGLE_CLIENT_ID, value).apply()

    /**
     * Blank reads as null, so callers see an unset address rather than an empty one.
     */
    var webserviceAddress: String?
        get() = getNonBlankString(preferences, WEBSERVICE_ADDRESS)
        set(value) = preferences.edit().putString(WEBSERVICE_ADDRESS, value).apply()

    /**
     * Bases of the login portal and of the gateway; unset, they read as the production addresses.
     */
    var portalAddress: String
        get() = preferences.getString(PORTAL_ADDRESS, null) ?: "https://auth-service.example/api/"
        set(value) = preferences.edit().putString(PORTAL_ADDRESS, value).apply()

    /**
     * The fallback applies only when the key is absent. A stored empty string is returned as is,
     * unlike webserviceAddress.
     */
    var gatewayAddress: String
        get() = preferences.getString(GATEWAY_ADDRESS, null) ?: "https://mingle.totvs.com.br/api/api/v1/"
        set(value) = preferences.edit().putString(GATEWAY_ADDRESS, value).apply()

    var wsVersion: String?
        get() = preferences.getString(WS_VERSION, null)
        set(value) = preferences.edit().putString(WS_VERSION, value).apply()

    /**
     * This filter flag and the next two default to false when never stored.
     */
    var onlyThisUserFilter: Boolean
        get() = preferences.getBoolean(ONLY_THIS_USER, false)
        set(value) = preferences.edit().putBoolean(ONLY_THIS_USER, value).apply()

    var onlyUserSpecialtiesFilter: Boolean
        get() = preferences.getBoolean(ONLY_USER_SPECIALTIES, false)
        set(value) = preferences.edit().putBoolean(ONLY_USER_SPECIALTIES, value).apply()

    var onlyUserRelatedRequestsFilter: Boolean
        get() = preferences.getBoolean(ONLY_USER_RELATED_REQUESTS, false)
        set(value) = preferences.edit().putBoolean(ONLY_USER_RELATED_REQUESTS, value).apply()

    var mntOrderTask: Boolean
        get() = preferences.getBoolean(MNT_ORDER_TASK, false)
        set(value) = preferences.edit().putBoolean(MNT_ORDER_TASK, value).apply()

    /**
     * Defaults to true when the key is missing. If R.xml.preferences gives a default for the same
     * key, setDefaultValues has already stored it, and that value wins over this literal.
     */
    var mntInput: Boolean
        get() = preferences.getBoolean(MNT_INPUT, true)
        set(value) = preferences.edit().putBoolean(MNT_INPUT, value).apply()

    var mntChecklist: Boolean
        get() = preferences.getBoolean(MNT_CHECKLIST, true)
        set(value) = preferences.edit().putBoolean(MNT_CHECKLIST, value).apply()

    var showBottomNavigationBar: Boolean
        get() = preferences.getBoolean(MNT_SHOW_BOTTOM_BAR, true)
        set(value) = preferences.edit().putBoolean(MNT_SHOW_BOTTOM_BAR, value).apply()

    var isDemo: Boolean
        get() = preferences.getBoolean(IS_DEMO, false)
        set(value) = preferences.edit().putBoolean(IS_DEMO, value).apply()

    var userImageHasError: Boolean
        get() = preferences.getBoolean(IS_USER_IMAGE_HAS_ERROR, false)
        set(value) = preferences.edit().putBoolean(IS_USER_IMAGE_HAS_ERROR, value).apply()

    /**
     * Stored as the enum ordinal, so reordering or inserting CurrentRoute constants changes which
     * route an old saved value maps to.
     */
    var currentRoute: CurrentRoute
        get() {
            val defaultRoute = CurrentRoute.SERVICE_ORDERS
            // With nothing stored, the default is ordinal 1, which is SERVICE_ORDERS.
            val hasRoute = preferences.getInt(CURRENT_ROUTE, defaultRoute.ordinal)
            // Out-of-range values fall back to SERVICE_ORDERS. With three constants the valid
            // range is 0..2, so a stored 5 or -1 gives SERVICE_ORDERS, while a stored 2 gives
            // COUNTERS.
            return if (hasRoute in 0..CurrentRoute.values().lastIndex) CurrentRoute.values()[hasRoute]
            else CurrentRoute.SERVICE_ORDERS
        }
        set(value) = preferences.edit().putInt(CURRENT_ROUTE, value.ordinal).apply()
}
