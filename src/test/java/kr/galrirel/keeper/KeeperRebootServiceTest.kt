/*
 * Builds KeeperRebootService with Robolectric and steps the main looper's clock. It checks that
 * the service goes foreground and reboots only once ten seconds have passed. The RebootDenied
 * shadow makes PowerManager.reboot throw SecurityException, and the service is then expected to
 * open MainActivity instead.
 */
package kr.galrirel.keeper

import android.os.Looper
import android.os.PowerManager
import java.time.Duration
import kr.galrirel.keeper.service.KeeperRebootService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class KeeperRebootServiceTest : KeeperTestBase() {

    private fun startAndWait(seconds: Long): KeeperRebootService {
        // startCommand(0, 1) delivers one start with start id 1. idleFor then runs the main-looper
        // tasks due within the given seconds.
        val service = Robolectric.buildService(KeeperRebootService::class.java).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return service
    }

    private val rebootCount get() = shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted

    @Test
    fun runsInForegroundAndRebootsAfterTenSeconds() {
        // started by startForegroundService, it has to be in the foreground before the reboot
        assertNotNull(shadowOf(startAndWait(9)).lastForegroundNotification)
        assertEquals(0, rebootCount)
        // One more second reaches the ten-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, rebootCount)
    }

    @Test
    @Config(shadows = [RebootDenied::class])
    fun deniedRebootOpensMainScreen() {
        startAndWait(10)
        assertEquals(MainActivity::class.java.name, startedActivities().single().component!!.className)
    }

    /** A device that refuses the keeper the reboot permission. */
    @Implements(PowerManager::class)
    class RebootDenied {
        @Implementation
        fun reboot(reason: String?): Unit = throw SecurityException("REBOOT not granted")
    }
}
