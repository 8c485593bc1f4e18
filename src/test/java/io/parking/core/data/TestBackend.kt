package io.parking.core.data

import android.os.Looper
import androidx.lifecycle.LiveData
import di.Injector
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime
import stubs.ParkingBackend
import time.Clock

/** Monday 10:00 in Detroit: every seeded zone with hours is open. */
val MONDAY_10: OffsetDateTime = OffsetDateTime.parse("2026-03-02T10:00-05:00")

/** Fixes the clock at [MONDAY_10] and joins a fresh back-end stand-in to the Injector, calls run in line. */
fun freshBackend(): ParkingBackend {
    Clock.fixed = MONDAY_10
    return ParkingBackend().also { Injector.init(RuntimeEnvironment.getApplication(), it) { r -> r.run() } }
}

/** Pays a new session from the wallet, starting at [at]. */
fun ParkingBackend.park(at: OffsetDateTime, zone: Long, space: String?, plate: String?, minutes: Long) =
    Clock.fixed.let { now ->
        Clock.fixed = at
        payQuote(createQuote(zone, space, plate, minutes).id).also { Clock.fixed = now }
    }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T> LiveData<T>.await(): T? {
    observeForever {}
    idle()
    return value
}
