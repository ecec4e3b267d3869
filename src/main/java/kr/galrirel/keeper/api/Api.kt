/*
 * Declares two Retrofit endpoints, a GET update check and a JSON POST, and each returns the
 * response as a raw string.
 */
package kr.galrirel.keeper.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

//HTTP Service
interface Api {
    // baseUrl + /v1/{action}/{did}
    @GET("/v1/{action}/{did}")
    fun updateCheck(
        @Path("action") action: String,
        @Path("did") deviceId: String,
        @Query("apiKey") apiKey: String,
        @Query("ver") ver: String
    ): Call<String>

    /**
     * Takes a prebuilt request body, so the caller decides the JSON encoding.
     */
    @POST("/v1/rcv")
    fun rcv(@Body jsonString: RequestBody): Call<String>
}
