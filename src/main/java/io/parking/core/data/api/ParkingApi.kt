package io.parking.core.data.api

import account.Account
import io.parking.core.data.quote.Quote
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone

/** The parking back end. Each call blocks and throws [ApiException] when refused. */
interface ParkingApi {
    fun zone(id: Long): Zone
    fun searchZones(query: String): List<Zone>
    fun zones(): List<Zone>
    /** Spaces of a space-based zone, [page] from 0, [PAGE_SIZE] a page. */
    fun spaces(zoneId: Long, page: Int): List<Space>
    fun space(zoneId: Long, number: String): Space
    fun vehicles(): List<Vehicle>
    fun addVehicle(licensePlateNumber: String): Vehicle
    fun rate(zoneId: Long, spaceNumber: String?): Rate
    /** The rate for adding time to a session, priced from its end time. */
    fun extensionRate(sessionId: Long): Rate
    fun createQuote(zoneId: Long, spaceNumber: String?, licensePlateNumber: String?, minutes: Long): Quote
    fun extensionQuote(sessionId: Long, minutes: Long): Quote
    fun quote(id: Long): Quote
    /** Pays the quote from the wallet: the new or extended session. */
    fun payQuote(id: Long): Session
    fun sessions(active: Boolean): List<Session>
    fun session(id: Long): Session
    fun account(): Account
    fun configuration(): ClientConfiguration
    fun smsReminder(sessionId: Long)

    companion object {
        const val PAGE_SIZE = 20
    }
}

/** [threshold] in seconds of session length, [minutes] of notice before the end. */
data class ExtensionOption(val threshold: Long, val minutes: Long)
data class ClientConfiguration(val extensionOptions: List<ExtensionOption>)
