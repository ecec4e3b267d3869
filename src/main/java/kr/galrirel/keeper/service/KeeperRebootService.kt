/*
 * Reboots the device after a fixed delay, from a started foreground service that does not allow
 * binding. onStartCommand first posts a minimal notification so the service may run in the
 * foreground, then schedules the reboot on the main thread. If the platform refuses the reboot, it
 * logs the failure and opens the app's own launch screen instead. In both cases the service stops
 * itself once the delayed task has run.
 */
package kr.galrirel.keeper.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.orhanobut.logger.Logger

import kr.galrirel.keeper.App

class KeeperRebootService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so it must call startForeground within a few
        // seconds, before the reboot below, or Android stops the app.
        val channelId = "keeper_reboot"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first start, and later starts reuse it.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(NotificationChannel(channelId, "Keeper Reboot", NotificationManager.IMPORTANCE_MIN))
        }
        startForeground(FOREGROUND_ID, NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Keeper rebooting")
            .build())

        // At 10000 ms the reboot fires about ten seconds after each start command, and every start
        // posts its own delayed task.
        val delayMillis : Long = 10000
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // PowerManager.reboot throws SecurityException when the app lacks the reboot
                // permission, which sends control to the catch block; on success the log lines
                // after it may never run.
                pm.reboot(null)
                Logger.i("KeeperRebootService", "Reboot triggered successfully.")
                App.util.writeLogToFile("rebootDevice","Reboot triggered successfully.")
            } catch (e: SecurityException) {
                Logger.e("KeeperRebootService", "Reboot failed: ${e.message}")
                App.util.writeLogToFile("rebootDevice","Reboot failed: ${e.message}")
                // 실패 시 사용자에게 메인 화면 띄움
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(launchIntent)
            } finally {
                // Runs after either branch, so the service ends whether or not the reboot
                // happened.
                stopSelf()
            }
        }, delayMillis)
        // If the process is killed before the delay elapses, the system does not restart the
        // service, so the pending reboot is dropped.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * Not KeeperService's id, so that this service's stop leaves its notification alone.
         */
        private const val FOREGROUND_ID = 1002
    }
}
