/*
 * Seeds a ParkingBackend with two paid sessions, hands it to Injector, starts PagerActivity and
 * lets its main looper run. It then prints the visible text depth-first and draws the window into
 * a 1080×1920 PNG.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import di.Injector
import io.parking.core.ui.scenes.pager.PagerActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ParkingBackend
import time.Clock

/**
 * The app's start under Robolectric (README: `mvn -B -q test -Dtest=StartApp`): PagerActivity
 * against the back-end stand-in, with two sessions parked through it. Prints what the screen
 * shows and saves target/start.png where native graphics run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = ParkingBackend()
        val now = Clock.now()
        // Both quotes are paid with Clock held twenty minutes back, so the 60-minute session at
        // space 12 is still running and the 15-minute one for ABC1234 has ended once the clock is
        // cleared.
        Clock.fixed = now.minusMinutes(20)
        backend.payQuote(backend.createQuote(101, "12", null, 60).id)
        backend.payQuote(backend.createQuote(105, null, "ABC1234", 15).id)
        Clock.fixed = null
        Injector.init(RuntimeEnvironment.getApplication(), backend)
        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        // Three one-second idles let main-thread work posted with delays run before the views are
        // read.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val root = activity.window.decorView
        println("== PagerActivity shows:")
        print(root)
        // Any Throwable ends only the picture step, so the test still passes where native graphics
        // can't run.
        try {
            // Laid out at the bitmap's size so the drawing fills it.
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved target/start.png")
        } catch (e: Throwable) {
            println("== no PNG: native graphics unavailable here ($e)")
        }
    }

    /**
     * Skips any view that is not shown, together with its children, and prints only non-blank
     * TextView text.
     */
    private fun print(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
