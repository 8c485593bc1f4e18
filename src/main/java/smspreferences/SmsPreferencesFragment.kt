/*
 * A prompt fragment that offers an SMS reminder for the session id in its arguments. The positive
 * button asks the back end for the reminder. Once the call returns either data or an error, the
 * fragment shows a toast for that outcome and removes itself. The negative button removes it at
 * once.
 */
package smspreferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector

/** Offers an SMS reminder before the session ends, turned on through the back end; then removes itself. */
class SmsPreferencesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_prompt, container, false).apply {
            findViewById<TextView>(R.id.promptText).setText(R.string.sms_prompt)
            findViewById<Button>(R.id.positiveButton).apply {
                setText(R.string.sms_remind_me)
                setOnClickListener {
                    val id = requireArguments().getLong(SESSION_ID)
                    // The observer is tied to the view lifecycle, so it stops with the view.
                    // Updates carrying neither data nor an error, such as loading, are ignored.
                    Injector.client.call { smsReminder(id) }.observe(viewLifecycleOwner) { resource ->
                        if (resource.data != null || resource.error != null) {
                            Toast.makeText(context, if (resource.error == null) R.string.sms_on else R.string.sms_failed, Toast.LENGTH_LONG).show()
                            remove()
                        }
                    }
                }
            }
            findViewById<Button>(R.id.negativeButton).setOnClickListener { remove() }
        }

    /**
     * Removes only this fragment, through the manager that holds it.
     */
    private fun remove() = parentFragmentManager.beginTransaction().remove(this).commit()

    companion object {
        private const val SESSION_ID = "SESSION_ID"
        fun newInstance(sessionId: Long) = SmsPreferencesFragment().apply { arguments = bundleOf(SESSION_ID to sessionId) }
    }
}
