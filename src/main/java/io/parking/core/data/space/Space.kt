/*
 * Holds one space's number, availability, optional notices and policy text.
 */
package io.parking.core.data.space

import io.parking.core.data.zone.Notification

data class Space(val number: String, val notifications: List<Notification>?, val spacePolicy: String?, val available: Boolean)
