/*
 * Shows zone or space notices from a Conductor controller, as a Snackbar or an AlertDialog. Both
 * join the non-null messages. Both show nothing when the controller has no view or activity, or
 * when the joined text is empty.
 */
package notifications

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.createsession.CreateSessionController.MessageLevel
import com.bluelinelabs.conductor.Controller
import com.google.android.material.snackbar.Snackbar
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.zone.Notification

/**
 * Notices without a message are dropped: messages A, null and B joined by a newline give A and B
 * on two lines.
 */
private fun List<Notification>.text(separator: String) = mapNotNull { it.message }.joinToString(separator)

/** The messages in a banner coloured by [level]; a dismissable one stays until its OK is tapped. */
fun Controller.showNotificationBanner(notifications: List<Notification>, level: MessageLevel, dismissable: Boolean) {
    val view = view ?: return
    val text = notifications.text("\n").ifEmpty { return }
    // A dismissable banner is indefinite and gets an OK action, whose empty lambda only makes the
    // Snackbar dismiss itself when tapped; others disappear after LENGTH_LONG.
    Snackbar.make(view, text, if (dismissable) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG).apply {
        setBackgroundTint(ContextCompat.getColor(view.context, when (level) {
            MessageLevel.DEFAULT -> R.color.colorPrimary
            MessageLevel.WARNING -> R.color.warning
            MessageLevel.ERROR -> R.color.error
        }))
        // Raises the Snackbar text's line limit to eight so several joined messages fit.
        this.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines = 8
        if (dismissable) setAction(android.R.string.ok) {}
    }.show()
}

/** The messages in a dialog titled by [level]. */
fun Controller.showNotificationDialog(notifications: List<Notification>, level: MessageLevel) {
    val context = activity ?: return
    AlertDialog.Builder(context)
        .setTitle(when (level) {
            MessageLevel.DEFAULT -> R.string.notice
            MessageLevel.WARNING -> R.string.message_warning
            MessageLevel.ERROR -> R.string.important
        })
        .setMessage(notifications.text("\n\n").ifEmpty { return })
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
