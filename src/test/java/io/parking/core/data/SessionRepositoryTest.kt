/*
 * Checks the session repository against a fresh back end. It tests which active session is
 * reported as expiring first. It also tests how a refusal and a 401 come back as error resources,
 * with the 401 also sent to the authorization event stream.
 */
package io.parking.core.data

import di.Injector
import io.parking.core.data.api.AuthorizationEventProvider.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.Clock

@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    private val backend = freshBackend()

    @After
    fun tearDown() {
        Clock.fixed = null
    }

    @Test
    fun expiringFirstIsTheActiveSessionEndingFirstAmongTheShortOnes() {
        // This session ends at 9:45, before now. The 120-minute one below ends at 10:15, the
        // earliest of the active sessions. The test still expects the 60-minute session ending at
        // 11:00, so the 120-minute one is left out under the limit of 90.
        backend.park(MONDAY_10.minusMinutes(30), 102, null, "ABC1234", 15)
        backend.park(MONDAY_10.minusMinutes(105), 102, null, "FERN42", 120)
        val first = backend.park(MONDAY_10, 101, "3", null, 60)
        backend.park(MONDAY_10, 101, "4", null, 75)

        assertEquals(first.id, Injector.sessionRepository.getSessionExpiringFirst(true, 90).await()?.id)
        // At 12:00 every seeded session has ended, so nothing is returned.
        Clock.fixed = MONDAY_10.plusHours(2)
        assertNull(Injector.sessionRepository.getSessionExpiringFirst(true, 90).await())
    }

    @Test
    fun refusalsBecomeErrorResourcesAndUnauthorizedIsAnnounced() {
        val closed = Injector.quoteService.create(104, null, "ABC1234", 30).await()!!
        assertEquals(Status.ERROR, closed.status)
        assertEquals(422, closed.error?.code)
        assertEquals("ZONE_CLOSED", closed.message)

        val events = Injector.authorizationEventProvider.toFlowable().test()
        // Moving the clock 31 days ahead makes the back end answer 401. That answer must also
        // publish exactly one UNAUTHORIZED event.
        Clock.fixed = MONDAY_10.plusDays(31)
        assertEquals(401, Injector.sessionRepository.get(1).await()?.error?.code)
        events.assertValues(Event.UNAUTHORIZED)
    }
}
