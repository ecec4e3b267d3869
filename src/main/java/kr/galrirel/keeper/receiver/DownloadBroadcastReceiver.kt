/*
 * Handles the system's download-complete broadcast by looking up the finished download's stored
 * filename, flag and expected hash in App.fileDownloadIdMap, then querying DownloadManager on an
 * IO coroutine. Failed downloads, and successful ones whose filename can't be resolved, are logged
 * and reported through App.callApi.rcv. Otherwise the file in App.APK_FOLDER is hash-checked when
 * an expected hash exists and passed to App.util.installApp on the main thread. goAsync keeps the
 * broadcast alive until the coroutine calls finish.
 */
package kr.galrirel.keeper.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.orhanobut.logger.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.galrirel.keeper.App

class DownloadBroadcastReceiver : BroadcastReceiver() {
    private var result = false
    private lateinit var mContext: Context
    /**
     * Depends on mContext, which onReceive assigns before any access; reading it earlier would
     * throw for the uninitialized lateinit.
     */
    private val downloadManager by lazy { mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    private val downloadUrl by lazy { App.pref.downloadUrl }
    private val downloadHash by lazy { App.pref.downloadHash }

    private var message = ""

    override fun onReceive(context: Context, intent: Intent) {
        mContext = context
        // Other actions return before goAsync, so no pending result is left open.
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        // A missing extra yields -1, which finds no map entry, so flag falls back to "Update" and
        // the filename and hash start empty.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The flag prefixes every log and error code, e.g. "Update" reports as "UpdateError".
        val flag = App.fileDownloadIdMap[id]?.second ?: "Update"
        val hashFromMap = App.fileDownloadIdMap[id]?.third

        // Lets the IO work outlive onReceive's return; the broadcast stays pending until finish is
        // called.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            var filename = App.fileDownloadIdMap[id]?.first ?: ""
            downloadManager.query(
                DownloadManager.Query().setFilterById(id)
            ).use { q ->
                if (q == null || !q.moveToFirst()) return@use

                val status = q.getInt(q.getColumnIndex(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    val reasonIdx = q.getColumnIndex(DownloadManager.COLUMN_REASON)
                    // A missing reason column gives -1, which the when maps to ERROR_UNKNOWN.
                    val reasonCode = if (reasonIdx >= 0) q.getInt(reasonIdx) else -1

                    // COLUMN_REASON holds either an error code or a paused code depending on
                    // status, so both kinds are mapped here.
                    val reasonText = when (reasonCode) {
                        DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                        DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "PAUSED_QUEUED_FOR_WIFI"
                        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "PAUSED_WAITING_FOR_NETWORK"
                        DownloadManager.PAUSED_WAITING_TO_RETRY -> "PAUSED_WAITING_TO_RETRY"
                        DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                        else -> "ERROR_UNKNOWN"
                    }

                    // 전송과정의 에러는 서버로 전송
                    App.callApi.rcv(flag + "Error", "N", "A", null, null, null, null, "E01_DownloadErr", 2) {}

                    // Logs the whole map entry for the id alongside the readable reason.
                    App.util.writeLogToFile(flag, "Error ${App.fileDownloadIdMap[id]} $reasonText")
                    return@use
                }

                // 성공: 파일명 확보
                if (filename.isBlank()) {
                    val uriIdx = q.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    if (uriIdx >= 0) {
                        val localUri = q.getString(uriIdx)
                        if (!localUri.isNullOrBlank()) {
                            filename = Uri.parse(localUri).path?.substringAfterLast('/').orEmpty()
                        }
                    }
                    if (filename.isBlank()) {
                        // Second fallback, used only when the URI gave nothing.
                        val fnIdx = q.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                        if (fnIdx >= 0) filename = q.getString(fnIdx)?.substringAfterLast('/').orEmpty()
                    }
                }
                App.util.writeLogToFile(flag, "download success : $filename")
                if (filename.isBlank()) {
                    App.util.writeLogToFile(flag, "download success but filename missing (id=$id)")
                    App.callApi.rcv(flag + "Error", "N", "A", null, null, null, null, "E01_DownloadErr", 2) {}
                    return@use
                }

                // Only the bare name is kept, so the file is expected inside App.APK_FOLDER.
                val installFile = File(App.APK_FOLDER, filename)
                try {
                    // 맵에 해시가 없으면 환경설정에 저장된 해시 사용
                    val expectHash = if (hashFromMap.isNullOrBlank()) {
                        // A blank preference counts as no expected hash.
                        if (App.pref.downloadHash.isNotBlank()) App.pref.downloadHash else null
                    } else {
                        hashFromMap
                    }
                    // With no expected hash the check is skipped and the file counts as valid.
                    val valid = if (expectHash.isNullOrBlank()) true else App.util.verifyFileHash(installFile, expectHash)

                    // Install and hash-failure reporting run on the main thread after the IO-side
                    // verification.
                    withContext(Dispatchers.Main) {
                        if (valid) {
                            if (!expectHash.isNullOrBlank()) {
                                App.util.writeLogToFile(flag, "hash check success : $filename")
                            }
                            App.util.installApp(installFile, flag)
                        } else {
                            App.util.writeLogToFile(flag, "hash check failed : $filename")

                            // 다운로드 파일 손상시 서버로 전송
                            App.callApi.rcv(flag + "Error", "N", "A", null, null, null, null, "E02_HashCheckErr", 2) {}
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions from verification or install are only logged here, not reported
                    // to the server.
                    App.util.writeLogToFile(flag, "install failed : ${e.message}")
                    Logger.i("${e.message}")
                } finally {
                    // Runs only on paths that reach the try, so earlier error returns leave the
                    // entry in the map.
                    App.fileDownloadIdMap.remove(id)
                }
            }
            // Releases the broadcast once the query and any install step have finished.
            pendingResult.finish()
        }
    }
}
