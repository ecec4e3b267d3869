/*
 * Handles the player's heartbeat broadcasts. Each heartbeat is tied to a lane. The receiver stores
 * each beat's playback snapshot in that lane's KeeperState entry and judges whether the beat looks
 * stuck or broken. Consecutive suspicious beats build up in suspiciousStreak. With tracking mode
 * on, the second one calls restartPlayerApp and the fourth and later ones start
 * KeeperRebootService. With tracking off, suspicious beats are only logged and reported through
 * callApi.rcv. A normal beat resets the streak, and HeartbeatWatchdog is told about every accepted
 * beat whatever the verdict.
 */
package kr.galrirel.keeper.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kr.galrirel.keeper.App
import kr.galrirel.keeper.monitor.HeartbeatWatchdog
import kr.galrirel.keeper.runtime.KeeperState
import kr.galrirel.keeper.service.KeeperRebootService
import kr.galrirel.keeper.util.MonitoringModeUtil

class HeartbeatReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != "kr.galrirel.player.HEARTBEAT") return

        // A missing, empty or whitespace-only lane drops the beat entirely, so neither KeeperState
        // nor the watchdog sees it.
        val lane = intent.getStringExtra("lane")?.trim().orEmpty()
        if (lane.isEmpty()) return

        // Without a sender timestamp, the receive time is used, and that value drives lastSeenAt,
        // markBlock and the grace check alike.
        val ts = intent.getLongExtra("ts", System.currentTimeMillis())
        val stateStr = intent.getStringExtra("state") ?: "unknown"
        val mediaId = intent.getStringExtra("mediaId") ?: ""
        // -1 marks an unknown position or duration; the frozen-position test below ignores beats
        // where either side is negative.
        val posMs = intent.getLongExtra("positionMs", -1L)
        val durMs = intent.getLongExtra("durationMs", -1L)

        val queueCount = intent.getIntExtra("ex_queueCount", -1)
        val blockKey = intent.getStringExtra("ex_blockKey")
        val inGap = intent.getBooleanExtra("ex_inGap", false)
        // An absent flag counts as playing, which lets buffering or idle beats qualify as
        // suspicious.
        val playWhenReady = intent.getBooleanExtra("ex_playWhenReady", true)
        val isErr = stateStr.equals("error", ignoreCase = true)

        KeeperState.update(lane) { st ->
            val prevStreak = st.suspiciousStreak
            val prevPos = st.lastPos

            st.lastSeenAt = ts
            st.lastBeatTs = ts
            st.lastState = stateStr
            st.lastPos = posMs
            st.lastDur = durMs
            st.lastMediaId = mediaId
            st.lastInGap = inGap
            st.lastPlayWhenReady = playWhenReady
            st.lastQueueCount = queueCount
            st.markBlock(blockKey, ts)

            val inGrace = st.isInGrace(ts)

            val suspiciousByState = when {
                // error는 무조건 이상(유예/갭 무시)
                isErr -> true

                // 갭 중에는 모든 이상 판정 패스
                inGap -> false

                // 유예 중에는 이상 판정 패스
                inGrace -> false

                // Unlike the error check, these comparisons are case-sensitive, so "ENDED" or
                // "Buffering" falls through to the final false branch.
                stateStr == "ended" -> {
                    // ENDED인데 큐가 남아 있으면 이상
                    queueCount > 0
                }

                // 의심 목록: BUFFERING, IDLE
                stateStr == "buffering" || stateStr == "idle" -> {
                    // Example: prevPos 5000 and posMs 5400 give 400, which is under 1000, so the
                    // position counts as frozen; posMs 6500 would not. A backward jump gives a
                    // negative difference and also counts as frozen.
                    val posFrozen = (prevPos >= 0 && posMs >= 0 &&
                            (posMs - prevPos) < 1_000L)

                    // All three must hold: the player wants to play, items remain queued and the
                    // position barely moved.
                    playWhenReady && queueCount > 0 && posFrozen
                        // posFrozen이 아니면 허용됨

                }

                else -> false
            }

            if (suspiciousByState) {
                // The streak grows even when tracking is off.
                st.suspiciousStreak++

                App.util.writeLogToFile(
                    "[Keeper][HB] lane=$lane suspicious state=$stateStr " +
                            "pos=$posMs/$durMs q=$queueCount media=$mediaId " +
                            "block=$blockKey inGap=$inGap pwr=$playWhenReady grace=$inGrace"
                )

                // Monitoring mode check: only take restart actions if TRACKING mode is ON
                val trackingOn = MonitoringModeUtil.isTrackingOn()
                // Because the streak keeps counting while tracking is off, switching tracking on
                // mid-run at streak 5 skips the restart and goes straight to the reboot service.
                if (trackingOn) {
                    when {
                        // Exact equality means the restart fires once per run; streak 3 triggers
                        // nothing.
                        st.suspiciousStreak == 2 -> {
                            App.util.writeLogToFile("[Keeper][$lane] 2 consecutive suspicious heartbeats → restart player app")
                            App.util.restartPlayerApp()
                        }
                        // Nothing resets the streak here, so every further suspicious beat starts
                        // the service again.
                        st.suspiciousStreak >= 4 -> {
                            App.util.writeLogToFile("[Keeper][$lane] 4 consecutive suspicious heartbeats → system exit")
                            val svc = Intent(context, KeeperRebootService::class.java)
                            ContextCompat.startForegroundService(context, svc)
                        }
                    }
                } else {
                    // Monitoring mode is OFF - skip restart/kill actions
                    App.util.writeLogToFile("[Keeper][$lane] Monitoring mode OFF → no action taken (state=$stateStr)")
                    // Report the monitoring-off state via CallApi.rcv
                    App.callApi.rcv(
                        "Monitor",
                        null,
                        null,
                        null,
                        lane,
                        null,
                        null,
                        "monitoring_mode=off,state=$stateStr",
                        2
                    ) {}
                }
            } else {
                // The recovery line is written only when a suspicious run actually ends, not on
                // every normal beat.
                if (prevStreak > 0) {
                    App.util.writeLogToFile("[Keeper][HB] lane=$lane recovered from suspicious state")
                }
                st.suspiciousStreak = 0
            }
        }

        // Watchdog에 heartbeat 수신 알림
        HeartbeatWatchdog.onHeartbeat(lane)
    }
}
