/*
 * Checks two time guards and two empty cases in App.util. Both restartPlayerApp and update do
 * nothing while the time stored in App.pref is still inside its interval, and act once it is more
 * than that interval old. getLaneList returns an empty list here, and verifyFileHash returns false
 * for an APK that was never written.
 */
package kr.galrirel.keeper

import java.io.File
import kr.galrirel.keeper.api.response.UpdateCheckResponse
import kr.galrirel.keeper.util.DownloadManagerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeeperUtilTest : KeeperTestBase() {

    @Test
    fun restartPlayerWaitsOutTheInterval() {
        val now = System.currentTimeMillis()
        // The last restart is made to look one minute too recent, so restartPlayerApp must not
        // start the player. The next setting puts it one millisecond past the interval, which must
        // start it.
        App.pref.restartTime = now - App.CHECK_TIME_INTERVAL + 60_000
        App.util.restartPlayerApp()
        assertFalse(playerStarted())
        App.pref.restartTime = now - App.CHECK_TIME_INTERVAL - 1
        App.util.restartPlayerApp()
        assertTrue(playerStarted())
    }

    @Test
    fun updateWaitsOutTheDuplicateWindow() {
        val data = UpdateCheckResponse(url = "http://localhost:8089/files/player.apk")
        val now = System.currentTimeMillis()
        App.pref.updateTime = now - App.UPDATE_DUPLICATE_CALL_PREVENTION_TIME + 60_000
        App.util.update(false, data, DownloadManagerController.PLAYER)
        // A rejected call leaves nothing to await, so a fixed sleep plus an idle of the main
        // looper gives any stray download time to appear before the map is checked for emptiness.
        Thread.sleep(200)
        idleMain()
        assertTrue(App.fileDownloadIdMap.isEmpty())

        App.pref.updateTime = now - App.UPDATE_DUPLICATE_CALL_PREVENTION_TIME - 1
        App.util.update(false, data, DownloadManagerController.PLAYER)
        await("the download") { App.fileDownloadIdMap.isNotEmpty() }
    }

    @Test
    fun lanesAndHashesFromMissingFiles() {
        assertEquals(emptyList<String>(), App.util.getLaneList())
        assertFalse(App.util.verifyFileHash(File(App.APK_FOLDER, "none.apk"), ""))
    }
}
