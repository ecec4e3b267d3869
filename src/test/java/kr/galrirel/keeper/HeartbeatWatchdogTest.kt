/*
 * Drives HeartbeatWatchdog with FakeClock so its per-lane timers fire without real waiting. After
 * one beat with monitoring on, each 5-minute silence reports HeartbeatGap plus an action: Restart
 * with the player started at 5 minutes, Reboot through PowerManager at 10, and Reboot through
 * KeeperRebootService at 15. With monitoring off, gaps are still reported but nothing is restarted
 * or rebooted.
 */
package kr.galrirel.keeper

import android.os.PowerManager
import java.util.concurrent.TimeUnit
import kr.galrirel.keeper.monitor.HeartbeatWatchdog
import kr.galrirel.keeper.service.KeeperRebootService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HeartbeatWatchdogTest : KeeperTestBase() {

    @Before
    fun startClock() = FakeClock.install()

    @After
    fun stopClock() = FakeClock.uninstall()

    private fun events(count: Int): Map<String, Int> =
        List(count) { takeRcv() }.onEach { assertEquals(2, it["reportType"].asInt) }
            .groupingBy { it["event"].asString + "/" + it["lane"].asString }.eachCount()

    @Test
    fun escalatesAfter5And10And15MinutesWithoutBeat() {
        setMonitoring(true)
        HeartbeatWatchdog.onHeartbeat("main")

        FakeClock.advanceMinutes(5)
        assertEquals(mapOf("HeartbeatGap/main" to 1, "Restart/main" to 1), events(2))
        await("the player start") { playerStarted() }

        FakeClock.advanceMinutes(5)
        assertEquals(mapOf("HeartbeatGap/main" to 1, "Reboot/main" to 1), events(2))
        await("the reboot") { shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted == 1 }

        FakeClock.advanceMinutes(5)
        assertEquals(mapOf("HeartbeatGap/main" to 1, "Reboot/main" to 1), events(2))
        await("the reboot service") { KeeperRebootService::class.java.name in startedServices() }
    }

    @Test
    fun beatRearmsAndMonitoringOffOnlyReports() {
        setMonitoring(false)
        HeartbeatWatchdog.onHeartbeat("off")
        FakeClock.advanceMinutes(4)
        // A beat at 4 minutes restarts the count, so 8 minutes after the first beat nothing has
        // been sent. The first gap comes one minute later.
        HeartbeatWatchdog.onHeartbeat("off")
        FakeClock.advanceMinutes(4)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        FakeClock.advanceMinutes(1)
        assertEquals(mapOf("HeartbeatGap/off" to 1, "Monitor/off" to 1), events(2))
        FakeClock.advanceMinutes(10)
        assertEquals(mapOf("HeartbeatGap/off" to 2), events(2))
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertFalse(playerStarted())
        assertEquals(0, shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted)
    }
}
