/*
 * Drives App.callApi against the MockWebServer from KeeperTestBase. It checks the requests sent,
 * the answers passed to callbacks and the api log lines. Callbacks may run on other threads, so
 * answers are caught in an AtomicReference and polled with await.
 */
package kr.galrirel.keeper

import java.util.concurrent.atomic.AtomicReference
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CallApiTest : KeeperTestBase() {

    /**
     * Waits until the callback has set a value. A timeout fails the test instead of returning
     * null.
     */
    private fun awaitAnswer(answer: AtomicReference<String>): String {
        await("the answer") { answer.get() != null }
        return answer.get()
    }

    @Test
    fun rcvPostsTheReportAndLogsIt() {
        val answer = AtomicReference<String>()
        App.callApi.rcv("Restart", "Y", "A", 3, "main", "n", "1.0", "d", 2) { answer.set(it) }
        val rcv = takeRcv()
        // The body is compared as text, so field order matters as well as content. deviceID and
        // apiKey come from the config, not from the call's arguments.
        assertEquals(
            """{"event":"Restart","result":"Y","trigger":"A","ver":"1.0","playlist":3,"lane":"main","name":"n",""" +
                """"desc":"d","reportType":2,"deviceID":"$DEVICE_ID","apiKey":"$API_KEY"}""",
            rcv.toString())
        assertEquals(OK, awaitAnswer(answer))
        assertTrue(logText().contains("Y [rcv] http://localhost:8089/v1/rcv"))
    }

    @Test
    fun rcvHandsOnTheServersRefusal() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("unknown device"))
        val answer = AtomicReference<String>()
        App.callApi.rcv("Reboot", "Y") { answer.set(it) }
        // A refusal reaches the callback as HTTP, the status code and the body.
        assertEquals("HTTP 401 unknown device", awaitAnswer(answer))
    }

    @Test
    fun updateCheckAsksWithDeviceKeyAndVersion() {
        val update = """{"code":0,"url":"","hash":""}"""
        server.enqueue(MockResponse().setBody(update))
        val answer = AtomicReference<String>()
        App.callApi.updateCheck(DEVICE_ID, API_KEY, "keeper.1.0") { answer.set(it) }
        assertEquals("/v1/update/$DEVICE_ID?apiKey=$API_KEY&ver=keeper.1.0", takeRequest().path)
        assertEquals(update, awaitAnswer(answer))
        assertTrue(logText().contains("> [upCheck] http://localhost:8089/v1/update/$DEVICE_ID"))
    }

    @Test
    fun noCallWithoutDeviceIdOrApiKey() {
        for ((deviceID, apiKey) in listOf("" to API_KEY, DEVICE_ID to "")) {
            writeConfig(deviceID, apiKey)
            val answer = AtomicReference<String>()
            App.callApi.rcv("Reboot", "Y") { answer.set(it) }
            // The answer is read without awaiting, so the callback must have run before rcv
            // returned. No request reaches the server in either case.
            assertEquals("deviceID or apiKey is empty", answer.get())
        }
        assertEquals(0, server.requestCount)
        // The api log line has result N and masks the key.
        assertTrue(logText().contains("N [rcv] deviceID= apiKey=***"))
    }
}
