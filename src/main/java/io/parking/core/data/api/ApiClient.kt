/*
 * Runs ParkingApi calls off the main thread and delivers each Resource on the main thread, either
 * to a callback or through LiveData.
 */
package io.parking.core.data.api

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import java.util.concurrent.Executor

/** Runs back-end calls on [executor] and hands their [Resource] to the main thread. */
class ApiClient(private val api: ParkingApi, private val auth: AuthorizationEventProvider, val executor: Executor) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Only ApiException is caught. Any other exception escapes on the executor thread, and done is
     * never called.
     */
    fun <T> run(block: ParkingApi.() -> T, done: (Resource<T>) -> Unit) = executor.execute {
        val result = try {
            Resource.success(api.block())
        } catch (e: ApiException) {
            // UNAUTHORIZED is emitted before the error result is posted.
            if (e.code == 401) auth.emit(AuthorizationEventProvider.Event.UNAUTHORIZED)
            Resource.error(e)
        }
        main.post { done(result) }
    }

    /**
     * Observers first see loading. The result then arrives on the main thread.
     */
    fun <T> call(block: ParkingApi.() -> T): LiveData<Resource<T>> =
        MutableLiveData(Resource.loading<T>()).also { live -> run(block) { live.value = it } }
}
