/*
 * Checks what App sets up at start on the prepared test device: the config read from config.json,
 * exactly one registered receiver for download-complete broadcasts, and the player package taken
 * from that config.
 */
package kr.galrirel.keeper

import android.app.DownloadManager
import kr.galrirel.keeper.data.ConfigData
import kr.galrirel.keeper.receiver.DownloadBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppTest : KeeperTestBase() {

    @Test
    fun startReadsConfigAndRegistersDownloadReceiver() {
        assertEquals(ConfigData(DEVICE_ID, API_KEY, PLAYER), App.config)
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is DownloadBroadcastReceiver }
        assertTrue(receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        assertEquals(PLAYER, App.fetchPlayerPackageName())
    }
}
