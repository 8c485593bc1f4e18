package da

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector

/** Offers a text reminder before the session ends, turned on through the back end; it removes itself when answered. */
class SmsPreferencesFragment : DialogFragment() {
    companion object {
        fun newInstance(sessionId: Long) = SmsPreferencesFragment().apply { arguments = bundleOf("SESSION_ID" to sessionId) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext().applicationContext
        val id = requireArguments().getLong("SESSION_ID")
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.sms_prompt)
            .setPositiveButton(R.string.confirm) { _, _ ->
                Injector.client.run({ smsReminder(id) }) {
                    Toast.makeText(context, if (it.error == null) R.string.sms_on else R.string.error_quote_invalid_session, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
