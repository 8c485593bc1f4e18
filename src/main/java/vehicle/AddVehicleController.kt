/*
 * A screen where a plate is typed and saved. On success, save puts the returned vehicle into the
 * activity-scoped VehicleSharedViewModel and closes the screen; the create-session vehicle scene
 * observes that value and selects the vehicle. On error the button stops loading and a message is
 * shown. Any other status leaves the button loading.
 */
package vehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton
import theme.AppTheme

/** Plate entry: the plate is saved to the back end and handed back through VehicleSharedViewModel. */
class AddVehicleController(args: Bundle) : BaseController(args) {

    override val screenName = "add_vehicle"

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_add_vehicle, container, false)

    override fun onViewCreated(view: View) {
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // The back arrow is tinted by the IS_COMMERCIAL argument, which reads as false when
        // absent.
        toolbar.navigationIcon?.setTint(AppTheme.navigationTintColor(view.context, args.getBoolean("IS_COMMERCIAL")))
        val save = view.findViewById<LoadingButton>(R.id.saveButton)
        // The plate text is read at tap time and passed on untrimmed.
        save.button.setOnClickListener { save(save, view.findViewById<EditText>(R.id.plateField).text.toString()) }
    }

    private fun save(button: LoadingButton, plate: String) {
        button.setLoading(true)
        Injector.client.call { addVehicle(plate) }.observe(this, Observer { r ->
            when (r.status) {
                Status.SUCCESS -> {
                    // Scoped to the activity, so the screen that opened this one within the same
                    // activity receives the vehicle.
                    ViewModelProvider(activity as FragmentActivity).get(VehicleSharedViewModel::class.java).vehicle.value = r.data
                    close()
                }
                Status.ERROR -> {
                    button.setLoading(false)
                    // The back end's message is matched against the quote error types by
                    // errorType; a message that matches none falls back to the generic load-failed
                    // text.
                    showError(QuoteService.QuoteErrorType.values().firstOrNull { it.errorType == r.message }?.errorString ?: R.string.error_load_failed)
                }
                else -> {}
            }
        })
    }
}
