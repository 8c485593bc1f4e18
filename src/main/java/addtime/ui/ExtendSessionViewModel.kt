package addtime.ui

import account.Account
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiClient
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository

/**
 * Adding time to a session: the session, its extension rate, the chosen minutes and their fee,
 * and the quote for them. [rateStore] keeps the last rate of each session.
 */
class ExtendSessionViewModel(
    private val client: ApiClient,
    private val sessionRepository: SessionRepository,
    private val quoteService: QuoteService,
    private val rateStore: MutableMap<Long, Resource<Rate>>
) : ViewModel() {
    val sessionId = MutableLiveData<Long>()
    private val session = MediatorLiveData<Session>()
    private val duration = MutableLiveData<Long>()
    private val fees = MutableLiveData<Float>()
    private val rate = MutableLiveData<Resource<Rate>>()
    private var accountDetails: Account.Details? = null
    private var shortcut: Rate.Shortcut? = null

    fun setSessionId(id: Long) {
        sessionId.value = id
        session.addSource(sessionRepository.get(id)) { resource -> resource.data?.let { session.value = it } }
    }

    fun getSession(): LiveData<Session> = session

    fun getAccount() = client.call { account() }

    fun setAccountDetails(details: Account.Details?) {
        accountDetails = details
    }

    fun getPaymentMethod(context: Context) =
        accountDetails?.paymentMethod ?: context.getString(R.string.wallet)

    /** Always asks the back end, and stores the answer. */
    fun fetchRate(id: Long): LiveData<Resource<Rate>> =
        MediatorLiveData<Resource<Rate>>().apply {
            addSource(client.call { extensionRate(id) }) { value = it; if (it.data != null) rateStore[id] = it }
        }

    /**
     * The stored rate of the session, or a fresh one when none is stored. A stored rate is posted,
     * so it arrives after the caller's setup, once the picker listens, as a fetched one does.
     */
    fun getRateStore(id: Long): LiveData<Resource<Rate>> =
        rateStore[id]?.let { MutableLiveData<Resource<Rate>>().apply { postValue(it) } } ?: fetchRate(id)

    fun getRate(): LiveData<Resource<Rate>> = rate

    fun setRate(resource: Resource<Rate>) {
        rate.value = resource
    }

    fun getDuration(): LiveData<Long> = duration

    fun getSelectedDuration(): LiveData<Long> = duration

    fun getFees(): LiveData<Float> = fees

    fun setAngle(minutes: Long) {
        duration.value = minutes
    }

    fun setFees(fee: Float) {
        fees.value = fee
    }

    /** A shortcut sets its duration and, when the rate has that increment, its fee. */
    fun setShortcut(item: Rate.Shortcut) {
        shortcut = item
        setAngle(item.duration)
        rate.value?.data?.increments?.rates?.firstOrNull { it.increment == item.duration }?.let { setFees(it.fees.parkingFee) }
    }

    fun resetShortcut() {
        shortcut = null
    }

    /** Takes back the choice of an expired quote. */
    fun setRates(previous: Quote?) {
        previous?.let {
            setAngle(it.duration)
            setFees(it.total)
        }
    }

    /** The extension quote for the chosen minutes. */
    fun getQuote() = quoteService.extend(sessionId.value ?: 0L, duration.value ?: 0L)
}
