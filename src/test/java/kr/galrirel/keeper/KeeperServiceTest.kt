/*
 * Starts KeeperService on a device whose layout lists main, ticker, main and a blank lane. It
 * checks that the service goes foreground, enqueues the VersionReportWorker job, logs the mode as
 * OFF and arms a watchdog only for the distinct non-blank lanes. After destroy, further clock
 * moves must send nothing.
 */
package kr.galrirel.keeper

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kr.galrirel.keeper.service.KeeperService
import kr.galrirel.keeper.util.VersionReportWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KeeperServiceTest : KeeperTestBase() {

    @After
    fun stopClock() = FakeClock.uninstall()

    @Test
    fun runsInForegroundSchedulesReportArmsLanesAndShutsWatchdog() {
        writeLayout("main", "ticker", "main", "")
        startWorkManager()
        FakeClock.install()
        val service = Robolectric.buildService(KeeperService::class.java).create().startCommand(0, 1)

        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val report = WorkManager.getInstance(app).getWorkInfosByTag(VersionReportWorker::class.java.name).get()
        assertEquals(WorkInfo.State.ENQUEUED, report.single().state)
        assertTrue(logText().contains("Monitoring mode: OFF"))

        FakeClock.advanceMinutes(5)
        // Four reports are taken after 5 minutes, two per lane, and only the HeartbeatGap ones are
        // kept.
        val lanes = List(4) { takeRcv() }.filter { it["event"].asString == "HeartbeatGap" }.map { it["lane"].asString }
        assertEquals(setOf("main", "ticker"), lanes.toSet())

        service.destroy()
        FakeClock.advanceMinutes(11)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
