/*
 * Immutable value holder pairing a date string with a date-time string.
 */
package kr.galrirel.keeper.data

data class AliveData(
    val date: String = "",
    val dateTime: String = ""
)
