package zonepicker

import io.parking.core.data.zone.Zone

/** The zone picker's items: nearby or recent zones, a search for the typed query, or the ask for location. */
object ZoneAdapter {
    enum class ItemType { TYPE_NEARBY, TYPE_RECENT, TYPE_NO_NEARBY, TYPE_NO_LOCATION }

    data class Item(val type: ItemType, val zone: Zone?, val query: String)
}
