package time

import org.threeten.bp.OffsetDateTime

object Clock {
    /** When set, the time the whole app (and the back-end stand-in) takes as now. */
    var fixed: OffsetDateTime? = null

    fun now(): OffsetDateTime = fixed ?: OffsetDateTime.now()
}
