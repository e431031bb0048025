/*
 * Names the two location kinds, equipment and location, used by order filtering.
 */
package br.com.lorratia.mnt.business.model.filters

enum class OrderFilterLocation {
    EQUIPMENT, LOCATION
}
