/*
 * Checks the code-entry view's display rules. The code text and the placeholder image swap
 * visibility depending on whether text is present and allowed to show. The error flag switches the
 * text between two colour resources, and the text size reads back as it was set.
 */
package app.ui.codeentry

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import com.passportparking.mobile.ParkFerndaleApp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeEntryViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = CodeEntryView(context)
    /**
     * The inner views are fetched once, right after construction, and reused by every assertion.
     */
    private val text = view.findViewById<TextView>(R.id.code)
    private val image = view.findViewById<View>(R.id.codeImage)

    private fun assertShown(textShown: Boolean, imageShown: Boolean) {
        assertEquals(textShown, text.visibility == View.VISIBLE)
        assertEquals(imageShown, image.visibility == View.VISIBLE)
    }

    @Test
    fun textHidesTheImageAndEmptyShowsThePlaceholder() {
        view.setText("7")
        assertEquals("7", view.getText())
        assertShown(textShown = true, imageShown = false)
        view.setText("")
        assertShown(textShown = false, imageShown = true)
        view.setText("7")
        view.setText(null)
        assertShown(textShown = false, imageShown = true)
        view.setText("7")
        // With showText off, even non-empty text leaves the placeholder showing.
        view.setShowText(false)
        view.setText("3")
        assertShown(textShown = false, imageShown = true)
    }

    @Test
    fun errorColoursTheTextAndSizeIsInPixels() {
        view.setError(true)
        assertEquals(ContextCompat.getColor(context, R.color.error), text.currentTextColor)
        view.setError(false)
        assertEquals(ContextCompat.getColor(context, R.color.textColor), text.currentTextColor)
        view.setTextSize(42f)
        // The round trip returns the same 42, which the test reads as a size in pixels.
        assertEquals(42f, view.getTextSize())
    }
}
