package navigation

import android.os.Bundle
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import confirmpayment.ConfirmPaymentController

/** Opens the app's screens on a given router. */
class MainNavigationEventHandler {

    fun showConfirmPayment(
        router: Router,
        routeId: Long,
        duration: Long?,
        zoneName: String,
        spaceNumber: String,
        stationNumber: String,
        paymentMethod: String,
        walletOnly: Boolean
    ) {
        val args = Bundle().apply {
            putLong("QUOTE_ID", routeId)
            putLong("DURATION", duration ?: 0L)
            putString("ZONE_NAME", zoneName)
            putString("SPACE_OR_LPN", spaceNumber)
            putString("ZONE_NUMBER", stationNumber)
            putString("PAYMENT_METHOD", paymentMethod)
            putBoolean("IS_WALLET_ONLY", walletOnly)
        }
        router.pushController(RouterTransaction.with(ConfirmPaymentController(args)))
    }
}
