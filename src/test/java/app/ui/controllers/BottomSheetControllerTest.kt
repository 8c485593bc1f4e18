/*
 * Tests BottomSheetController on a plain activity's router, with a WebViewController as the root
 * of the sheet's child router. open builds a sheet that counts its onDismiss calls. assertClosed
 * checks the three results of a dismissal together: the behaviour hidden, the outer backstack
 * empty and exactly one dismissal. The close icon, a back press and emptying the child backstack
 * must each lead there.
 */
package app.ui.controllers

import android.os.Looper
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.HostActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomSheetControllerTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * Counts onDismiss calls. A value above 1 means a repeated close was dismissed twice.
     */
    private var dismissed = 0

    /**
     * Two seconds of looper time let the sheet's state changes and transitions run to the end.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun open(): Pair<BottomSheetController, WebViewController> {
        val root = WebViewController.newInstance(content = "<p>policy</p>")
        val sheet = BottomSheetController.create(activity.router, root, onDismiss = { dismissed++ })
        idle()
        return sheet to root
    }

    private fun assertClosed(sheet: BottomSheetController) {
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.behavior.state)
        assertEquals(0, activity.router.backstackSize)
        assertEquals(1, dismissed)
    }

    @Test
    fun showsRootExpandedWithCloseIcon_andCloseIconDismissesOnce() {
        val (sheet, root) = open()
        assertSame(sheet, activity.router.backstack.single().controller())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.behavior.state)
        val toolbar = root.toolbar!!
        assertNotNull(toolbar.navigationIcon)
        assertEquals("Close", toolbar.navigationContentDescription)
        // The close icon is found among the toolbar's children by its content description. It is
        // clicked twice to show that the dismissal still runs only once.
        val close = (0 until toolbar.childCount).map(toolbar::getChildAt).first { it.contentDescription == "Close" }
        close.performClick()
        close.performClick()
        assertClosed(sheet)
    }

    @Test
    fun backDismisses() {
        val (sheet, _) = open()
        activity.onBackPressed()
        assertClosed(sheet)
    }

    @Test
    fun emptyingTheChildBackstackDismisses() {
        val (sheet, root) = open()
        // Popping the sheet's only child leaves the inner router empty, and that must also dismiss
        // the sheet.
        root.router.popCurrentController()
        assertClosed(sheet)
    }

    @Test
    fun isPushedOntoABackstackAndRootOtherwise() {
        // With a controller already on the router, create pushes the sheet instead of replacing
        // the root, giving two entries.
        activity.router.setRoot(RouterTransaction.with(WebViewController.newInstance(content = "a")))
        val sheet = BottomSheetController.create(activity.router, WebViewController.newInstance(content = "b"))
        idle()
        assertEquals(2, activity.router.backstackSize)
        assertSame(sheet, activity.router.backstack.last().controller())
    }

    @Test
    fun startHeightIsThePeekHeight() {
        // A startHeight of 300 must become the behaviour's peek height.
        val sheet = BottomSheetController.create(activity.router, WebViewController.newInstance(content = "c"), startHeight = 300)
        idle()
        assertEquals(300, sheet.behavior.peekHeight)
    }
}
