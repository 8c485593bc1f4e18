// Stand-in for the analytics service (an outside service): records each event and logs it.
package analytics

import android.os.Bundle
import android.util.Log

class Analytics {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle? = null) {
        events += name to params
        Log.d("Analytics", "$name $params")
    }
}
