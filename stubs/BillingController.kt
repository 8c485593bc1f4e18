// Stand-in for billing (card, PayPal and Google Pay), a service that is not rebuilt here: a plain
// screen that takes no payment and answers unpaid through PurchaseWalletSharedViewModel.fundWalletFailed.
package stubs

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import shared.PurchaseWalletSharedViewModel

class BillingController : BaseController() {
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(MaterialToolbar(context).also { setupToolbar(it) })
        addView(TextView(context).apply { setText(R.string.billing_unavailable); setPadding(32, 32, 32, 32) })
    }

    override fun onInitialize() {
        ViewModelProvider(activity as FragmentActivity).get(PurchaseWalletSharedViewModel::class.java).fundWalletFailed.value = true
    }
}
