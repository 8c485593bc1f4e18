package shared

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Set to true by a payment screen that ended unpaid. */
class PurchaseWalletSharedViewModel : ViewModel() {
    val fundWalletFailed = MutableLiveData<Boolean>()
}
