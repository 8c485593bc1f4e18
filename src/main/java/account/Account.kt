/*
 * Plain data for an account: its id, the details that shape the sessions screen (payment method,
 * find parking, quick-park availability and ids, zone messages, confirmation rules), and its
 * wallet's balance and currency.
 */
package account

data class Account(val id: Long, val details: Details, val wallet: Wallet) {
    /** The account's payment method and what the sessions screen offers it. */
    data class Details(
        val paymentMethod: String,
        val showFindParking: Boolean,
        val searchText: String?,
        val isQuickParkAvailable: Boolean,
        val quickParkIds: List<Long>?,
        val zoneMessages: List<ZoneMessage>?,
        val rules: Rules?,
    )

    data class ZoneMessage(val key: String, val message: String)
    data class Rules(val requiresConfirmation: Boolean?, val requiresConfirmationQuickPark: Boolean?)
}

data class Wallet(val balance: Float, val currency: String)
