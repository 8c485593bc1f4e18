package prefs

import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.ClientConfiguration
import io.parking.core.data.api.ExtensionOption

/** The back end's client configuration, with a default until [load] has read it. */
class AppSettings(private val client: ApiClient) {
    @Volatile
    var config = ClientConfiguration(listOf(ExtensionOption(0, 10)))
        private set

    fun load() = client.run({ configuration() }) { it.data?.let { c -> config = c } }
}
