/*
 * Builds an activity whose whole content is a FrameLayout holding a Conductor router. On first
 * creation it picks the root controller from the Type extra. After a recreation, the router
 * restored from savedInstanceState already has a root, so no second root is set. Back presses go
 * to the router first.
 */
package io.parking.core.ui.activities.controller

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.createsession.CreateSessionController
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import confirmpayment.ConfirmPaymentController
import sessiondetail.SessionDetailController

/** Hosts one flow in a Conductor router; "CONTROLLER_KEY" names its first controller. */
class ControllerActivity : AppCompatActivity() {

    enum class Type { CREATE_SESSION_CONTROLLER, CONFIRM_PAYMENT_CONTROLLER, ADD_TIME_CONTROLLER, SESSION_DETAIL_CONTROLLER }

    lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        router = Conductor.attachRouter(this, container, savedInstanceState)
        if (!router.hasRootController()) router.setRoot(RouterTransaction.with(rootController()))
    }

    /**
     * The Type extra is required, because a missing one fails the cast. Quick-park and add-time
     * both open ConfirmPaymentController and differ only in the bundle key they read; a missing
     * bundle throws. A missing session id becomes 0.
     */
    private fun rootController(): Controller = when (intent.getSerializableExtra("CONTROLLER_KEY") as Type) {
        Type.CONFIRM_PAYMENT_CONTROLLER -> ConfirmPaymentController(intent.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!)
        Type.ADD_TIME_CONTROLLER -> ConfirmPaymentController(intent.getBundleExtra("ADD_TIME_BUNDLE_KEY")!!)
        Type.SESSION_DETAIL_CONTROLLER -> SessionDetailController.newInstance(intent.getLongExtra("SESSION_ID", 0L))
        Type.CREATE_SESSION_CONTROLLER -> CreateSessionController.newInstance(false, intent.getStringExtra("SELECTED_ZONE_FROM_FIND_PARKING"))
    }

    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }
}
