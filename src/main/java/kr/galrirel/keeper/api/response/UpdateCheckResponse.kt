/*
 * Immutable update-check reply in which the strings default to empty and file_size defaults to
 * zero when not given.
 */
package kr.galrirel.keeper.api.response

data class UpdateCheckResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val url: String = "",
    val file_size: Long = 0,
    val hash: String = ""
)
