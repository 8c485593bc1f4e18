// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves:
// requestEach asks Android for the permissions through an invisible fragment and emits one
// Permission per name, in the order asked, from the real answer.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class Permission(val name: String, val granted: Boolean)

class RxPermissions(activity: Activity) {
    private val fragments = (activity as FragmentActivity).supportFragmentManager

    fun requestEach(vararg permissions: String): Observable<Permission> {
        val fragment = fragments.findFragmentByTag(TAG) as? RequestFragment
            ?: RequestFragment().also { fragments.beginTransaction().add(it, TAG).commitNow() }
        return fragment.request(arrayOf(*permissions))
    }

    class RequestFragment : Fragment() {
        private var names = emptyArray<String>()
        private var results = ReplaySubject.create<Permission>()
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            names.forEach { results.onNext(Permission(it, granted[it] == true)) }
            results.onComplete()
        }

        fun request(permissions: Array<String>): Observable<Permission> {
            names = permissions
            results = ReplaySubject.create()
            launcher.launch(permissions)
            return results
        }
    }

    private companion object { const val TAG = "RxPermissions" }
}
