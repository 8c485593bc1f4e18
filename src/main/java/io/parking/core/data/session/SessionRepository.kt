package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.api.ApiClient

class SessionRepository(private val client: ApiClient) {
    fun get(id: Long) = client.call { session(id) }

    /**
     * The session ending first among the active ones (with the recent ones too unless [activeOnly])
     * that last less than [maxMinutes]; null when there is none.
     */
    fun getSessionExpiringFirst(activeOnly: Boolean, maxMinutes: Long): LiveData<Session> {
        val result = MutableLiveData<Session>()
        client.run({ if (activeOnly) sessions(true) else sessions(true) + sessions(false) }) { resource ->
            result.value = resource.data
                ?.filter { it.endTime.toEpochSecond() - it.startTime.toEpochSecond() < maxMinutes * 60 }
                ?.minByOrNull { it.endTime.toEpochSecond() }
        }
        return result
    }
}
