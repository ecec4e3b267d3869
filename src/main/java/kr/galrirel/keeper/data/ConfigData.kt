/*
 * Immutable settings holder; backticks let the keyword package serve as a property name.
 */
package kr.galrirel.keeper.data

data class ConfigData(
    val deviceID: String = "",
    val apiKey: String = "",
    val `package`: String = ""
)
