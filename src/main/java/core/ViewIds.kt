package core

import com.passportparking.mobile.ParkFerndaleApp.R

/** Ids of the views that several screens look up. */
object ViewIds {
    val appBarLayout = R.id.appBarLayout
    val collapsingToolbar = R.id.collapsingToolbar
    val toolbar = R.id.toolbar
    val recyclerView = R.id.recyclerView
    val newSessionButton = R.id.newSessionButton
    val loaderBar = R.id.loaderBar
    val zonePicker = R.id.zonePicker
}
