/*
 * Models a zone as the back end returns it: identity, time zone, feature flags, and optional
 * notices, coordinates and occupancy.
 */
package io.parking.core.data.zone

/** [isOpen] and [occupancy] are the back end's view at the time of the request. */
data class Zone(
    val id: Long,
    val number: String,
    val name: String?,
    val timeZone: String,
    val settings: Settings,
    val notifications: List<Notification>?,
    val location: Location?,
    val occupancy: Occupancy?,
    val isOpen: Boolean,
) {
    data class Settings(
        val isCommercial: Boolean,
        val extensionsEnabled: Boolean,
        val quickParkEnabled: Boolean,
        val smsEnabled: Boolean,
        val spaceBased: Boolean,
    )

    data class Occupancy(val open: Boolean)
    data class Location(val latitude: Double, val longitude: Double)
}

/**
 * Shared by Zone and Space; the banner and dialog helpers skip any notice whose message is null.
 */
data class Notification(val message: String?, val required: Boolean, val freeParkingAllowed: Boolean?)
