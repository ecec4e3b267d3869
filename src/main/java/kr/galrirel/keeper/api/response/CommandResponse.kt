/*
 * Immutable reply to a command, with every field defaulted so it can be built with no arguments.
 */
package kr.galrirel.keeper.api.response

data class CommandResponse(
    val code: Int = 0,
    val local_message: String = "",
    val message: String = "",
    val screen: Screen = Screen()
) {
    data class Screen(
        val command: String = "",
        val event: String = ""
    )
}
