package shared

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import payment.PaymentSelection

/** The payment method chosen on the payment screens, shared by the screens of one activity. */
open class PaymentSharedViewModel : ViewModel() {
    val selection = MutableLiveData<PaymentSelection>()

    fun setSelection(selection: PaymentSelection) {
        this.selection.value = selection
    }
}
