/*
 * Hosts a Conductor Router in a bare FrameLayout under the app theme, so tests can push
 * controllers onto it. Back presses reach the router first and finish the activity only when the
 * router handles none.
 */
package testing

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.passportparking.mobile.ParkFerndaleApp.R

/** A plain activity hosting a Conductor router, for controller tests. */
class HostActivity : AppCompatActivity() {
    lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        router = Conductor.attachRouter(this, container, savedInstanceState)
    }

    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }
}
