// Stand-in for the parking back end, a server that can't be reached from here: an in-process
// ParkingApi over a small seeded data set (an account with a wallet, zones, spaces, vehicles,
// hourly prices and maximum stays) that computes rates, quotes, payments and sessions itself.
package stubs

import account.Account
import account.Wallet
import io.parking.core.data.api.ApiException
import io.parking.core.data.api.ClientConfiguration
import io.parking.core.data.api.ExtensionOption
import io.parking.core.data.api.ParkingApi
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import kotlin.math.roundToInt
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import time.Clock

private const val STEP = 15L

class ParkingBackend : ParkingApi {
    /** A zone with its price per hour, maximum stay in minutes and opening hours (none: closed). */
    private class Lot(val zone: Zone, val price: Float?, val maxStay: Long, val hours: IntRange?, val spaces: List<Space>)

    private class Record(val id: Long, val lot: Lot, val start: OffsetDateTime, var end: OffsetDateTime,
                         var total: Float, val space: String?, val plate: String?)

    private val tz = "America/Detroit"
    private val lots = listOf(
        lot(101, "Nine Mile Lot", spaceBased = true, sms = true, price = 2f, maxStay = 1440, hours = 0..23,
            spaces = (1..30).map { n ->
                if (n == 7) Space("7", listOf(Notification("Disabled permit holders only", true, false)), "<p>Permit required at all times.</p>", true)
                else Space("$n", null, null, true)
            }),
        lot(102, "Woodward Ave", price = 1.5f, maxStay = 120, hours = 8..21),
        lot(103, "Loading Zone", commercial = true, price = 3f, maxStay = 60, hours = 6..17),
        lot(104, "Fairground", price = null, maxStay = 60, hours = null),
        lot(105, "Library", extensions = false, quickPark = false, price = 1f, maxStay = 180, hours = 0..23),
    )
    private val vehicles = mutableListOf(Vehicle(1, "ABC1234"), Vehicle(2, "FERN42"))
    private var balance = 100f
    private val records = mutableListOf<Record>()
    private val quotes = mutableMapOf<Long, Quote>()
    private var nextId = 1000L
    private val tokenExpiry = Clock.now().plusDays(30)

    private fun lot(id: Long, name: String, price: Float?, maxStay: Long, hours: IntRange?, spaceBased: Boolean = false,
                    commercial: Boolean = false, extensions: Boolean = true, quickPark: Boolean = true, sms: Boolean = false,
                    spaces: List<Space> = emptyList()) = Lot(
        Zone(id, "$id", name, tz, Zone.Settings(commercial, extensions, quickPark, sms, spaceBased),
            listOf(Notification("Pay for parking until the posted hours end.", false, null)),
            Zone.Location(42.46 + id % 100 / 1000.0, -83.13), null, false),
        price, maxStay, hours, spaces)

    private fun fail(code: Int, type: String): Nothing = throw ApiException(code, type)
    private fun fail(code: Int, type: QuoteErrorType): Nothing = fail(code, type.errorType)

    /** Every call needs a valid sign-in; it lapses 30 days after this stand-in starts. */
    private fun now() = Clock.now().also { if (!it.isBefore(tokenExpiry)) fail(401, "UNAUTHORIZED") }

    private fun lot(zoneId: Long) = lots.find { it.zone.id == zoneId } ?: fail(404, QuoteErrorType.NOT_FOUND)
    private fun local(at: OffsetDateTime) = at.atZoneSameInstant(ZoneId.of(tz))
    private fun isOpen(lot: Lot, at: OffsetDateTime) = lot.hours?.contains(local(at).hour) == true
    private fun occupied(lot: Lot, space: String, at: OffsetDateTime) =
        records.any { it.lot == lot && it.space == space && it.end.isAfter(at) }

    private fun Lot.snapshot(at: OffsetDateTime) = zone.copy(
        isOpen = isOpen(this, at),
        occupancy = if (zone.settings.spaceBased) Zone.Occupancy(spaces.any { !occupied(this, it.number, at) }) else null)

    private fun Lot.space(number: String, at: OffsetDateTime) =
        spaces.find { it.number == number }?.let { it.copy(available = !occupied(this, number, at)) }

    private fun Record.toSession(at: OffsetDateTime) = Session(id, lot.snapshot(at), start, end, total, "USD",
        Wallet(balance, "USD"), space?.let { lot.space(it, at) }, plate?.let { p -> vehicles.find { it.licensePlateNumber == p } ?: Vehicle(0, p) })

    /** Increments of [STEP] minutes from [from] on, up to the maximum stay less [used] and to closing time. */
    private fun rateOf(lot: Lot, from: OffsetDateTime, used: Long, open: Boolean): Rate {
        val price = lot.price ?: fail(422, Rate.RateErrorType.NO_ACTIVE_RATE_FOUND.errorType)
        val local = local(from)
        val toClose = if (lot.hours == null || !isOpen(lot, from)) 0 else if (lot.hours.last == 23) Long.MAX_VALUE
        else ChronoUnit.MINUTES.between(local, local.truncatedTo(ChronoUnit.DAYS).withHour(lot.hours.last + 1))
        val limit = minOf(lot.maxStay - used, toClose)
        val increments = (STEP..limit step STEP).map { Rate.Increment(it, Rate.Fees(fee(price, it))) }
        val shortcuts = listOf(60L, 120L, increments.lastOrNull()?.increment).distinct()
            .mapNotNull { m -> increments.find { it.increment == m } }
            .map { Rate.Shortcut("MIN_${it.increment}", if (it.increment % 60 == 0L) "${it.increment / 60} hr" else "${it.increment} min", "$%.2f".format(it.fees.parkingFee), it.increment) }
        // Commercial zones sell their shortcuts only.
        return Rate(from, tz, "USD", open && increments.isNotEmpty(), lot.zone.settings.isCommercial, shortcuts, Rate.Increments(increments))
    }

    private fun fee(price: Float, minutes: Long) = (price * minutes / 60 * 100).roundToInt() / 100f

    private fun record(id: Long) = records.find { it.id == id } ?: fail(404, QuoteErrorType.SESSION_NOT_FOUND)

    private fun extendable(id: Long, at: OffsetDateTime) = record(id).also {
        if (!it.end.isAfter(at) || !it.lot.zone.settings.extensionsEnabled) fail(422, QuoteErrorType.INVALID_SESSION)
    }

    private fun newQuote(lot: Lot, rate: Rate, space: String?, plate: String?, sessionId: Long?, minutes: Long, at: OffsetDateTime): Quote {
        val total = rate.increments?.rates?.find { it.increment == minutes }?.fees?.parkingFee ?: fail(400, QuoteErrorType.BAD_REQUEST)
        // Card payments carry a one-dollar minimum, so smaller totals can only come from the wallet.
        val methods = if (total < 1f) listOf(Quote.WALLET) else listOf(Quote.WALLET, Quote.CARD)
        return Quote(nextId++, lot.zone.id, space, plate, sessionId, minutes, total, "USD", at.plusMinutes(10), methods, false)
            .also { quotes[it.id] = it }
    }

    override fun zone(id: Long) = lot(id).snapshot(now())
    override fun zones() = now().let { at -> lots.map { it.snapshot(at) } }
    override fun searchZones(query: String) = zones().filter {
        it.number.startsWith(query) || it.name?.contains(query, ignoreCase = true) == true
    }

    override fun spaces(zoneId: Long, page: Int): List<Space> {
        val at = now()
        val lot = lot(zoneId).takeIf { it.zone.settings.spaceBased } ?: fail(400, QuoteErrorType.BAD_REQUEST)
        return lot.spaces.drop(page * ParkingApi.PAGE_SIZE).take(ParkingApi.PAGE_SIZE).map { lot.space(it.number, at)!! }
    }

    override fun space(zoneId: Long, number: String) = now().let { lot(zoneId).space(number, it) } ?: fail(404, QuoteErrorType.NOT_FOUND)

    override fun vehicles() = now().let { vehicles.toList() }

    override fun addVehicle(licensePlateNumber: String): Vehicle {
        now()
        val plate = licensePlateNumber.uppercase().filter { it.isLetterOrDigit() }
        if (plate.length !in 2..8) fail(400, QuoteErrorType.INVALID_VEHICLE)
        return vehicles.find { it.licensePlateNumber == plate } ?: Vehicle(nextId++, plate).also { vehicles += it }
    }

    override fun rate(zoneId: Long, spaceNumber: String?): Rate {
        val at = now()
        val lot = lot(zoneId)
        spaceNumber?.let { lot.space(it, at) ?: fail(404, QuoteErrorType.NOT_FOUND) }
        return rateOf(lot, at, 0, isOpen(lot, at))
    }

    override fun extensionRate(sessionId: Long): Rate {
        val r = extendable(sessionId, now())
        return rateOf(r.lot, r.end, ChronoUnit.MINUTES.between(r.start, r.end), isOpen(r.lot, r.end))
    }

    override fun createQuote(zoneId: Long, spaceNumber: String?, licensePlateNumber: String?, minutes: Long): Quote {
        val at = now()
        val lot = lot(zoneId)
        if (spaceNumber == null && licensePlateNumber == null) fail(400, QuoteErrorType.ARGUMENT_MISSING)
        if (lot.zone.settings.spaceBased) {
            spaceNumber ?: fail(400, QuoteErrorType.ZONE_NOT_VEHICLE_BASED)
            lot.space(spaceNumber, at) ?: fail(404, QuoteErrorType.NOT_FOUND)
        } else {
            if (spaceNumber != null) fail(400, QuoteErrorType.BAD_REQUEST)
            if (licensePlateNumber!!.length !in 2..8) fail(400, QuoteErrorType.INVALID_VEHICLE)
        }
        if (!isOpen(lot, at)) fail(422, QuoteErrorType.ZONE_CLOSED)
        val plate = licensePlateNumber.takeUnless { lot.zone.settings.spaceBased }
        return newQuote(lot, rateOf(lot, at, 0, true), spaceNumber, plate, null, minutes, at)
    }

    override fun extensionQuote(sessionId: Long, minutes: Long): Quote {
        val at = now()
        val r = extendable(sessionId, at)
        return newQuote(r.lot, extensionRate(sessionId), r.space, r.plate, r.id, minutes, at)
    }

    override fun quote(id: Long) = now().let { quotes[id] } ?: fail(404, QuoteErrorType.NOT_FOUND)

    override fun payQuote(id: Long): Session {
        val at = now()
        val q = quote(id)
        if (q.paid) fail(400, QuoteErrorType.BAD_REQUEST)
        if (!at.isBefore(q.expiresAt)) fail(410, "QUOTE_EXPIRED")
        if (balance < q.total) fail(402, "INSUFFICIENT_FUNDS")
        val record = q.sessionId?.let { extendable(it, at).apply { end = end.plusMinutes(q.duration); total += q.total } }
            ?: Record(nextId++, lot(q.zoneId), at, at.plusMinutes(q.duration), q.total, q.spaceNumber, q.licensePlateNumber).also { records += it }
        balance -= q.total
        quotes[id] = q.copy(paid = true)
        return record.toSession(at)
    }

    override fun sessions(active: Boolean): List<Session> {
        val at = now()
        return records.filter { it.end.isAfter(at) == active }.sortedByDescending { it.end }.map { it.toSession(at) }
    }

    override fun session(id: Long) = now().let { record(id).toSession(it) }

    /** What the account asks of the sessions screen: its rules and zone messages can be set. */
    var accountDetails = Account.Details(Quote.WALLET, true, null, true, null, null, null)

    override fun account() = now().let { Account(1, accountDetails, Wallet(balance, "USD")) }

    override fun configuration() = now().let {
        ClientConfiguration(listOf(ExtensionOption(0, 5), ExtensionOption(3600, 15), ExtensionOption(86400, 60)))
    }

    /** Accepted for a session still running, whose end the back end then texts a reminder of. */
    override fun smsReminder(sessionId: Long) {
        if (!record(sessionId).end.isAfter(now())) fail(422, QuoteErrorType.INVALID_SESSION)
    }
}
