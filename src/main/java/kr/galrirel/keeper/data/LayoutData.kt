/*
 * Mutable rectangle with type, resize and optional value; Serializable, so Java serialization can
 * carry it.
 */
package kr.galrirel.keeper.data

import java.io.Serializable

data class LayoutData(
    var lane : String = "",
    var top: Int = 0,
    var left: Int = 0,
    var width: Int = 1080,
    var height: Int = 1920,
    var type: String = "",
    var resize: String = "",
    var value: String? = null
): Serializable
