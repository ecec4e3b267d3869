/*
 * Sends KEEPER_COMMAND broadcasts with a command extra and checks what each command leads to:
 * reports posted to /v1/rcv, started services and activities, App.pref times, and downloads queued
 * with the shadowed DownloadManager. awaitDownload reads the single entry in App.fileDownloadIdMap
 * and compares its second and third items with the flag and hash. It then clears the map, so a
 * second command in the same test can be awaited again.
 */
package kr.galrirel.keeper

import android.app.DownloadManager
import android.content.Intent
import kr.galrirel.keeper.service.KeeperRebootService
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommandReceiverTest : KeeperTestBase() {

    private fun command(name: String, vararg extras: Pair<String, String>) {
        val intent = Intent("KEEPER_COMMAND").putExtra("command", name)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        // Runs the main looper so the receiver has handled the broadcast before the test goes on.
        idleMain()
    }

    /** The download that the command started: its url and flag, and the hash kept for it. */
    private fun awaitDownload(): Triple<String, String, String> {
        await("the download") { App.fileDownloadIdMap.isNotEmpty() }
        // single fails if the command queued more or fewer than one download.
        val (id, entry) = App.fileDownloadIdMap.entries.single()
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)
        App.fileDownloadIdMap.clear()
        return Triple(shadowOf(request).uri.toString(), entry.second, entry.third)
    }

    @Test
    fun rebootIsReportedThenHandedToRebootService() {
        command("Reboot")
        val rcv = takeRcv()
        assertEquals("Reboot", rcv["event"].asString)
        assertEquals("Y", rcv["result"].asString)
        assertEquals(listOf(KeeperRebootService::class.java.name), startedServices())
    }

    @Test
    fun restartClearsTheTimesReportsThenRestartsPlayer() {
        val now = System.currentTimeMillis()
        App.pref.restartTime = now
        // restartTime is also set to now, so the player starting shows that the cooldown does not
        // block this command.
        App.pref.updateTime = now
        App.pref.rebootTime = now
        command("Restart")
        assertEquals("Restart", takeRcv()["event"].asString)
        await("the player start") { playerStarted() }
        assertEquals(0L, App.pref.updateTime)
        assertEquals(0L, App.pref.rebootTime)
    }

    @Test
    fun updateDownloadsTheFileUriOrTheUpdateData() {
        command("Update", "fileUri" to "http://localhost:8089/files/player.apk")
        assertEquals(Triple("http://localhost:8089/files/player.apk", "Update", ""), awaitDownload())
        assertEquals("Update", App.pref.downloadFunction)

        // Resets the duplicate-call window that the first Update started, so the second one is not
        // skipped.
        App.pref.updateTime = 0
        command("Update", "updateData" to """{"url":"http://localhost:8089/files/player2.apk","hash":"ab12"}""")
        assertEquals(Triple("http://localhost:8089/files/player2.apk", "Update", "ab12"), awaitDownload())
        assertEquals("ab12", App.pref.downloadHash)
    }

    @Test
    fun keeperChecksForUpdateThenDownloadsKeeper() {
        server.enqueue(MockResponse().setBody("""{"code":0,"url":"http://localhost:8089/files/keeper.apk","hash":"cd34"}"""))
        command("Keeper")
        // Keeper first asks for an update with its own version, then downloads the url from the
        // answer.
        assertEquals("/v1/update/$DEVICE_ID?apiKey=$API_KEY&ver=keeper.1.0", takeRequest().path)
        assertEquals(Triple("http://localhost:8089/files/keeper.apk", "Keeper", "cd34"), awaitDownload())
        assertTrue(logText().contains("updateCheck: "))
    }

    @Test
    fun keeperReportsAnUpdateCheckAnswerThatIsNotJson() {
        // A 502 with a plain-text body is not valid update JSON, and the command should report
        // KeeperError instead of downloading.
        server.enqueue(MockResponse().setResponseCode(502).setBody("Bad Gateway"))
        command("Keeper")
        takeRequest()
        assertEquals("KeeperError", takeRcv()["event"].asString)
    }
}
