/*
 * Sends the boot-completed broadcast and checks that exactly KeeperService is started and that a
 * restart time no earlier than the broadcast is stored.
 */
package kr.galrirel.keeper

import android.content.Intent
import kr.galrirel.keeper.service.KeeperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnBootReceiverTest : KeeperTestBase() {

    @Test
    fun bootStartsKeeperService() {
        val before = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertEquals(listOf(KeeperService::class.java.name), startedServices())
        assertTrue(App.pref.restartTime >= before)
    }
}
