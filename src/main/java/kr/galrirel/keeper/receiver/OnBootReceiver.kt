/*
 * On boot completion, starts KeeperService unless ActivityManager already lists it as running, and
 * stamps App.pref.restartTime before starting it.
 */
package kr.galrirel.keeper.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger

import kr.galrirel.keeper.App
import kr.galrirel.keeper.service.KeeperService

class OnBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This log is written before the action check, so any action delivered here gets logged.
        Logger.t("Kepper1234").i("android.intent.action.BOOT_COMPLETED")
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            startKeeperServiceIfNeeded(context)
        }
    }

    private fun startKeeperServiceIfNeeded(context: Context) {
        val isServiceRun = isServiceRunning(context, KeeperService::class.java)
        Logger.t("Kepper1234").i("isServiceRun = $isServiceRun")

        if (!isServiceRun) {
            // The restart time is recorded only when a start is actually issued.
            App.pref.restartTime = System.currentTimeMillis()
            val serviceIntent = Intent(context, KeeperService::class.java)
            context.startService(serviceIntent)
        }
    }

    /**
     * Matches by fully qualified class name against the running-service list, with Int.MAX_VALUE
     * so the list is not cut short; an empty list yields false.
     */
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
