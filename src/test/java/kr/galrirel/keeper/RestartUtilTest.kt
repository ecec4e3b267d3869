/*
 * Gives RestartUtil.startRestartTimer a 3000 ms delay and advances only main-looper time. After
 * two seconds no alarm is set yet; at three seconds the call exits inside assertExits and leaves
 * an alarm whose saved intent relaunches MainActivity.
 */
package kr.galrirel.keeper

import android.app.AlarmManager
import android.os.Looper
import java.time.Duration
import kr.galrirel.keeper.util.RestartUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RestartUtilTest : KeeperTestBase() {

    @Test
    fun timerSetsRelaunchAlarmThenExits() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        RestartUtil.startRestartTimer(app, 3_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(alarms.nextScheduledAlarm)

        assertExits { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val relaunch = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    }
}
