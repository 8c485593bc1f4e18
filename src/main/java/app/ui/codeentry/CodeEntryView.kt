/*
 * Shows one slot of an entered code, either as the typed character in a TextView or as a
 * CodeImageView placeholder, switching between them on every setText call. Whether a filled slot
 * reveals its character is decided by showText at the moment setText runs. The error flag
 * recolours the text and is passed on to the image view. Both children come from the inflated
 * view_code layout and are looked up through a small per-id cache.
 */
package app.ui.codeentry

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.ui.widgets.codeentry.CodeImageView

@Suppress("TooManyFunctions")
@SuppressLint("ViewConstructor")
class CodeEntryView(context: Context) : RelativeLayout(context) {

    /**
     * Filled lazily by findChildView; only non-null lookups are stored, so a missing id is
     * searched for again on each access.
     */
    private val views: MutableMap<Int, View> = mutableMapOf()

    /**
     * Read only inside setText, so changing it has no visible effect until the next setText call.
     */
    private var showText = true
    private var codeStateListDrawable: Drawable? = null
    private var error = false

    /**
     * Each access goes through the cache; the cast throws if the layout has no view with this id.
     */
    private val codeImageView: CodeImageView
        get() = findChildView(R.id.codeImage) as CodeImageView

    private val codeText: TextView
        get() = findChildView(R.id.code) as TextView

    /**
     * The layout must be attached here, before any setter runs, because every setter reaches the
     * children through findChildView.
     */
    init {
        inflate(context, R.layout.view_code, this)
    }

    /**
     * Sizes are in pixels and are written into the layout params the image view already has from
     * inflation.
     */
    fun setCodeSize(width: Int, height: Int) {
        codeImageView.apply {
            layoutParams.width = width
            layoutParams.height = height
        }
        invalidate()
    }

    /**
     * The stored reference is what the getter returns, not whatever the image view currently
     * holds.
     */
    fun setCodeStateListDrawable(drawable: Drawable?) {
        codeStateListDrawable = drawable
        codeImageView.setImageDrawable(drawable)
    }

    fun getCodeStateListDrawable(): Drawable? {
        return codeStateListDrawable
    }

    fun getError(): Boolean {
        return error
    }

    /**
     * The image view and the text colour are both updated, so neither representation of the slot
     * keeps a stale error look.
     */
    fun setError(error: Boolean) {
        this.error = error
        codeImageView.setError(this.error)
        if (this.error) {
            codeText.setTextColor(ContextCompat.getColor(context, R.color.error))
        } else {
            codeText.setTextColor(ContextCompat.getColor(context, R.color.textColor))
        }
        invalidate()
    }

    fun getShowText() = showText

    fun setShowText(showText: Boolean) {
        this.showText = showText
    }

    /**
     * Examples: null or "" shows the empty image and hides the text; "7" with showText true shows
     * the text and hides the image; "7" with showText false shows a non-empty image and keeps the
     * character only in the hidden TextView.
     */
    fun setText(value: String?) {
        val isEmpty = value.isNullOrEmpty()
        codeText.text = value
        if (isEmpty) {
            codeImageView.isEmpty = true
            codeImageView.visibility = VISIBLE
            codeText.visibility = View.GONE
        } else {
            codeImageView.isEmpty = false
            if (showText) {
                codeImageView.visibility = View.GONE
                codeText.visibility = View.VISIBLE
            } else {
                codeImageView.visibility = View.VISIBLE
                codeText.visibility = View.GONE
            }
        }
        invalidate()
    }

    /**
     * After setText(null) this returns "", because the TextView holds empty text rather than null.
     */
    fun getText(): String {
        return codeText.text.toString()
    }

    /**
     * The unit is pixels, so getTextSize, which also reports pixels, returns the same number that
     * was passed in.
     */
    fun setTextSize(size: Float) {
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    fun getTextSize(): Float {
        return codeText.textSize
    }

    /**
     * Caches only after a successful findViewById; a null result is returned without being stored.
     */
    private fun findChildView(id: Int): View? {
        var view = views[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }
}
