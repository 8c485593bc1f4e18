package theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.passportparking.mobile.ParkFerndaleApp.R

object AppTheme {
    /** The toolbar's navigation icon colour: commercial zones have their own. */
    fun navigationTintColor(context: Context, isCommercial: Boolean): Int =
        ContextCompat.getColor(context, if (isCommercial) R.color.commercial else R.color.textColor)
}
