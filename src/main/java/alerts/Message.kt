package alerts

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.passportparking.mobile.ParkFerndaleApp.R

/** A message for the user; its type gives the dialog's title. */
data class Message(val type: Type, val text: String) {
    enum class Type(val title: Int) { SURVEY(R.string.message_survey), WARNING(R.string.message_warning) }

    companion object {
        fun survey(text: String) = Message(Type.SURVEY, text)
        fun warning(text: String) = Message(Type.WARNING, text)
    }
}

/** Shows a [Message] in an AlertDialog. */
class MessageBuilder(private val context: Context) {
    private lateinit var message: Message

    fun setData(message: Message) = apply { this.message = message }

    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(message.type.title)
        .setMessage(message.text)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
