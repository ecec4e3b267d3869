/*
 * Mutable configuration reply in which every field is nullable and starts as null, so a value that
 * was never set stays null.
 */
package kr.galrirel.keeper.api.response

import kr.galrirel.keeper.data.LayoutData

data class ConfigResponse(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device? = null,
    var layouts: List<LayoutData>? = null
) {
    data class Device(
        var device_id: String? = null
    )
}
