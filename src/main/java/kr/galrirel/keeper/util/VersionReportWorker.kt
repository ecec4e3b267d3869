package kr.galrirel.keeper.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.orhanobut.logger.Logger
import kr.galrirel.keeper.App

class VersionReportWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        // Without both credentials the worker still returns success, so WorkManager never retries
        // it.
        if (App.fetchApiKey().isNotBlank() && App.fetchDeviceID().isNotBlank()) {
            if (App.isNeedVersionReport()) {
                // Cleared before the request, so a failed call is not sent again.
                App.setNeedVersionReport(false)

                App.callApi.rcv(
                    versionNm = App.VERSION_NAME(),
                    type = 8,
                    deviceId = App.fetchDeviceID(),
                    authentication = App.fetchApiKey()
                ) {
                    Logger.e("rcv res " + it)
                }
            }
        }

        return Result.success()
    }
}
