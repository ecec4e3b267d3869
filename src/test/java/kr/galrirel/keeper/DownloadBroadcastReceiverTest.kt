/*
 * Runs a player update from download to install. It starts a forced update, writes the apk bytes
 * where the shadowed DownloadManager request points, sets the request status and sends
 * ACTION_DOWNLOAD_COMPLETE. A successful download with a matching SHA-256 leads to a
 * PackageInstaller session and no report. A failed download or a wrong hash leads to an
 * UpdateError report and no session.
 */
package kr.galrirel.keeper

import android.app.DownloadManager
import android.content.Intent
import java.io.File
import java.security.MessageDigest
import kr.galrirel.keeper.api.response.UpdateCheckResponse
import kr.galrirel.keeper.util.DownloadManagerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadBroadcastReceiverTest : KeeperTestBase() {

    private val apk = "player-apk".toByteArray()
    /**
     * The expected hash is uppercase hex, so a match also needs the comparison to ignore case.
     */
    private val apkHash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    private val sessions get() = app.packageManager.packageInstaller.allSessions

    /** Starts the player's update as the app does, then finishes the download as Android would. */
    private fun download(hash: String, status: Int) {
        // isForce bypasses the duplicate-call window, so each download starts whatever updateTime
        // holds.
        App.util.update(true, UpdateCheckResponse(url = "http://localhost:8089/files/player.apk", hash = hash),
            DownloadManagerController.PLAYER)
        await("the download") { App.fileDownloadIdMap.isNotEmpty() }
        val id = App.fileDownloadIdMap.keys.single()
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(apk)
        request.status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    private fun assertErrorReported(code: String) {
        await("the report") { server.requestCount > 0 }
        val rcv = takeRcv()
        assertEquals("UpdateError", rcv["event"].asString)
        assertEquals("N", rcv["result"].asString)
        assertEquals(code, rcv["desc"].asString)
        assertEquals(0, sessions.size)
    }

    @Test
    fun checkedDownloadIsInstalled() {
        download(apkHash, DownloadManager.STATUS_SUCCESSFUL)
        await("the install") { sessions.isNotEmpty() }
        assertTrue(logText().contains("hash check success : player.apk"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedDownloadIsReported() {
        download(apkHash, DownloadManager.STATUS_FAILED)
        assertErrorReported("E01_DownloadErr")
    }

    @Test
    fun wrongHashIsReportedAndNotInstalled() {
        // Prefixing 00 and keeping 64 characters gives a hash of the right length that differs
        // from the real one.
        download("00$apkHash".take(64), DownloadManager.STATUS_SUCCESSFUL)
        assertErrorReported("E02_HashCheckErr")
    }
}
