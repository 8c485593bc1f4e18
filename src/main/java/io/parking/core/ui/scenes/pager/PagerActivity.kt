/*
 * Runs the launcher as one container, which first holds ActiveSessionsFragment. navigateTo swaps
 * in the find-parking or account page and pushes each swap on the back stack, so back returns to
 * the sessions. Both pages build their views in code and fill them when their Injector.client call
 * delivers data.
 */
package io.parking.core.ui.scenes.pager

import activesessions.ActiveSessionsFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import formatting.toDollarString
import io.parking.core.ui.activities.controller.ControllerActivity

/** The launcher: the active sessions first, then the find-parking and account pages (back returns). */
class PagerActivity : AppCompatActivity() {

    enum class Destination { FIND_PARKING, ACCOUNT }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so that fragments the framework restores during
        // super.onCreate are injected too; false limits it to this activity's manager, not child
        // fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
                (f as? ActiveSessionsFragment)?.let(Injector::inject)
            }
        }, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_pager)
        // Only on a fresh start: after recreation the fragment manager restores the shown page and
        // back stack itself, and replacing again would discard the restored page.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.pageContainer, ActiveSessionsFragment()).commit()
        }
    }

    fun navigateTo(destination: Destination) {
        // Each call adds a back stack entry named after the destination, so opening a page twice
        // means two back presses to return.
        supportFragmentManager.beginTransaction()
            .replace(R.id.pageContainer, if (destination == Destination.FIND_PARKING) FindParkingFragment() else AccountFragment())
            .addToBackStack(destination.name)
            .commit()
    }
}

/** Lists the back end's zones; a chosen zone opens the create-session flow with it. */
class FindParkingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed; a
        // resource without data adds no buttons.
        Injector.client.call { zones() }.observe(viewLifecycleOwner) { resource ->
            resource.data?.forEach { zone ->
                list.addView(Button(requireContext()).apply {
                    // The name is optional: number 12 with no name is labelled "12", and with name
                    // Main it is labelled "12 Main".
                    text = listOfNotNull(zone.number, zone.name).joinToString(" ")
                    setOnClickListener {
                        // Only the zone number travels; ControllerActivity hands it to
                        // CreateSessionController.
                        startActivity(Intent(activity, ControllerActivity::class.java)
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Type.CREATE_SESSION_CONTROLLER)
                            .putExtra("SELECTED_ZONE_FROM_FIND_PARKING", zone.number))
                    }
                })
            }
        }
        return ScrollView(requireContext()).apply { setBackgroundResource(android.R.color.white); addView(list) }
    }
}

/** The account's payment method and wallet balance. */
class AccountFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(requireContext()).apply { setPadding(48, 48, 48, 48); setBackgroundResource(android.R.color.white) }
        Injector.client.call { account() }.observe(viewLifecycleOwner) { resource ->
            resource.data?.let {
                text.text = getString(R.string.account_summary, it.details.paymentMethod, it.wallet.balance.toDollarString(it.wallet.currency, requireContext()))
            }
        }
        return text
    }
}
