/*
 * A plain Fragment that shows a prompt with two buttons. The rate button logs an analytics event
 * with the session id from the fragment's arguments and opens this package's store page. Both
 * buttons remove the fragment through its parent fragment manager.
 */
package appreview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector

/** Asks to rate the app after a paid session; either answer removes it. */
class AppReviewDialog : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_prompt, container, false).apply {
            findViewById<TextView>(R.id.promptText).setText(R.string.app_review_prompt)
            findViewById<Button>(R.id.positiveButton).apply {
                setText(R.string.app_review_rate)
                setOnClickListener {
                    // requireArguments throws unless the fragment was made by newInstance, which
                    // stores the id under SESSION_ID.
                    Injector.analytics.logEvent("app_review_rate", bundleOf("session_id" to requireArguments().getLong(SESSION_ID)))
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                    remove()
                }
            }
            findViewById<Button>(R.id.negativeButton).setOnClickListener { remove() }
        }

    private fun remove() = parentFragmentManager.beginTransaction().remove(this).commit()

    companion object {
        private const val SESSION_ID = "SESSION_ID"
        // The session id travels in the arguments bundle, which the framework restores when it
        // recreates the fragment.
        fun newInstance(sessionId: Long) = AppReviewDialog().apply { arguments = bundleOf(SESSION_ID to sessionId) }
    }
}
