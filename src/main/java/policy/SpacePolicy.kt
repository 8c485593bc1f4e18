package policy

import app.ui.controllers.BottomSheetController
import app.ui.controllers.WebViewController
import com.bluelinelabs.conductor.Controller

/** Shows a space's policy (HTML) in a bottom sheet; [onDismiss] runs when the sheet closes. */
fun Controller.showSpacePolicy(policy: String, onDismiss: () -> Unit) {
    BottomSheetController.create(router, WebViewController.newInstance(content = policy), onDismiss = onDismiss)
}
