package base

import alerts.Message
import alerts.MessageBuilder
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import di.Injector
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's Conductor controllers. It is a LifecycleOwner whose lifecycle follows
 * Conductor's callbacks, so LiveData can be observed with the controller as owner.
 */
abstract class BaseController : Controller, LifecycleOwner {

    constructor() : super()

    constructor(args: Bundle) : super(args)

    private val lifecycleRegistry = LifecycleRegistry(this)

    var toolbar: MaterialToolbar? = null

    open val screenName: String = ""

    val analytics get() = Injector.analytics

    /** Cleared when the controller is destroyed. */
    val disposables = CompositeDisposable()

    init {
        addLifecycleListener(object : LifecycleListener() {
            override fun postContextAvailable(controller: Controller, context: Context) {
                if (lifecycleRegistry.currentState == Lifecycle.State.INITIALIZED) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                    onInitialize()
                }
            }

            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }

            override fun postAttach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            override fun preDetach(controller: Controller, view: View) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            override fun preDestroy(controller: Controller) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                disposables.clear()
            }
        })
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflateView(inflater, container)

    /** The controller's layout; controllers that override onCreateView don't need it. */
    open fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
        throw UnsupportedOperationException("${javaClass.simpleName} has no view")

    /** Runs once, when the controller first has its activity. */
    open fun onInitialize() {}

    /** Runs each time the view has been created. */
    open fun onViewCreated(view: View) {}

    open fun getControllerTag(): String = javaClass.simpleName

    /** Keeps the toolbar; with showBack its navigation icon goes back. */
    fun setupToolbar(toolbar: MaterialToolbar?, showBack: Boolean = true) {
        this.toolbar = toolbar
        if (toolbar != null && showBack) {
            toolbar.navigationIcon =
                ContextCompat.getDrawable(toolbar.context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationOnClickListener { router.handleBack() }
        }
    }

    fun getString(res: Int): String = activity!!.getString(res)

    fun showMessage(res: Int) {
        Toast.makeText(activity, res, Toast.LENGTH_LONG).show()
    }

    fun showError(res: Int) = showMessage(res)

    fun showMessages(message: Message) {
        activity?.let { MessageBuilder(it).setData(message).show() }
    }

    /** Pops this controller; the root of an activity's router finishes the activity. */
    fun close() {
        if (parentController == null && router.backstackSize <= 1) activity?.finish()
        else router.popController(this)
    }
}
