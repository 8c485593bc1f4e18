/*
 * Identifies a vehicle by its id and license plate number.
 */
package io.parking.core.data.vehicle

data class Vehicle(val id: Long, val licensePlateNumber: String)
