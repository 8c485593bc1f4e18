package changehandler

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

/** Slides a bottom sheet's controller vertically in and out. */
class SheetChangeHandler(removesFromViewOnPush: Boolean = true) :
    VerticalChangeHandler(removesFromViewOnPush)
