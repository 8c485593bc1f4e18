package formatting

import android.content.Context
import androidx.core.os.ConfigurationCompat
import com.passportparking.mobile.ParkFerndaleApp.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Currency

/** 90 minutes: "1 hr 30 min"; with [hoursOnly] the whole hours alone: "1 hr". */
fun clockHumanReadable(minutes: Long, context: Context, hoursOnly: Boolean): String {
    val hours = minutes / 60
    val rest = minutes % 60
    return listOfNotNull(
        context.getString(R.string.duration_hours, hours).takeIf { hours > 0 || hoursOnly },
        context.getString(R.string.duration_minutes, rest).takeIf { !hoursOnly && (rest > 0 || hours == 0L) },
    ).joinToString(" ")
}

/** The amount in [currency] (an ISO code), in the user's locale. */
fun Float.toDollarString(currency: String, context: Context): String {
    val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]
    return NumberFormat.getCurrencyInstance(locale!!).also { it.currency = Currency.getInstance(currency) }.format(toDouble())
}

/** The time [minutes] after [createdAt] in [timezone]: "4:30 PM", with the date when on another day. */
fun undecoratedDateTime(context: Context, minutes: Long, createdAt: OffsetDateTime, timezone: String): String {
    val zone = ZoneId.of(timezone)
    val end = createdAt.plusMinutes(minutes).atZoneSameInstant(zone)
    val sameDay = end.toLocalDate() == createdAt.atZoneSameInstant(zone).toLocalDate()
    val pattern = context.getString(if (sameDay) R.string.format_time else R.string.format_date_time)
    return end.format(DateTimeFormatter.ofPattern(pattern, ConfigurationCompat.getLocales(context.resources.configuration)[0]))
}
