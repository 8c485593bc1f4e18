/*
 * Pins the formatting helpers: durations in hours and minutes, money in a given currency code, and
 * an end time written in the rate's time zone.
 */
package formatting

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class FormattingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun minutes() {
        assertEquals("1 hr 30 min", clockHumanReadable(90, context, false))
        assertEquals("45 min", clockHumanReadable(45, context, false))
        // With the flag true, 150 minutes shows only the whole hours and drops the 30.
        assertEquals("2 hr", clockHumanReadable(150, context, true))
    }

    @Test
    fun moneyInItsCurrency() {
        assertEquals("$2.50", 2.5f.toDollarString("USD", context))
        assertEquals("€2.50", 2.5f.toDollarString("EUR", context))
    }

    @Test
    fun endTimeInTheRatesTimeZone() {
        val createdAt = OffsetDateTime.parse("2026-03-02T15:00Z")
        // 15:00 UTC plus 90 minutes is 16:30 UTC, which is 11:30 AM at Detroit's UTC−5. Adding 900
        // minutes lands past local midnight, so the date is prefixed.
        assertEquals("11:30 AM", undecoratedDateTime(context, 90, createdAt, "America/Detroit"))
        assertEquals("Mar 3, 1:00 AM", undecoratedDateTime(context, 900, createdAt, "America/Detroit"))
    }
}
