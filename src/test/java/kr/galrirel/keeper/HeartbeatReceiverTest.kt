/*
 * Sends the player's HEARTBEAT broadcasts for named lanes and checks how the keeper scores them
 * through KeeperState's per-lane suspiciousStreak. With monitoring on, repeated suspicious beats
 * first restart the player and later start the reboot service. With monitoring off, the same beats
 * are reported as a Monitor event instead. Each case uses its own lane names, so one lane's streak
 * cannot affect another.
 */
package kr.galrirel.keeper

import android.content.Intent
import kr.galrirel.keeper.runtime.KeeperState
import kr.galrirel.keeper.service.KeeperRebootService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HeartbeatReceiverTest : KeeperTestBase() {

    private fun beat(
        lane: String, state: String, position: Long = -1, queue: Int = -1,
        inGap: Boolean = false, blockKey: String? = null, playWhenReady: Boolean = true
    ) {
        app.sendBroadcast(Intent("kr.galrirel.player.HEARTBEAT")
            .putExtra("lane", lane).putExtra("state", state).putExtra("positionMs", position)
            .putExtra("ex_queueCount", queue).putExtra("ex_inGap", inGap)
            .putExtra("ex_blockKey", blockKey).putExtra("ex_playWhenReady", playWhenReady))
        // The beat is handled on the main looper before beat returns, so streaks can be read right
        // after.
        idleMain()
    }

    private fun streak(lane: String) = KeeperState.snapshot().getValue(lane).suspiciousStreak

    @Test
    fun suspiciousBeatsRestartPlayerAtTwoAndRebootAtFour() {
        setMonitoring(true)
        beat("main", "error")
        // playerStarted and startedServices drain Robolectric's started queues, so each assertion
        // sees only what happened since the previous one. Beat one does nothing, beat two starts
        // the player, beat three adds nothing, and beat four starts KeeperRebootService.
        assertFalse(playerStarted())
        beat("main", "error")
        assertTrue(playerStarted())
        beat("main", "error")
        assertEquals(emptyList<String>(), startedServices())
        beat("main", "error")
        assertEquals(listOf(KeeperRebootService::class.java.name), startedServices())
        assertTrue(logText().contains("[main] heartbeat"))
    }

    @Test
    fun monitoringOffReportsTheLaneInstead() {
        setMonitoring(false)
        beat("off", "error")
        beat("off", "error")
        // Two error beats with monitoring off yield a Monitor report whose desc records the mode
        // and state, and the player is not started.
        val rcv = takeRcv()
        assertEquals("Monitor", rcv["event"].asString)
        assertEquals("off", rcv["lane"].asString)
        assertFalse(rcv.has("trigger"))
        assertEquals("monitoring_mode=off,state=error", rcv["desc"].asString)
        assertEquals(2, rcv["reportType"].asInt)
        assertFalse(playerStarted())
    }

    @Test
    fun suspiciousStateRules() {
        beat("error-in-gap", "error", inGap = true)
        // An error counts even during a gap.
        assertEquals(1, streak("error-in-gap"))

        beat("gap", "buffering", position = 0, queue = 2, inGap = true)
        beat("gap", "buffering", position = 0, queue = 2, inGap = true)
        // In a gap, buffering at position 0 with a queue is not counted, even twice.
        assertEquals(0, streak("gap"))

        beat("grace", "buffering", position = 0, queue = 2, blockKey = "item-1")
        beat("grace", "buffering", position = 0, queue = 2, blockKey = "item-1")
        // With a blockKey, the same frozen buffering is not counted either.
        assertEquals(0, streak("grace"))

        beat("ended-with-queue", "ended", queue = 1)
        beat("ended-empty", "ended", queue = 0)
        // ended counts only while the queue still holds items.
        assertEquals(1, streak("ended-with-queue"))
        assertEquals(0, streak("ended-empty"))

        // buffering or idle: suspicious only while it should play, has a queue and the position is frozen
        fun twoBeats(lane: String, state: String, next: Long, playWhenReady: Boolean = true) {
            beat(lane, state, position = 5_000, queue = 1, playWhenReady = playWhenReady)
            beat(lane, state, position = next, queue = 1, playWhenReady = playWhenReady)
        }
        twoBeats("buffering", "buffering", 5_500)
        twoBeats("idle", "idle", 5_000)
        twoBeats("moving", "buffering", 7_000)
        twoBeats("paused", "idle", 5_000, playWhenReady = false)
        // Starting at 5000 ms, a 500 ms advance still counts, as does idle staying at 5000. A 2000
        // ms advance does not count, and playWhenReady false never counts.
        assertEquals(listOf(1, 1, 0, 0), listOf("buffering", "idle", "moving", "paused").map { streak(it) })

        beat("recovers", "error")
        beat("recovers", "playing")
        // One playing beat resets the streak to 0.
        assertEquals(0, streak("recovers"))
    }
}
