package extensions

import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

fun CompositeDisposable.addDisposable(disposable: Disposable) {
    add(disposable)
}

/** Clicks, with those coming within half a second of the last one dropped. */
fun View.throttledClicks(): Observable<Unit> = clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
