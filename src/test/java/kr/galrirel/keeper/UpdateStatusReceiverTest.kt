/*
 * Feeds PackageInstaller status broadcasts to UpdateStatusReceiver and checks how it reacts.
 * Success starts KeeperRebootService, a pending user action starts the confirmation intent carried
 * in EXTRA_INTENT, and failure is logged with no service started. The success case goes through
 * installApp, so its status arrives by the PendingIntent of a shadow installer session rather than
 * a hand-made broadcast.
 */
package kr.galrirel.keeper

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import kr.galrirel.keeper.receiver.UpdateStatusReceiver
import kr.galrirel.keeper.service.KeeperRebootService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateStatusReceiverTest : KeeperTestBase() {

    /**
     * Broadcasts an explicit intent to the receiver with the given status. The extras lambda adds
     * what that status needs, and the main looper is idled so onReceive has run before the
     * asserts.
     */
    private fun status(status: Int, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, UpdateStatusReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idleMain()
    }

    @Test
    fun successfulInstallStartsRebootService() {
        val apk = File(App.APK_FOLDER.apply { mkdirs() }, "player.apk").apply { writeText("apk") }
        App.util.installApp(apk, "Update")
        // the installer's answer, through the PendingIntent that the session was committed with
        val sessionId = app.packageManager.packageInstaller.allSessions.single().sessionId
        val statusReceiver = Intent(app, UpdateStatusReceiver::class.java)
        // With FLAG_NO_CREATE, getBroadcast only finds an existing PendingIntent and returns null
        // otherwise, so this fails unless installApp made one with the session id as its request
        // code.
        PendingIntent.getBroadcast(app, sessionId, statusReceiver, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idleMain()
        assertEquals(listOf(KeeperRebootService::class.java.name), startedServices())
    }

    @Test
    fun pendingUserActionIsOpenedAndFailureLogged() {
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", startedActivities().single().action)

        status(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        assertTrue(logText().contains("Installation FAILED"))
        assertEquals(emptyList<String>(), startedServices())
    }
}
