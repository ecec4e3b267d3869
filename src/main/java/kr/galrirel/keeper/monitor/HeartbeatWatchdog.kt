/*
 * Watches heartbeats per lane and escalates when a lane goes silent. Each heartbeat records its
 * time in lastTs and replaces the lane's three pending coroutine jobs in timers with fresh ones.
 * When a job's delay runs out before the next heartbeat, it reports the gap. If tracking mode is
 * on, it then restarts the player app, reboots the device, or starts KeeperRebootService. Both
 * maps are shared between callers and the running jobs.
 */
package kr.galrirel.keeper.monitor

import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.galrirel.keeper.App
import kr.galrirel.keeper.service.KeeperRebootService
import kr.galrirel.keeper.util.MonitoringModeUtil
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

object HeartbeatWatchdog {

    /**
     * SupervisorJob keeps one failing timer job from cancelling the other lanes' jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // lane -> last heartbeat ts (ms)
    private val lastTs = ConcurrentHashMap<String, Long>()

    // lane -> timers(5,10,15)
    private data class Timers(
        val t5: Job?,
        val t10: Job?,
        val t15: Job?
    )
    private val timers = ConcurrentHashMap<String, Timers>()

    /** 레인 하트비트 수신 시 호출: 레인별 타이머 재무장 */
    fun onHeartbeat(lane: String) {
        val now = System.currentTimeMillis()
        lastTs[lane] = now
        App.util.writeLogToFile("HB", "[$lane] heartbeat @ $now")
        // Old jobs are cancelled before new ones are stored, so a stale timer cannot fire after a
        // fresh heartbeat.
        cancelTimers(lane)
        timers[lane] = scheduleTimers(lane)
    }

    /** 아직 무장 안 된 레인만 무장 */
    fun armLaneIfMissing(lane: String) {
        if (!timers.containsKey(lane)) {
            // putIfAbsent keeps an earlier heartbeat time, so a later gap is measured from the
            // real last beat.
            lastTs.putIfAbsent(lane, System.currentTimeMillis())
            timers[lane] = scheduleTimers(lane)
        }
    }

    /** 전체 종료 시 정리 */
    fun shutdown() {
        timers.forEach { (_, t) ->
            t.t5?.cancel(); t.t10?.cancel(); t.t15?.cancel()
        }
        timers.clear()
        // Once the scope is cancelled, jobs launched later by onHeartbeat start cancelled and
        // never fire.
        scope.cancel()
    }

    private fun cancelTimers(lane: String) {
        val t = timers.remove(lane) ?: return
        t.t5?.cancel(); t.t10?.cancel(); t.t15?.cancel()
    }

    /**
     * All three jobs launch together, so each delay counts from the same heartbeat rather than
     * from the previous stage.
     */
    private fun scheduleTimers(lane: String): Timers {
        // 5분
        val j5 = scope.launch {
            delay(App.CHECK_TIME_INTERVAL)
            reportGap(lane, "5m")
            if (MonitoringModeUtil.isTrackingOn()) {
                App.util.writeLogToFile("Tick", "[$lane] 5min gap -> Restart")
                sendRcv("Restart", lane, detail = "gap>=5m")
                App.util.restartPlayerApp()
            } else {
                App.util.writeLogToFile("Tick", "[$lane] Monitoring mode OFF: No action taken (5m)")
                // Only the first stage reports monitoring off; the later stages do nothing when
                // tracking is off.
                reportMonitorOff(lane, "monitoring_mode=off")
            }

        }
        // 10분
        val j10 = scope.launch {
            delay(App.CHECK_2ND_RESTART_TIME_INTERVAL)
            reportGap(lane, "10m")
            if (MonitoringModeUtil.isTrackingOn()) {
                App.util.writeLogToFile("Tick", "[$lane] 10min gap -> Reboot")
                sendRcv("Reboot", lane, detail = "gap>=10m")
                App.util.rebootDevice()
            }
        }
        // 15분
        val j15 = scope.launch {
            delay(App.CHECK_REBOOT_TIME_INTERVAL)
            reportGap(lane, "15m")
            if (MonitoringModeUtil.isTrackingOn()) {
                App.util.writeLogToFile("Tick", "[$lane] 15min gap -> RebootSvc")
                sendRcv("Reboot", lane, detail = "gap>=15m")
                val svc = Intent(App.context(), KeeperRebootService::class.java)
                ContextCompat.startForegroundService(App.context(), svc)
            }
        }
        return Timers(j5, j10, j15)
    }

    private fun reportGap(lane: String, tag: String) {
        val now = System.currentTimeMillis()
        // A lane with no recorded time uses 0, so the reported gap equals the current epoch
        // milliseconds.
        val last = lastTs[lane] ?: 0L
        val gap = now - last
        sendRcv("HeartbeatGap", lane, detail = "gap=${gap}ms")
    }

    /**
     * Fire-and-forget: the empty callback ignores the result of the rcv call.
     */
    private fun sendRcv(action: String, lane: String, detail: String) {
        App.callApi.rcv(
            event = action,
            lane = lane,
            desc = detail,
            reportType = 2
        ) { }
    }
    private fun reportMonitorOff(lane: String, phaseDetail: String) {
        sendRcv("Monitor", lane, detail = phaseDetail)
    }

}
