/*
 * Renders the home screen list as rows chosen by each SessionModel's type; carousels inflate one
 * card per session. Card and button clicks are sent as SessionEvents to the model's
 * clicksFromCarousels. Active carousels subscribe to the model's clockSubject to count down. Each
 * Holder keeps that subscription and disposes it on rebind or recycle. When an active session runs
 * out, the adapter tells the view model and emits SESSION_EXPIRED once for that bind.
 */
package activesessions

import activesessions.ActiveSessionsFragment.SessionEvent
import activesessions.ActiveSessionsFragment.SessionModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.ParkFerndaleApp.R
import formatting.clockHumanReadable
import io.reactivex.disposables.Disposable

/**
 * The home screen's rows by SessionModel.type: 1 a message, 2 the active sessions carousel (cards
 * counting down from clockSubject), 3 the quick-park carousel, 4 a loading placeholder.
 */
class SessionsAdapter : ListAdapter<SessionModel, SessionsAdapter.Holder>(Diff) {

    object Diff : DiffUtil.ItemCallback<SessionModel>() {
        /**
         * Rows are matched by type alone, so two rows of one type count as the same item, and a
         * changed row of that type is rebound in place.
         */
        override fun areItemsTheSame(old: SessionModel, new: SessionModel) = old.type == new.type
        override fun areContentsTheSame(old: SessionModel, new: SessionModel) = old == new
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var ticks: Disposable? = null
    }

    /**
     * A null type falls back to 1, the text row.
     */
    override fun getItemViewType(position: Int) = getItem(position).type ?: 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        when (viewType) {
            // Message rows are a bare padded TextView; onBindViewHolder casts itemView to TextView
            // for every type other than 2, 3 and 4.
            1 -> TextView(parent.context).apply { setPadding(48, 48, 48, 48) }
            4 -> ProgressBar(parent.context)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.item_session_carousel, parent, false)
        }.apply { layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT) }
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = getItem(position)
        // Holders are reused, so the old countdown has to stop before binding, or it would keep
        // writing into the new cards' views.
        holder.ticks?.dispose()
        when (model.type) {
            2, 3 -> bindCarousel(holder, model)
            4 -> {}
            else -> (holder.itemView as TextView).text = model.text
        }
    }

    /**
     * Gives Unit when there is no subscription, to fit the expression body.
     */
    override fun onViewRecycled(holder: Holder) = holder.ticks?.dispose() ?: Unit

    private fun bindCarousel(holder: Holder, model: SessionModel) {
        val active = model.type == 2
        val clicks = model.clicksFromCarousels
        holder.itemView.findViewById<TextView>(R.id.carouselTitle).text = model.text
        val cards = holder.itemView.findViewById<LinearLayout>(R.id.carouselCards)
        // Cards are rebuilt on each bind; without this, the previous model's cards would remain.
        cards.removeAllViews()
        // Pairs each session with its time text for the countdown below.
        val timers = model.sessions.orEmpty().map { session ->
            val card = LayoutInflater.from(cards.context).inflate(R.layout.item_session_card, cards, false)
            cards.addView(card)
            card.findViewById<TextView>(R.id.zoneText).text = listOfNotNull(session.zone.number, session.zone.name).joinToString(" ")
            card.findViewById<TextView>(R.id.spaceText).text = session.space?.number ?: session.vehicle?.licensePlateNumber
            card.setOnClickListener { clicks.onNext(SessionEvent(SessionEvent.EventType.SESSION_DETAIL_REQ, session.id)) }
            card.findViewById<Button>(R.id.cardButton).apply {
                setText(if (active) R.string.add_time else R.string.park_again)
                setOnClickListener {
                    clicks.onNext(if (active) SessionEvent(SessionEvent.EventType.ADD_TIME, session.id)
                    else SessionEvent(SessionEvent.EventType.QUICK_PARK, session))
                }
            }
            val timeText = card.findViewById<TextView>(R.id.timeLeftText)
            // A quick-park card shows the old session's length, not a countdown: a 90-minute
            // session passes 90 to clockHumanReadable.
            if (!active) timeText.text = clockHumanReadable(
                (session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60, card.context, false)
            session to timeText
        }
        // Only active sessions count down.
        if (!active) return
        // A new set for each bind, so each session's expiry is reported once per bind even as
        // ticks continue.
        val expired = mutableSetOf<Long>()
        holder.ticks = model.clockSubject.subscribe { now ->
            timers.forEach { (session, text) ->
                val left = session.endTime.toEpochSecond() - now.toEpochSecond()
                // Formats the seconds left as h:mm:ss; for example, 3725 s left gives 1:02:05.
                if (left > 0) text.text = "%d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60)
                else if (expired.add(session.id)) {
                    // Drops the session from the view model's list and refreshes; binding the new
                    // list disposes this subscription.
                    model.viewModel?.sessionEnded(session.id)
                    clicks.onNext(SessionEvent(SessionEvent.EventType.SESSION_EXPIRED, session.id))
                }
            }
        }
    }
}
