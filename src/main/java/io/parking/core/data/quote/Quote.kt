package io.parking.core.data.quote

import org.threeten.bp.OffsetDateTime

/** A priced offer for a new session ([sessionId] null) or for extending session [sessionId]. */
data class Quote(
    val id: Long,
    val zoneId: Long,
    val spaceNumber: String?,
    val licensePlateNumber: String?,
    val sessionId: Long?,
    val duration: Long,
    val total: Float,
    val currency: String,
    val expiresAt: OffsetDateTime,
    val paymentMethods: List<String>,
    val paid: Boolean,
) {
    companion object {
        const val WALLET = "WALLET"
        const val CARD = "CARD"
    }
}

fun Quote.isWalletOnly() = paymentMethods == listOf(Quote.WALLET)
