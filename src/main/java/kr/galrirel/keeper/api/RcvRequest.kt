/*
 * Carries one rcv report that CallApi serializes with a default Gson, which leaves out null
 * fields; the credentials default to values fetched from App when each instance is built.
 */
package kr.galrirel.keeper.api

import kr.galrirel.keeper.App

data class RcvRequest(
    val event: String? = null,
    val result: String? = null,
    val trigger: String? = null,
    val ver: String? = null,
    val playlist: Int? = null,
    val lane: String? = null,
    val name: String? = null,
    val desc: String? = null,

    val lat: Double? = null,
    val lng: Double? = null,
    val reportType: Int =1,
    val deviceID: String = App.fetchDeviceID(),
    val apiKey: String = App.fetchApiKey()
)
