/*
 * Maps a JSON object to a PortalPermission with hyphens in place of underscores; a missing key or
 * description throws JSONException.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.sync.model.PortalPermission
import org.json.JSONObject

internal val permissionMapper = { it: JSONObject ->
    PortalPermission().apply {
        key = it.getString("key").replace("_", "-")
        description = it.getString("description")
    }
}
