package vehicle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.vehicle.Vehicle

/** A vehicle just added, until the screen that asked for it takes it (and sets null). */
class VehicleSharedViewModel : ViewModel() {
    val vehicle = MutableLiveData<Vehicle?>()
}
