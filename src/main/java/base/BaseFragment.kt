/*
 * Base class for the app's fragments. It gives each fragment a shared analytics handle, a
 * disposable container that is emptied in onDestroy, a remembered toolbar with an optional back
 * action, and toast or dialog messages. Call initToolbar before findToolbar; until then
 * findToolbar returns null.
 */
package base

import alerts.Message
import alerts.MessageBuilder
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import io.reactivex.disposables.CompositeDisposable

/** Base of the app's fragments: analytics, disposables, toolbar and messages. */
abstract class BaseFragment : Fragment() {

    /**
     * A getter, so every read goes to Injector's current analytics instead of keeping its own
     * copy.
     */
    val analytics get() = Injector.analytics

    /** Cleared when the fragment is destroyed. */
    val disposables = CompositeDisposable()

    /**
     * Null until initToolbar runs.
     */
    private var toolbar: MaterialToolbar? = null

    /**
     * Subclasses override this; the default is an empty name.
     */
    open fun screenName(): String = ""

    /** Keeps the toolbar; with showBack its navigation icon goes back. */
    fun initToolbar(toolbar: MaterialToolbar, showBack: Boolean) {
        this.toolbar = toolbar
        // Without showBack no listener is set. A tap while detached does nothing, because activity
        // is null.
        if (showBack) toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Runs after the field is set, so overrides can already use findToolbar.
        onToolbarCreated(toolbar)
    }

    open fun onToolbarCreated(toolbar: MaterialToolbar) {}

    fun findToolbar() = toolbar

    fun showMessage(res: Int, vararg args: Any) {
        // requireContext throws if the fragment is not attached. The format args fill the string
        // resource's placeholders.
        Toast.makeText(requireContext(), getString(res, *args), Toast.LENGTH_LONG).show()
    }

    fun showError(res: Int) = showMessage(res)

    fun showUnavailableMessage() = showMessage(R.string.error_sessions_unavailable)

    fun showMessages(message: Message) {
        MessageBuilder(requireContext()).setData(message).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription but leaves the container usable, unlike dispose.
        disposables.clear()
    }
}
