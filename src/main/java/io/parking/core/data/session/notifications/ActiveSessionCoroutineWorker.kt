/*
 * A WorkManager worker that hands the JSON session notification in its input to
 * NotificationHelper.show, which either posts it at once or sets an alarm. stopService cancels the
 * unique work named after this class's qualified name.
 */
package io.parking.core.data.session.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson

/** Posts the expiry notification of the session in its "configuration" input at its time. */
class ActiveSessionCoroutineWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing input fails without retry.
        val json = inputData.getString("configuration") ?: return Result.failure()
        NotificationHelper.show(applicationContext, Gson().fromJson(json, SessionNotification::class.java))
        return Result.success()
    }

    companion object {
        fun stopService(context: Context?) {
            // A null context does nothing.
            context?.let { WorkManager.getInstance(it).cancelUniqueWork(ActiveSessionCoroutineWorker::class.java.name) }
        }
    }
}
