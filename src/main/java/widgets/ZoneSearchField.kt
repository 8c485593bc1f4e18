package widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The field where a zone or space number is typed. */
class ZoneSearchField(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun setQuery(query: String, setCursorAtEnd: Boolean) {
        setText(query)
        if (setCursorAtEnd) setSelection(query.length)
    }
}
