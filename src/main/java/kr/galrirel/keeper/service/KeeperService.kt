/*
 * Long-running foreground service that keeps the app's heartbeat watchdog alive. onCreate writes a
 * start banner to the log file, schedules a delayed version report, arms the watchdog for each
 * lane returned by getLaneList, and records the current monitoring mode. onStartCommand then
 * promotes the service to the foreground and asks to be restarted if killed. No polling loop runs
 * here, and onDestroy shuts the watchdog down.
 */
package kr.galrirel.keeper.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import kr.galrirel.keeper.App
import kr.galrirel.keeper.monitor.HeartbeatWatchdog
import kr.galrirel.keeper.util.MonitoringModeUtil
import kr.galrirel.keeper.util.VersionReportWorker

class KeeperService : Service() {

    private val svcScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopStarted = false

    override fun onCreate() {
        super.onCreate()

        // The blank entries around the start line set each launch apart in the shared log file.
        App.util.writeLogToFile("App", " ")
        App.util.writeLogToFile("App", " ")
        App.util.writeLogToFile("App", " ")
        App.util.writeLogToFile("App", "Start  ----------  " + App.VERSION_NAME())
        App.util.writeLogToFile("App", " ")
        App.util.writeLogToFile("App", " ")
        App.util.writeLogToFile("App", " ")

        /**
         * 5분 뒤 키퍼 버전 정보 보고 작업 예약
         */
        val request = OneTimeWorkRequestBuilder<VersionReportWorker>()
            .setInitialDelay(5, TimeUnit.MINUTES)
            .build()

        // onCreate runs each time the service is created, including after a sticky restart, so
        // each creation enqueues another one-time report.
        WorkManager.getInstance(App.context()).enqueue(request)

        /**
         * 워치독에 lane 등록
         */
        try {
            val lanes = App.util.getLaneList()
            for (l in lanes) {
                HeartbeatWatchdog.armLaneIfMissing(l)
            }
            App.util.writeLogToFile("Keeper", "Armed lanes for watchdog: $lanes")
        } catch (t: Throwable) {
            // Any error from listing or arming lanes is only logged, so the mode entry below still
            // gets written. Lanes after a failing one stay unarmed.
            Log.e(TAG, "armLaneIfMissing error", t)
        }
        /**
         * 모니터링 모드 기록
         */
        val modeStr = if (MonitoringModeUtil.isTrackingOn()) "ON" else "OFF"
        App.util.writeLogToFile("Keeper", "Monitoring mode: $modeStr")
    }

    /**
     * NotificationChannel, used in startAsForeground, needs API 26, hence the annotation on its
     * caller.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        // With START_STICKY returned below, the system recreates a killed service and calls this
        // again, possibly with a null intent, which this method never reads.
        startAsForeground()

        // 무한 폴링 시작 로직 없음 (브로드캐스트 수신 방식)
        return START_STICKY
    }

    private fun startAsForeground() {
        val channelId = "keeper_service"
        val channelName = "Keeper Service"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(channelId) == null) {
            val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN)
            chan.setShowBadge(false)
            nm.createNotificationChannel(chan)
        }

        val noti: Notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setContentTitle("Keeper running")
            .setContentText("Monitoring via broadcast watchdog")
            .build()

        // Id 1001 differs from the reboot service's 1002, so the two notifications do not replace
        // each other.
        startForeground(FOREGROUND_ID, noti)
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.i(TAG, "onBind")
        return null
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        loopStarted = false
        // 워치독 타이머 정리
        HeartbeatWatchdog.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val FOREGROUND_ID = 1001
        private const val TAG = "KeeperService"
    }
}
