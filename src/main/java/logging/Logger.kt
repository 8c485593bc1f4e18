/*
 * Writes debug logs under one tag; d logs a throwable with its message.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "Parking"

    fun d(throwable: Throwable) {
        Log.d(TAG, throwable.message, throwable)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }
}
