/*
 * Handles broadcasts whose action is KEEPER_COMMAND and acts on the "command" extra: reboot the
 * device, restart the player app, apply an update, or check for a keeper update. Each branch
 * reports its result to the server through App.callApi.rcv, with "Y" for accepted and "N" plus an
 * error code for failure. Every incoming intent is first written to logcat and the log file,
 * whatever its action. Work that outlives the broadcast goes to a foreground service or runs
 * inside API callbacks.
 */
package kr.galrirel.keeper.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import kr.galrirel.keeper.App
import kr.galrirel.keeper.api.response.UpdateCheckResponse
import kr.galrirel.keeper.service.KeeperRebootService

class CommandReceiver : BroadcastReceiver() {

    companion object {
        /**
         * intent.action must equal this exactly. Intents with any other action are logged and then
         * ignored.
         */
        const val ACTION = "KEEPER_COMMAND"

        /**
         * Keys for the string extras that the sender puts in the intent.
         */
        const val COMMAND = "command"
        const val RESPONSE = "response"
        const val VERSION = "version"
        const val FILE_URI = "fileUri"
        const val UPDATE_DATA = "updateData"
        const val UPDATE_KEEPER = "updateKeeper"

        /**
         * Values of the "command" extra. The when block compares them case-sensitively.
         */
        const val REBOOT = "Reboot"
        const val RESTART = "Restart"
        const val UPDATE = "Update"
        const val KEEPER = "Keeper"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // These values are lazy, but the log lines below read command, response, version and
        // fileUri at once. Only updateData waits until the UPDATE branch needs it.
        val command by lazy { intent.getStringExtra(COMMAND) }
        val response by lazy { intent.getStringExtra(RESPONSE) }
        val version by lazy { intent.getStringExtra(VERSION) }
        val fileUri by lazy { intent.getStringExtra(FILE_URI) }
        val updateData by lazy { intent.getStringExtra(UPDATE_DATA) }
        val updateKeeper by lazy { intent.getStringExtra(UPDATE_KEEPER) }

        Log.e(
            "commandReceiver",
            "$action $command | $response $version $fileUri | ${App.VERSION_NAME()}"
        )
        App.util.writeLogToFile(
            "commandReceiver: action=${action}, " +
                    "command=$command, " +
                    "response=$response " +
                    "version=$version " +
                    "fileUri=$fileUri"
        )
        // A null or unknown command matches no branch, so nothing runs beyond the logging above.
        if (action == ACTION) {
            try {
                when (command) {
                    REBOOT -> {
                        try {
                            App.util.writeLogToFile("CommandReceiver", "Reboot accepted (fire-and-forget)")

                            // Report the receipt before the reboot
                            App.callApi.rcv(REBOOT, "Y", null, null, null, null, null, null, 1) {
                                Log.e("rebootDevice", it)
                            }

                            // Hand off the actual reboot to a foreground service
                            val serviceIntent = Intent(context, KeeperRebootService::class.java)
                            // On Android 8 and later, a service started this way must call
                            // startForeground soon, or the system stops it.
                            ContextCompat.startForegroundService(context, serviceIntent)

                        } catch (e: Exception) {
                            // The "Y" report has already been sent by this point, so a failure
                            // while starting the service makes the server receive both "Y" and
                            // "N". A null exception message becomes "E00_unknown".
                            App.callApi.rcv(
                                REBOOT,
                                "N",
                                null,
                                null,
                                null,
                                null,
                                null,
                                "E00_${e.message ?: "unknown"}",
                                1
                            ) {
                                Log.e("rebootDevice", it)
                            }
                            App.util.writeLogToFile("rebootDevice from Player e: ${e.message}")
                            Log.e("rebootDevice e:", e.message ?: "unknown")
                        }
                    }

                    RESTART -> {

                        try {
                            Log.e(
                                "restartApp",
                                "RESTART"
                            )
                            // Sets the three stored timestamps to 0 before the restart is
                            // requested.
                            App.pref.updateTime = 0L
                            App.pref.rebootTime = 0L
                            App.pref.restartTime = 0L
                            // restartPlayerApp is called only inside this callback, so the app
                            // restarts only after rcv invokes it. If the callback never runs, no
                            // restart happens.
                            App.callApi.rcv(RESTART, "Y", null, null, null, null, null, null, 1) {
                                Log.e("restartApp", it)
                                App.util.restartPlayerApp()
                            }
                        } catch (e: Exception) {
                            // Unlike the REBOOT branch, a null message is not replaced here, so
                            // the code becomes "E00_null".
                            App.callApi.rcv(
                                RESTART,
                                "N",
                                null,
                                null,
                                null,
                                null,
                                null,
                                "E00_" + e.message,
                                1
                            ) {
                                Log.e("restartApp", it)
                            }
                            App.util.writeLogToFile("reStartApp from Player e: ${e.message}")
                            Log.e("restartApp e:", e.message.toString())

                        }
                    }

                    UPDATE -> {
                        App.util.writeLogToFile(
                            "update",
                            "received update command: $updateData $fileUri"
                        )
                        try {
                            // When updateData is missing or blank, the update is driven by
                            // fileUri, which may itself be null. Otherwise updateData is parsed as
                            // UpdateCheckResponse JSON and passed on with the UPDATE command name.
                            if (updateData.isNullOrBlank()) {
                                App.util.update(false, fileUri)
                            } else {
                                App.util.update(false, Gson().fromJson(
                                    updateData,
                                    UpdateCheckResponse::class.java
                                ), UPDATE)
                            }
                        } catch (e: Exception) {
                            // Malformed updateData makes Gson throw, and the exception lands here.
                            // The server gets only the fixed code E06_BroadCastReceiveError; the
                            // exception message goes to the local log inside the callback.
                            App.callApi.rcv(
                                "UpdateError",
                                "N",
                                "A",
                                null,
                                null,
                                null,
                                null,
                                "E06_BroadCastReceiveError",
                                2
                            ) {
                                App.util.writeLogToFile(
                                    "UpdateError e: ${e.message}"
                                )
                                Log.e(command.toString(), it)
                            }
                        }
                    }

                    KEEPER -> {
                        App.util.writeLogToFile(
                            "keeper",
                            "received update command"
                        )
                        try {
                            // The server receives the version with a "keeper." prefix. For
                            // example, if VERSION_NAME() returns "1.2", the value sent is
                            // "keeper.1.2".
                            App.callApi.updateCheck(
                                App.fetchDeviceID(),
                                App.fetchApiKey(),
                                "keeper.${App.VERSION_NAME()}",
                            ) {
                                App.util.writeLogToFile(
                                    "keeper",
                                    "updateCheck: $it"
                                )
                                Log.e("keeper", it)
                                // The answer may be an error message, not JSON. This callback
                                // runs after the surrounding try has ended, so it reports the
                                // failure itself.
                                try {
                                    val updateData =
                                        Gson().fromJson(it, UpdateCheckResponse::class.java)
                                    // Runs only when the callback text parsed as an
                                    // UpdateCheckResponse.
                                    App.util.updateKeeperApp(updateData)
                                } catch (e: Exception) {
                                    // This report reuses the outer branch's error code, so the
                                    // server cannot tell a parse failure from a failure to start
                                    // the check.
                                    App.callApi.rcv("KeeperError", "N", "A", null, null, null, null, "E06_BroadCastReceiveError", 2) {
                                        App.util.writeLogToFile("KeeperError e: ${e.message}")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Catches only exceptions thrown while the check is being started,
                            // such as from fetchDeviceID or fetchApiKey. Failures inside the
                            // callback are handled there.
                            App.callApi.rcv(
                                "KeeperError",
                                "N",
                                "A",
                                null,
                                null,
                                null,
                                null,
                                "E06_BroadCastReceiveError",
                                2
                            ) {
                                App.util.writeLogToFile(
                                    "KeeperError e: ${e.message}"
                                )
                                Log.e(command.toString(), it)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Last fallback for exceptions that escape the inner handlers, including ones
                // thrown by an rcv call inside a catch block. It only logs and sends nothing to
                // the server.
                App.util.writeLogToFile("CommandReceiver from Player e: ${e.message}")
                Log.e("CommandReceiver e:", e.message.toString())
            }
        }
    }
}
