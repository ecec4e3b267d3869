/*
 * Runs VersionReportWorker through WorkManager against the test server. It checks that one report
 * of type 8 carries the version and device id, and that App.isNeedVersionReport is then cleared so
 * a second run sends nothing. With an empty second config value, the worker sends nothing and the
 * flag stays set.
 */
package kr.galrirel.keeper

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kr.galrirel.keeper.util.VersionReportWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VersionReportWorkerTest : KeeperTestBase() {

    private fun runReport() {
        startWorkManager()
        val request = OneTimeWorkRequestBuilder<VersionReportWorker>().build()
        WorkManager.getInstance(app).enqueue(request)
        // Waits for SUCCEEDED, so a run that skips the report must still finish successfully for
        // this helper to return.
        await("the report work") {
            WorkManager.getInstance(app).getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED
        }
    }

    @Test
    fun reportsVersionAsType8Once() {
        runReport()
        val rcv = takeRcv()
        assertEquals(8, rcv["reportType"].asInt)
        assertEquals("1.0", rcv["ver"].asString)
        assertEquals(DEVICE_ID, rcv["deviceID"].asString)
        assertFalse(App.isNeedVersionReport)

        runReport()
        // The request count is still one after two runs, so the cleared flag stopped the second
        // report.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun reportsNothingWithoutCredentials() {
        App.isNeedVersionReport = true
        writeConfig(DEVICE_ID, "")
        runReport()
        assertEquals(0, server.requestCount)
        assertEquals(true, App.isNeedVersionReport)
    }
}
