/*
 * Opens screens on a Conductor router passed to each call. Confirm-payment, add-vehicle and
 * billing controllers are pushed onto it. The review and SMS prompts are added as fragments over
 * the router's activity and finish that activity once destroyed.
 */
package navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import appreview.AppReviewDialog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import confirmpayment.ConfirmPaymentController
import io.parking.core.data.zone.Zone
import smspreferences.SmsPreferencesFragment
import stubs.BillingController
import vehicle.AddVehicleController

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
        walletOnly: Boolean,
        zoneSmsEnabled: Boolean = false
    ) {
        // A null duration is stored as 0. routeId goes under QUOTE_ID and stationNumber under
        // ZONE_NUMBER, so the receiving controller sees those key names, not the parameter names.
        val args = Bundle().apply {
            putLong("QUOTE_ID", routeId)
            putLong("DURATION", duration ?: 0L)
            putString("ZONE_NAME", zoneName)
            putString("SPACE_OR_LPN", spaceNumber)
            putString("ZONE_NUMBER", stationNumber)
            putString("PAYMENT_METHOD", paymentMethod)
            putBoolean("IS_WALLET_ONLY", walletOnly)
            putBoolean("ZONE_SMS_ENABLED", zoneSmsEnabled)
        }
        router.pushController(RouterTransaction.with(ConfirmPaymentController(args)))
    }

    fun showAppReview(router: Router, sessionId: Long) = showPrompt(router, AppReviewDialog.newInstance(sessionId))

    fun showSmsPrompt(router: Router, sessionId: Long) = showPrompt(router, SmsPreferencesFragment.newInstance(sessionId))

    /** The prompt over the activity's content; it removes itself, and that ends the paid flow. */
    private fun showPrompt(router: Router, prompt: Fragment) = (router.activity as FragmentActivity).run {
        // The router must be attached to a FragmentActivity, or the cast fails. Once the prompt
        // fragment reaches ON_DESTROY, the activity hosting the router is finished too.
        prompt.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) finish() })
        // Added over android.R.id.content with the tag "prompt" and no back stack entry, so it
        // sits above the router's views; commit runs asynchronously.
        supportFragmentManager.beginTransaction().add(android.R.id.content, prompt, "prompt").commit()
    }

    /**
     * The bundle carries isCommercial under IS_COMMERCIAL.
     */
    fun showAddVehicle(parentController: Router, location: Zone.Location? = null, isCommercial: Boolean = false) =
        parentController.pushController(RouterTransaction.with(AddVehicleController(bundleOf("IS_COMMERCIAL" to isCommercial))))

    /** Card, PayPal and Google Pay all open the billing stand-in. */
    fun showPayment(parentController: Router, quoteId: Long?, targetController: Controller, isFortePay: Boolean) = showBilling(parentController)

    /**
     * Each call pushes a new BillingController, so two calls stack two of them.
     */
    fun showAddCard(parentController: Router, quoteId: Long?, isUnlimited: Boolean, allowUnlimited: Boolean) = showBilling(parentController)

    fun showPayPal(parentController: Router, quoteId: Long?, isUnlimited: Boolean, allowUnlimited: Boolean) = showBilling(parentController)

    private fun showBilling(router: Router) = router.pushController(RouterTransaction.with(BillingController()))
}
