/*
 * Restarts the app's own process after a delay. A countdown timer calls restartKeeper, which sets
 * an alarm to open the launch activity one second later and then ends the process. The timer, the
 * pending intent and the alarm manager are held in this singleton, so a new timer replaces the old
 * one and a new restart cancels the earlier alarm.
 */
package kr.galrirel.keeper.util

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.os.SystemClock

object RestartUtil {
    private var pendingIntent: PendingIntent? = null
    private var alarmManager: AlarmManager? = null
    private var countDownTimer: CountDownTimer? = null

    private const val PENDING_INTENT_ID = 123456

    fun startRestartTimer(context: Context, restartTime: Long) {
        // Cancelling first keeps one countdown alive, so calls with 60000 and then 5000 leave only
        // the 5-second timer.
        cancelRestartTimer()
        countDownTimer =
            object : CountDownTimer(restartTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    restartKeeper(context)
                }
            }
        countDownTimer?.start()
    }

    fun cancelRestartTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun restartKeeper(context: Context) {
        val packageManager: PackageManager = context.packageManager
        val intent: Intent? =
            packageManager.getLaunchIntentForPackage(context.packageName)

        // Without a launch intent nothing is scheduled and the process keeps running.
        if (intent != null) {
            cancelPreviousRestart(context)

            pendingIntent =
                PendingIntent.getActivity(
                    context,
                    PENDING_INTENT_ID,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pendingIntent?.let {
                // ELAPSED_REALTIME counts from boot and does not wake the device, so changes to
                // the wall clock do not move the restart.
                alarmManager?.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    it
                )
            }

            if (context is Activity)
                context.finish()

            // Exit comes after the alarm is set, so the system opens the activity about a second
            // after this process dies.
            Runtime.getRuntime().exit(0)
        }
    }

    private fun cancelPreviousRestart(context: Context) {
        pendingIntent?.let {
            alarmManager?.cancel(it)
            it.cancel()
        }
        pendingIntent = null
    }
}
