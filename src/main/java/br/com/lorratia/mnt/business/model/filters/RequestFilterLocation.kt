/*
 * Names the two location kinds, equipment and location, used by request filtering.
 */
package br.com.lorratia.mnt.business.model.filters

enum class RequestFilterLocation {
    EQUIPMENT, LOCATION
}
