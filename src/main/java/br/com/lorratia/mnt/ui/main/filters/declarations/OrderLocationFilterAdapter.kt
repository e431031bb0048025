/*
 * Tells the shared observable adapter how to label a location by reading its name and code
 * directly. The click listener goes straight to the base class.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

internal class OrderLocationFilterAdapter(listener: (Location, Boolean) -> Unit) :
    ObservableEntityAdapter<Location>(listener) {

    override fun getItemName(entity: Location): String {
        return entity.name
    }

    override fun getItemCode(entity: Location): String {
        return entity.code
    }
}
