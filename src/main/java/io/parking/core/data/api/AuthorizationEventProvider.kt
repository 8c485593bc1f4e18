/*
 * Publishes authorization events to current subscribers. ApiClient emits UNAUTHORIZED on each 401.
 */
package io.parking.core.data.api

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

class AuthorizationEventProvider {
    enum class Event { UNAUTHORIZED }

    /**
     * Serialized, because emit runs on executor threads.
     */
    private val events = PublishProcessor.create<Event>().toSerialized()

    fun toFlowable(): Flowable<Event> = events

    fun emit(event: Event) = events.onNext(event)
}
