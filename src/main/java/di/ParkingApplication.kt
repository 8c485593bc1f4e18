package di

import android.app.Application
import androidx.work.Configuration

/** Sets up the [Injector]; WorkManager starts on first use with this configuration. */
class ParkingApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Injector.init(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
