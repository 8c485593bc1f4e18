package account

/** Keys of the account's zone messages that replace a screen's text. */
object ZoneMessageKeys {
    fun noSessionKey() = "NO_ACTIVE_SESSION"
}
