// Stands in for the accessors that the Gradle-only kotlin-android-extensions plugin generates
// for view_add_time (view_add_time_v3 shares its ids): each one a findViewById on its id.
package kotlinx.android.synthetic.main.view_add_time.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker

/**
 * Each accessor runs findViewById on the receiver and its descendants at every read, with no
 * caching. Hold the result when it is used repeatedly. The receiver must be the inflated layout
 * root or a view containing it.
 */
val View.buttonCancel: Button get() = findViewById(R.id.buttonCancel)
val View.buttonConfirm: Button get() = findViewById(R.id.buttonConfirm)
val View.clickableRoot: View get() = findViewById(R.id.clickableRoot)
val View.durationEntryDetailContainer: View get() = findViewById(R.id.durationEntryDetailContainer)
val View.durationEntryRefreshContainer: View get() = findViewById(R.id.durationEntryRefreshContainer)
/**
 * Both duration texts must be TextViews in every layout using these ids, or the read fails.
 */
val View.durationTextFor: TextView get() = findViewById(R.id.durationTextFor)
val View.durationTextUntil: TextView get() = findViewById(R.id.durationTextUntil)
val View.loadingOverlay: View get() = findViewById(R.id.loadingOverlay)
val View.parkProgress: ProgressBar get() = findViewById(R.id.parkProgress)
val View.rateActionPanel: View get() = findViewById(R.id.rateActionPanel)
val View.ratePicker: FrameLayout get() = findViewById(R.id.ratePicker)
/**
 * The view at this id must be a ShortcutPicker, or the cast fails when read.
 */
val View.shortcutPicker: ShortcutPicker get() = findViewById(R.id.shortcutPicker)
val View.solidColorSpace: View get() = findViewById(R.id.solidColorSpace)
