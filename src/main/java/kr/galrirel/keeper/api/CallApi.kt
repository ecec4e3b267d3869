/*
 * Sends device reports and update checks through one Retrofit client, built on OkHttp with fixed
 * timeouts and a base URL from app resources. rcv packs its arguments into an RcvRequest and POSTs
 * it as JSON, while updateCheck issues a GET. Neither call blocks. Each outcome, whether a body,
 * an HTTP error or an exception message, reaches the caller's callback as a string. It is also
 * logged through App.util.writeApiLog under an endpoint tag with a status mark.
 */
package kr.galrirel.keeper.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kr.galrirel.keeper.App
import kr.galrirel.keeper.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

// 모든 rcv 호출은 await 없이 dispatch (fire‑and‑forget)

class CallApi (context: Context) {
    private val gson = GsonBuilder()
        .setLenient()        // ← 잘못된 JSON 형식에도 관대하게 처리
        .create()

    private val client = OkHttpClient.Builder()
        .connectTimeout(1, TimeUnit.MINUTES)     // 서버와 연결하는 데 최대 1분까지 대기
        .readTimeout(30, TimeUnit.SECONDS)        // 응답 데이터를 읽는 동안 최대 30초 대기
        .writeTimeout(30, TimeUnit.SECONDS)       // 요청을 서버에 보내는 데 최대 30초 대기
        .build()

    /**
     * Scalars is registered first, so both endpoints read their String responses as raw text
     * instead of parsing them as JSON.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(App.context().getString(R.string.base_url))       // base URL 가져오기
        .addConverterFactory(ScalarsConverterFactory.create())  // raw JSON 대응
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(client) // custom OkHttpClient 적용
        .build()


    // 공통
    fun rcv(
        event: String? = null,
        result: String? = null,
        trigger: String? = null,
        playlist: Int? = null,
        lane: String? = null,
        name: String? = null,
        ver: String? = null,
        desc: String? = null,
        reportType: Int = 1,
        deviceID: String = App.fetchDeviceID(),
        apikey: String = App.fetchApiKey(),
        callback: (String) -> Unit
    ) {
        // The arguments are passed by position in RcvRequest's order, where ver comes before
        // playlist, unlike this method's parameter order; lat and lng stay null.
        val mReq = RcvRequest(event, result, trigger, ver, playlist, lane, name, desc, reportType = reportType, deviceID = deviceID, apiKey = apikey)
        // Default Gson omits null fields, so the body holds only the values supplied plus
        // reportType, deviceID and apiKey.
        val jsonString = Gson().toJson(mReq)
        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
        Log.i("CallAPIrcv req", jsonString)

        //비번 없이 보낼 수 없으니 콜 하지 않음
        if(deviceID.isEmpty() || apikey.isEmpty()) {
            // Logs the device ID but masks a non-empty key as ***, and the callback still fires so
            // the caller gets an answer without any request being sent.
            App.util.writeApiLog("N", TAG_RCV, "deviceID=$deviceID apiKey=${if (apikey.isEmpty()) "" else "***"}")
            callback("deviceID or apiKey is empty")
            return
        }

        // enqueue returns at once, and one of the two methods below runs later, when a response or
        // a failure arrives.
        retrofit.create(Api::class.java)
            .rcv(requestBody)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    val req = "${call.request().url} $jsonString"
                    if (response.isSuccessful) {
                        // A successful response with no body still counts as success and passes an
                        // empty string.
                        val body = response.body() ?: ""
                        App.util.writeApiLog("Y", TAG_RCV, req)
                        App.util.writeApiLog(" ", TAG_RCV, "HTTP ${response.code()} $body")
                        callback(body)
                    } else {
                        // An OkHttp body can be read only once, so it is read here and the same
                        // text is used for both the log and the callback.
                        val errorBody = response.errorBody()?.string() ?: ""
                        App.util.writeApiLog("N", TAG_RCV, "$req (HTTP ${response.code()})")
                        App.util.writeApiLog(" ", TAG_RCV, errorBody)
                        // Example: a 500 response with body oops reaches the caller as "HTTP 500
                        // oops", which is plain text just like a success body.
                        callback("HTTP ${response.code()} $errorBody")
                    }
                }

                // Connection errors, timeouts and conversion exceptions arrive here without any
                // HTTP code.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    val req = "${call.request().url} $jsonString"
                    App.util.writeApiLog("N", TAG_RCV, req)
                    App.util.writeApiLog(" ", TAG_RCV, "${t::class.simpleName}: ${t.message}")
                    // A throwable with no message gives the caller an empty string.
                    callback(t.message ?: "")
                }
            })
    }

    /**
     * Unlike rcv, this does not check for an empty deviceId or apiKey and sends whatever it is
     * given as the path and query values.
     */
    fun updateCheck(deviceId: String, apiKey: String, ver: String, callback: (String) -> Unit) {
        // The call is built before it is enqueued so its URL can be logged with > first;
        // runCatching stops a logging failure from blocking the request.
        val call = retrofit.create(Api::class.java)
            .updateCheck("update", deviceId, apiKey, ver)

        //outgoing api call 로그
        runCatching {App.util.writeApiLog(">", TAG_UPDATE_CHECK, call.request().url.toString())}

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val reqUrl = runCatching { call.request().url.toString() }.getOrDefault("(no-url)")
                // On an error status the error body comes first, then the normal body, then an
                // empty string; the callback gets only this text, so it cannot see the status
                // code.
                val body = if (response.isSuccessful) (response.body() ?: "")
                    else (response.errorBody()?.string() ?: (response.body() ?: ""))
                App.util.writeApiLog("Y", TAG_UPDATE_CHECK, reqUrl)
                App.util.writeApiLog("#", TAG_UPDATE_CHECK, "HTTP ${response.code()}")
                // Only the log is cut to 3000 characters; the callback still receives the full
                // body.
                App.util.writeApiLog(" ", TAG_UPDATE_CHECK, body.take(3000))
                callback(body)
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                val reqUrl = runCatching { call.request().url.toString() }.getOrDefault("(no-url)")
                App.util.writeApiLog("N", TAG_UPDATE_CHECK, reqUrl)
                // The 3000-character limit applies to the log line, not to the message passed to
                // the callback.
                App.util.writeApiLog(" ", TAG_UPDATE_CHECK, (t.message ?: "").take(3000))
                callback(t.message ?: "")
            }
        })
    }

    /**
     * These are the tags passed as the second argument of each writeApiLog call, marking which
     * endpoint a log line belongs to.
     */
    companion object {
        // rcv 전용 apicode — 서버 응답 전체 본문 로깅에 사용.
        const val TAG_RCV = "rcv"

        // updateCheck apicode
        const val TAG_UPDATE_CHECK = "upCheck"
    }

}
