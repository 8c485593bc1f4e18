package io.parking.core.data.session

import account.Wallet
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/** [wallet] is the account's wallet as it stood when the session was read. */
data class Session(
    val id: Long,
    val zone: Zone,
    val startTime: OffsetDateTime,
    val endTime: OffsetDateTime,
    val total: Float,
    val currency: String,
    val wallet: Wallet?,
    val space: Space?,
    val vehicle: Vehicle?,
)
