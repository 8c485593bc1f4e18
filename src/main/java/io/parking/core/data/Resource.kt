/*
 * Wraps back-end results with a status, and adds helpers that move an observer between lifecycles
 * without registering it twice.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import io.parking.core.data.api.ApiException

enum class Status { SUCCESS, ERROR, LOADING }

/** A back-end answer: [message] is the back end's error type, [error] carries its code. */
data class Resource<out T>(val status: Status, val data: T?, val message: String?, val error: ApiException?) {
    companion object {
        /**
         * Success carries data and leaves the error fields null.
         */
        fun <T> success(data: T) = Resource(Status.SUCCESS, data, null, null)
        /**
         * message copies the exception's errorType, which screens match against error enums.
         */
        fun <T> error(e: ApiException): Resource<T> = Resource(Status.ERROR, null, e.errorType, e)
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null, null)
    }
}

/**
 * LiveData refuses an observer already bound to another owner, so it is removed first and then
 * bound to owner.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    removeObserver(observer)
    observe(owner, observer)
}

/**
 * The extension compiles to the same JVM signature, so this function needs a different JVM name.
 */
@JvmName("reObserveOf")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) =
    liveData.reObserve(owner, observer)
