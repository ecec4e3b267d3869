/*
 * Launches MainActivity in Robolectric from the launcher intent and checks its effects through
 * shadows. It covers the version label and monitoring switch, the KeeperService start and restart
 * time recorded on launch, each button's action, the pending-reboot path, and the more menu's
 * restart and quit items. Reboots are counted on the shadow PowerManager, and relaunches are read
 * from the saved intent of the next scheduled alarm's PendingIntent.
 */
package kr.galrirel.keeper

import android.app.AlarmManager
import android.content.Intent
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import kr.galrirel.keeper.service.KeeperService
import kr.galrirel.keeper.util.MonitoringModeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class MainActivityTest : KeeperTestBase() {

    /**
     * A getter property, so each read asks the shadow again; this lets await poll it until a
     * delayed reboot shows up.
     */
    private val rebootCount get() = shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted

    private fun launch(): MainActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so its views exist and its
        // launch-time work has run before any test touches them.
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun showsVersionAndSwitchAndStartsKeeperService() {
        val before = System.currentTimeMillis()
        val activity = launch()
        assertEquals("1.0", activity.requireViewById<TextView>(R.id.tvVersion).text.toString())
        assertNotNull(activity.findViewById<SwitchMaterial>(R.id.swMonitoring))
        assertEquals(listOf(KeeperService::class.java.name), startedServices())
        assertTrue(App.pref.restartTime >= before)
    }

    @Test
    fun buttonsStartPlayerGoHomeRebootAndSwitchMonitoring() {
        val activity = launch()
        // Called once before the clicks with its result dropped. The minimize check below expects
        // exactly one started activity, the home-category intent.
        startedActivities()
        activity.requireViewById<View>(R.id.ivRocket).performClick()
        assertTrue(playerStarted())
        activity.requireViewById<View>(R.id.ivMinimize).performClick()
        assertTrue(startedActivities().single().hasCategory(Intent.CATEGORY_HOME))
        activity.requireViewById<View>(R.id.btnReboot).performClick()
        assertEquals(1, rebootCount)

        // Each click toggles the switch. The first turns tracking on and makes the more button's
        // tooltip end in ON, and the second turns tracking off again.
        activity.requireViewById<SwitchMaterial>(R.id.swMonitoring).performClick()
        assertTrue(MonitoringModeUtil.isTrackingOn())
        assertTrue(activity.requireViewById<View>(R.id.ivMore).tooltipText.toString().endsWith("ON"))
        activity.requireViewById<SwitchMaterial>(R.id.swMonitoring).performClick()
        assertFalse(MonitoringModeUtil.isTrackingOn())
    }

    @Test
    fun pendingRebootIsClearedReportedThenDone() {
        App.pref.isNeededReboot = true
        launch()
        // The flag is already cleared once launch returns, and a report with event Keeper and the
        // app version has been sent. The reboot itself is awaited, because it happens only some
        // time after launch.
        assertFalse(App.pref.isNeededReboot)
        val rcv = takeRcv()
        assertEquals("Keeper", rcv["event"].asString)
        assertEquals("1.0", rcv["ver"].asString)
        await("the reboot") { rebootCount == 1 }
    }

    @Test
    fun moreMenuRestartsOrQuitsTheKeeper() {
        val activity = launch()
        startedServices()
        activity.requireViewById<View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with a menu item, as a tap on that item
        // would call it.
        val click = shadowOf(popup).onMenuItemClickListener

        // Restart runs inside assertExits and must leave an alarm whose PendingIntent relaunches
        // MainActivity after the exit.
        assertExits { click.onMenuItemClick(popup.menu.findItem(R.id.itemRestart)) }
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        val relaunch = shadowOf(shadowOf(alarmManager).nextScheduledAlarm!!.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)

        // Quit also runs inside assertExits, and it must stop KeeperService.
        assertExits { click.onMenuItemClick(popup.menu.findItem(R.id.itemQuit)) }
        assertEquals(KeeperService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
