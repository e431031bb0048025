/*
 * Shows a searchable picker dialog that lists equipment from an injected repository. When filters
 * are requested and location support is on, two chips can swap the list to locations and back.
 * configureUI runs both repository queries and wraps the results in adapters, which turn rows into
 * holders through the convert methods. Search text is sent to whichever adapters exist, and
 * picking an item calls the matching listener and then dismisses the dialog. countersOnly must be
 * called before configureUI runs, because that is the only place its flag is read.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.repositories.equipment.LocationRepository
import br.com.lorratia.mnt.repositories.equipment.specifications.AllEquipments
import br.com.lorratia.mnt.repositories.equipment.specifications.AllLocations
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.adapter.EquipmentPickerAdapter
import br.com.lorratia.mnt.ui.adapter.LocationPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContractLocation
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import com.google.android.material.chip.Chip

import io.realm.RealmResults

import org.koin.android.ext.android.inject

class EquipmentPickerDialogFragment(
    private val showFilters: Boolean = false,
) : PickerDialogFragment(), SelectableItemContract<EquipmentHolder>, SelectableItemContractLocation<LocationHolder> {
  override var selectListener: ((EquipmentHolder) -> Unit)? = null
  override var cancelListener: (() -> Unit)? = null
  override var selectListenerLocation: ((LocationHolder) -> Unit)? = null
  override var cancelListenerLocation: (() -> Unit)? = null

  var adapter: EquipmentPickerAdapter? = null
  var adapterLocation: LocationPickerAdapter? = null

  override fun getSearchPlaceholder(): String = requireActivity().getString(R.string.search_equipments_locations)

  override fun onStart() {
    super.onStart()

    cancelListener?.let { listener ->
      dialog!!.setOnCancelListener {
        listener()
      }
    }
    // Dialog.setOnCancelListener replaces any earlier listener, so when both cancel listeners are
    // set, only cancelListenerLocation runs on cancel.
    cancelListenerLocation?.let { listener ->
      dialog!!.setOnCancelListener {
        listener()
      }
    }
  }


  /**
   * Passed as the second argument to both query specifications.
   */
  private var withCountersOnly = false

  fun countersOnly() {
    this.withCountersOnly = true
  }

  /**
   * Fixed at true and passed as the first argument to both specifications.
   */
  private val exceptBlocked = true

  private val repositoryEquipment: EquipmentRepository by inject()

  private val repositoryLocation: LocationRepository by inject()


  internal fun convertToHolder(equipment: Equipment): EquipmentHolder {
    return EquipmentHolder.fromEquipment(equipment)
  }

  internal fun convertToHolderLocation(location: Location): LocationHolder {
    return LocationHolder.fromLocation(location)
  }

  override fun configureUI(view: View) {
    hideProgress()

    // The query result is cast to RealmResults, so any other result type throws ClassCastException
    // here.
    val dataSource: RealmResults<Equipment> =
        repositoryEquipment.query(
            AllEquipments(exceptBlocked, withCountersOnly)
        ) as RealmResults<Equipment>

    val dataSourceLocation: RealmResults<Location> =
        repositoryLocation.query(
            AllLocations(exceptBlocked, withCountersOnly)
        ) as RealmResults<Location>


    val layoutManager = LinearLayoutManager(requireContext())

    // Equipment is the list shown first, whether or not the filter chips are enabled.
    adapter = EquipmentPickerAdapter(this, dataSource, this::convertToHolder)
    val adapterLocal = adapter!!

    view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
    view.findViewById<RecyclerView>(R.id.list).adapter = adapterLocal
    view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)


    //implements below to handle filter actios
    if (showFilters && FeatureSupportService.hasSupportForLocation()) {
      val chips = requireView().findViewById<LinearLayout>(R.id.layout_filters_chips)
      chips.visible()


      // Each check builds a fresh equipment adapter over the same results. adapterLocation is left
      // in place, so after checking locations and then belongings, searches still reach both
      // adapters.
      view.findViewById<Chip>(R.id.chip_belongings).setOnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
          adapter = EquipmentPickerAdapter(this, dataSource, this::convertToHolder).also {
            view.findViewById<RecyclerView>(R.id.list).adapter = it
          }
        }
      }
      // adapterLocation stays null until this chip is first checked. Unchecking a chip does
      // nothing, so the list keeps whatever was last assigned.
      view.findViewById<Chip>(R.id.chip_locations).setOnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
          adapterLocation =
              LocationPickerAdapter(this, dataSourceLocation, this::convertToHolderLocation).also {
                view.findViewById<RecyclerView>(R.id.list).adapter = it
              }
        }
      }
    }
  }

  /**
   * The query goes to every adapter built so far, including one that is no longer attached to the
   * list.
   */
  override fun onSearch(query: String) {
    adapter?.doQuery(query)
    adapterLocation?.doQuery(query)
  }

  override fun onClearSearch() {
    adapter?.clearQuery()
    adapterLocation?.clearQuery()
  }

  /**
   * The listener runs before dismiss. If selectListener is null, the dialog still closes without
   * reporting the item.
   */
  override fun onItemSelected(item: EquipmentHolder) {
    this.selectListener?.invoke(item)
    this.dialog?.dismiss()
  }

  /**
   * Same order as the equipment path, but it reports through selectListenerLocation.
   */
  override fun onItemSelectedLocation(item: LocationHolder) {
    this.selectListenerLocation?.invoke(item)
    this.dialog?.dismiss()
  }

  override fun getIntercomTrackerName(): String = "a equipment"
}
