/*
 * Shows one parking session. The session id comes from the arguments, the session is observed from
 * the session repository, and the labels are filled with times in the zone's own time zone. The
 * add-time button opens AddTimeController in a bottom sheet, passing this controller as its
 * Dismissable, and the session reloads when the sheet closes. dismiss closes that sheet one of two
 * ways, depending on whether it has been laid out.
 */
package sessiondetail

import addtime.ui.AddTimeController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import app.ui.controllers.BottomSheetController
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import formatting.toDollarString
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/** One session: zone, space or plate, start, end and total; "add time" opens AddTimeController. */
class SessionDetailController(args: Bundle) : BaseController(args), AddTimeController.Dismissable {

    /**
     * The open add-time sheet, kept so dismiss can close it; it is null until add time is tapped.
     */
    private var sheet: BottomSheetController? = null

    override val screenName = "session_detail"

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_session_detail, container, false)

    override fun onViewCreated(view: View) {
        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar))
        view.findViewById<View>(R.id.addTimeButton).setOnClickListener {
            analytics.logEvent("session_detail_add_time")
            // onDismiss reloads the session so the new end time and total appear.
            sheet = BottomSheetController.create(
                router,
                AddTimeController.newInstance(args.getLong("SESSION_ID"), this, Injector.preferences.isV3RatePicker),
                onDismiss = ::load
            )
        }
        load()
    }

    private fun load() {
        Injector.sessionRepository.get(args.getLong("SESSION_ID")).observe(this, Observer { resource ->
            val session = resource.data ?: return@Observer
            val time = DateTimeFormatter.ofPattern(getString(R.string.format_date_time))
            // Start and end are converted to the zone's time zone before formatting, so they read
            // in the zone's local time, not the device's.
            val zone = ZoneId.of(session.zone.timeZone)
            view?.run {
                // Number and name are joined with a space, leaving out whichever one is null.
                findViewById<TextView>(R.id.zoneText).text = listOfNotNull(session.zone.number, session.zone.name).joinToString(" ")
                // The space number is shown when there is one, otherwise the plate.
                findViewById<TextView>(R.id.spaceText).text = session.space?.number ?: session.vehicle?.licensePlateNumber
                findViewById<TextView>(R.id.startText).text = session.startTime.atZoneSameInstant(zone).format(time)
                findViewById<TextView>(R.id.endText).text = session.endTime.atZoneSameInstant(zone).format(time)
                findViewById<TextView>(R.id.totalText).text = session.total.toDollarString(session.currency, context)
            }
        })
    }

    override fun dismiss() {
        // Nothing to close if add time was never opened.
        val sheet = sheet ?: return
        // Before its first layout the sheet's behavior only stores the hidden state and never
        // reports it, so the sheet is popped here and its onDismiss run.
        if (sheet.view?.isLaidOut == true) sheet.dismiss() else { router.popController(sheet); load() }
    }

    companion object {
        fun newInstance(sessionId: Long) = SessionDetailController(Bundle().apply { putLong("SESSION_ID", sessionId) })
    }
}
