/*
 * Receives PackageInstaller session status callbacks and logs each one with its session id,
 * status, message and extra keys. A request for user action launches the confirmation activity the
 * installer supplied. Success starts KeeperRebootService in the foreground. Any other status is
 * logged as a failure.
 */
package kr.galrirel.keeper.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import androidx.core.content.ContextCompat

import kr.galrirel.keeper.App
import kr.galrirel.keeper.service.KeeperRebootService

class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.e(
            "UpdateStatusReceiver",
            "CLASS=${this::class.java.name} action=${intent.action}"
        )

        App.util.writeLogToFile(
            "update",
            "RECEIVER=${this::class.java.name}"
        )

        // Int.MIN_VALUE matches no named status, so a broadcast without a status ends up in the
        // failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)


        val userIntent: Intent? =
            intent.getParcelableExtra(Intent.EXTRA_INTENT)

        val action = intent.action
        val extras = intent.extras
        App.util.writeLogToFile(
            "update",
            "action=$action sid=$sessionId status=$status msg=$message keys=${extras?.keySet()}"
        )

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // A receiver context is not an activity, so NEW_TASK is required to start the
                // confirmation screen from here.
                userIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (userIntent != null) {
                    context.startActivity(userIntent)
                    App.util.writeLogToFile(
                        "update",
                        "Launched user confirmation activity"
                    )
                } else {
                    App.util.writeLogToFile(
                        "update",
                        "PENDING_USER_ACTION but no Intent provided"
                    )
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                App.util.writeLogToFile(
                    "update",
                    "Installation SUCCESS (sid=$sessionId)"
                )
                Log.i("UpdateStatusReceiver", "Installation SUCCESS")

                // This local intent shadows the broadcast parameter inside this branch.
                val intent = Intent(context, KeeperRebootService::class.java)
                ContextCompat.startForegroundService(context, intent)
            }

            else -> {
                // This branch covers every failure code and also the missing-status default, which
                // is logged with code Int.MIN_VALUE.
                App.util.writeLogToFile(
                    "update",
                    "Installation FAILED (sid=$sessionId, code=$status, msg=$message)"
                )
                Log.e(
                    "UpdateStatusReceiver",
                    "Install FAILED code=$status msg=$message"
                )
            }
        }
    }
}
