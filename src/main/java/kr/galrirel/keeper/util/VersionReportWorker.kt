/*
 * WorkManager job that sends a version report only when an API key and a device ID are both
 * present and the app-wide flag asks for one.
 */
package kr.galrirel.keeper.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.orhanobut.logger.Logger
import kr.galrirel.keeper.App

class VersionReportWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        if (App.fetchApiKey().isNotBlank() && App.fetchDeviceID().isNotBlank()) {
            if (App.isNeedVersionReport) {
                // The flag is cleared before the call, so a failed request is not sent again
                // unless the flag is set again.
                App.isNeedVersionReport = false

                App.callApi.rcv(
                    ver = App.VERSION_NAME(),
                    reportType = 8,
                    deviceID = App.fetchDeviceID(),
                    apikey = App.fetchApiKey()
                ) {
                    Logger.e("rcv res " + it)
                }
            }
        }

        return Result.success()
    }
}
