package x8

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector

/** Asks, after a paid session, to rate the app in the store; it removes itself when answered. */
class AppReviewDialog : DialogFragment() {
    companion object {
        fun newInstance(sessionId: Long) = AppReviewDialog().apply { arguments = bundleOf("SESSION_ID" to sessionId) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.app_review_prompt)
        .setPositiveButton(R.string.rate_app) { _, _ ->
            Injector.analytics.logEvent("app_review", arguments)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
        }
        .setNegativeButton(R.string.cancel, null)
        .create()
}
