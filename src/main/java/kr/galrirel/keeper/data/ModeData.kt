/*
 * Wraps one monitoring-mode string, which unlike the other fields here has no default.
 */
package kr.galrirel.keeper.data

data class ModeData(
    val monitoringMode : String
)
