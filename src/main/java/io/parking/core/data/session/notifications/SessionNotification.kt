package io.parking.core.data.session.notifications

import org.threeten.bp.OffsetDateTime

/** [time] is when to post it, in epoch milliseconds; [leadMinutes] before [endTime]. */
data class SessionNotification(
    val id: Long,
    val endTime: OffsetDateTime,
    val timeZone: String,
    val time: Long,
    val leadMinutes: Long,
    val zoneNumber: String,
)
