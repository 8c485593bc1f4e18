package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The home screen's list of rows (messages and session carousels). */
class CarouselViewInScroll(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
