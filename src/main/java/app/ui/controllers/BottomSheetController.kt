/*
 * Hosts a given controller inside a Material bottom sheet, using a Conductor child router. create
 * configures the sheet controller and pushes it, or makes it the root when the router is empty.
 * When the view is created, the sheet is expanded, the root controller's toolbar gets a close
 * button, and the child router receives the root controller. Every dismissal path ends in
 * STATE_HIDDEN: that path is a swipe, a back press, the close button, or popping the child router
 * empty. In the state callback, STATE_HIDDEN pops this controller and then runs onDismiss.
 */
package app.ui.controllers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import base.BaseController
import changehandler.SheetChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.passportparking.mobile.ParkFerndaleApp.R

class BottomSheetController : BaseController() {

    companion object {
        /**
         * startHeight becomes the peek height; pushTransition animates the sheet in; popTransition
         * is used both for the sheet itself and for the hosted root controller.
         */
        fun create(
            router: Router,
            rootController: BaseController,
            startHeight: Int = BottomSheetBehavior.PEEK_HEIGHT_AUTO,
            pushTransition: ControllerChangeHandler = SheetChangeHandler(false),
            popTransition: ControllerChangeHandler = SheetChangeHandler(),
            bottomSheetCallback: BottomSheetCallback? = null,
            onDismiss: (() -> Unit)? = null,
            tag: String? = null
        ): BottomSheetController {
            // The fields are assigned before the transaction is built because onViewCreated reads
            // them once Conductor attaches the view.
            val controller = BottomSheetController()
            controller.startHeight = startHeight
            controller.rootController = rootController
            controller.onDismiss = onDismiss
            controller.bottomSheetCallback = bottomSheetCallback
            controller.popTransition = popTransition

            val transaction = RouterTransaction.with(controller)
                .pushChangeHandler(pushTransition)
                .popChangeHandler(popTransition)
                .tag(tag)

            // An empty router has nothing to push onto, so the sheet becomes its root instead.
            if (router.backstackSize > 0) {
                router.pushController(transaction)
            } else {
                router.setRoot(transaction)
            }
            return controller
        }
    }

    /**
     * Assigned in onViewCreated; calling dismiss before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var behavior: BottomSheetBehavior<*>
    lateinit var popTransition: ControllerChangeHandler
    private lateinit var childRouter: Router
    private var rootController: BaseController? = null
    private var startHeight: Int = BottomSheetBehavior.PEEK_HEIGHT_AUTO
    /**
     * Guards dismiss so the hide request is issued at most once; it is never reset.
     */
    private var dismissed = false
    private var onDismiss: (() -> Unit)? = null
    var bottomSheetCallback: BottomSheetCallback? = null

    /**
     * The listener ignores pushes and reacts only to a completed pop that leaves the child
     * backstack empty. It then hides the whole sheet.
     */
    private fun setupChildRouter(container: ViewGroup) {
        childRouter = getChildRouter(container)
        childRouter.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
            }

            override fun onChangeCompleted(
                to: Controller?,
                from: Controller?,
                isPush: Boolean,
                container: ViewGroup,
                handler: ControllerChangeHandler
            ) {
                if (isPush) return

                if (childRouter.backstack.isEmpty()) {
                    dismiss()
                }
            }
        })
        // Lets the child router pop its last controller, which is what allows its backstack to
        // become empty and trigger dismissal.
        childRouter.setPopsLastView(true)
        rootController?.let {
            childRouter.setRoot(RouterTransaction.with(it).popChangeHandler(popTransition))
        }
    }

    private fun setupToolbarCloseButton() {
        // Runs after the root controller's view exists, so its toolbar can be restyled. The
        // navigation icon becomes a close icon tinted with colorAccent, and tapping it hides the
        // sheet. The activity must be attached at that point, or the !! throws.
        rootController?.addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                super.postCreateView(controller, view)
                (rootController?.toolbar)?.run {
                    navigationIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_close).apply {
                        this?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))
                    }
                    navigationContentDescription =
                        this@BottomSheetController.resources?.getString(R.string.content_description_close_button)
                    setNavigationOnClickListener {
                        dismiss()
                    }
                }
            }
        })
    }

    /**
     * Only asks the behavior to hide; the pop and the onDismiss callback happen later, in
     * onStateChanged.
     */
    fun dismiss() {
        if (!dismissed) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            dismissed = true
        }
    }

    /**
     * The child router handles back only when its backstack size is not 1. Example: with two
     * controllers, the child pops one and this returns true. With one, the sheet is dismissed
     * instead. It always returns true, so back never passes to the outer router.
     */
    override fun handleBack(): Boolean {
        if (childRouter.backstackSize != 1 && childRouter.handleBack()) {
            return true
        }
        dismiss()
        return true
    }

    override fun getControllerTag() = "bottomsheet"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup) =
        inflater.inflate(R.layout.view_bottomsheet, container, false)!!

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val bottomSheetContent = view.findViewById<RelativeLayout>(R.id.bottomSheetContent)
        // BottomSheetBehavior.from requires bottomSheetContainer to be a direct child of a
        // CoordinatorLayout with this behavior set, or it throws.
        behavior = BottomSheetBehavior.from(view.findViewById<RelativeLayout>(R.id.bottomSheetContainer))
        // Needed so the sheet can reach STATE_HIDDEN, which both swiping away and dismiss rely on.
        behavior.isHideable = true
        behavior.peekHeight = startHeight
        behavior.addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                bottomSheetCallback?.onSlide(view, slideOffset)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                bottomSheetCallback?.onStateChanged(bottomSheet, newState)
                // A swipe reaches here without passing through dismiss, so the pop and onDismiss
                // run for every path that hides the sheet.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    router.popController(this@BottomSheetController)
                    onDismiss?.invoke()
                }
            }
        })

        // The sheet opens fully; peekHeight only takes effect when the sheet is collapsed.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The lifecycle listener is registered before setupChildRouter attaches the root
        // controller. Done in that order, postCreateView fires for that root's view.
        setupToolbarCloseButton()
        setupChildRouter(bottomSheetContent)
    }
}
