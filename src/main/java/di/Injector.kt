/*
 * Holds the app's single object graph. init must run before any lateinit property is read, since
 * reading one earlier throws. ParkingApplication.onCreate calls it. Screens do not build their own
 * dependencies: the inject overloads write shared singletons and newly built view models into
 * their fields. viewModelFactory serves three view model classes and rejects any other.
 */
package di

import activesessions.ActiveSessionViewModel
import activesessions.ActiveSessionsFragment
import addtime.ui.AddTimeController
import addtime.ui.AddTimeFragment
import addtime.ui.ExtendSessionViewModel
import analytics.Analytics
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.createsession.CreateSessionController
import app.createsession.CreateSessionViewModel
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.ParkingApi
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.SessionRepository
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import navigation.MainNavigationEventHandler
import prefs.AppSettings
import prefs.Preferences
import shared.ConfirmPaymentSharedViewModel
import shared.PaymentSharedViewModel
import stubs.ParkingBackend
import wallet.PurchaseWalletViewModel

/** The app's object graph, set up by [ParkingApplication]; the back end is its stand-in. */
object Injector {
    /**
     * Every lateinit here is assigned in init.
     */
    lateinit var client: ApiClient
    lateinit var authorizationEventProvider: AuthorizationEventProvider
    lateinit var sessionRepository: SessionRepository
    lateinit var quoteService: QuoteService
    lateinit var appSettings: AppSettings
    lateinit var sharedPreferences: SharedPreferences
    lateinit var preferences: Preferences
    lateinit var analytics: Analytics
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel
    lateinit var locationManager: LocationManager
    /**
     * Built once with the object and not replaced by init, so the same handler survives
     * re-initialisation.
     */
    val mainNavigationEventHandler = MainNavigationEventHandler()
    /** The last extension rate of each session. */
    val rateStore = mutableMapOf<Long, Resource<Rate>>()

    /**
     * The default executor is a single thread, so back-end calls run one at a time in the order
     * they are submitted. Callers may pass another api or executor.
     */
    fun init(context: Context, api: ParkingApi = ParkingBackend(), executor: Executor = Executors.newSingleThreadExecutor()) {
        // The provider is built first because ApiClient emits on it for a 401. The client is then
        // built before the services that use it.
        authorizationEventProvider = AuthorizationEventProvider()
        client = ApiClient(api, authorizationEventProvider, executor)
        sessionRepository = SessionRepository(client)
        quoteService = QuoteService(client)
        appSettings = AppSettings(client).apply { load() }
        // Private preferences file named "parking". Preferences wraps this same instance.
        sharedPreferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
        preferences = Preferences(sharedPreferences)
        analytics = Analytics()
        confirmPaymentSharedViewModel = ConfirmPaymentSharedViewModel()
        // Drops rates cached under an earlier graph.
        rateStore.clear()
        // Throws if LOCATION_SERVICE does not return a LocationManager.
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Each create builds a new instance. The unchecked cast holds because each branch builds
     * exactly the class it matched. Any other class throws IllegalArgumentException with its name.
     */
    val viewModelFactory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            ActiveSessionViewModel::class.java -> ActiveSessionViewModel(client)
            CreateSessionViewModel::class.java -> CreateSessionViewModel(client, locationManager)
            PaymentSharedViewModel::class.java -> PaymentSharedViewModel()
            else -> throw IllegalArgumentException(modelClass.name)
        } as T
    }

    /**
     * A new extension view model on each call. All of them share rateStore, quoteService and
     * sessionRepository.
     */
    private fun extendSessionViewModel() = ExtendSessionViewModel(client, sessionRepository, quoteService, rateStore)

    /**
     * Fills the controller's fields with the shared handler and confirm-payment model, plus a
     * newly built extension view model.
     */
    fun inject(controller: AddTimeController) = with(controller) {
        mainNavigationEventHandler = this@Injector.mainNavigationEventHandler
        viewModel = extendSessionViewModel()
        rateStore = viewModelFactory.create(ActiveSessionViewModel::class.java)
        confirmPaymentSharedViewModel = this@Injector.confirmPaymentSharedViewModel
        preferences = sharedPreferences
    }

    fun inject(fragment: AddTimeFragment) = with(fragment) {
        mainNavigationEventHandler = this@Injector.mainNavigationEventHandler
        viewModel = extendSessionViewModel()
        confirmPaymentSharedViewModel = this@Injector.confirmPaymentSharedViewModel
    }

    /** The view model is the activity's, so it outlives the controller's view. */
    fun inject(controller: CreateSessionController) = with(controller) {
        viewModelFactory = this@Injector.viewModelFactory
        // activity must be a FragmentActivity, so inject only after the controller is attached, or
        // the cast fails. ViewModelProvider returns the activity's existing instance if there is
        // one.
        viewModel = ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(CreateSessionViewModel::class.java)
        // A new wallet view model on each injection.
        purchaseWalletViewModel = PurchaseWalletViewModel()
        confirmPaymentSharedViewModel = this@Injector.confirmPaymentSharedViewModel
        mainNavigationEventHandler = this@Injector.mainNavigationEventHandler
        sharedPreferences = this@Injector.sharedPreferences
        preferences = this@Injector.preferences
    }

    fun inject(fragment: ActiveSessionsFragment) = with(fragment) {
        // Built straight from the factory rather than through a ViewModelProvider, so each
        // injection gets a new, unretained instance.
        viewModel = viewModelFactory.create(ActiveSessionViewModel::class.java)
        settingsRepo = this@Injector.appSettings
        appSettings = this@Injector.appSettings
        preferences = this@Injector.preferences
        sessionRepository = this@Injector.sessionRepository
        authorizationEventProvider = this@Injector.authorizationEventProvider
        sharedPreferences = this@Injector.sharedPreferences
        confirmPaymentSharedViewModel = this@Injector.confirmPaymentSharedViewModel
    }
}
