/*
 * Holds the sign-in result: the token, optional driver fields and any active trip.
 */
package kz.cyratec.driver.api

data class AuthData(
    val token: String,
    val driverName: String?,
    val plate: String?,
    val activeTrip: Trip?,
)
