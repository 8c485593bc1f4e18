/*
 * Runs a session-start action behind a confirm dialog when required is exactly true, and only on
 * the positive button; null or false runs it at once.
 */
package alerts

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.passportparking.mobile.ParkFerndaleApp.R

object ConfirmationHelper {
    /** Runs [action], asking the user first when [required]. */
    fun confirm(context: Context, required: Boolean?, action: () -> Unit) {
        if (required != true) return action()
        AlertDialog.Builder(context)
            .setMessage(R.string.confirm_start_session)
            .setPositiveButton(R.string.confirm) { _, _ -> action() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
