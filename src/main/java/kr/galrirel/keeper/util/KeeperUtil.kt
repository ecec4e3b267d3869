/*
 * Gathers the keeper's device actions around one Context: day-rotated, timestamped log files,
 * reboot, launching the player app, downloading, hash-checking and installing update packages, and
 * reading lanes from layout.json. Restart and update throttle themselves through times kept in
 * App.pref. An update records its url, hash and flag in App.pref and hands the download to
 * App.downloadManager. installApp writes a file into a PackageInstaller session whose outcome
 * arrives later at UpdateStatusReceiver. appendLine is synchronized on this instance, so log calls
 * through one KeeperUtil append one at a time.
 */
package kr.galrirel.keeper.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PowerManager

import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.galrirel.keeper.App
import kr.galrirel.keeper.api.response.ConfigResponse
import kr.galrirel.keeper.api.response.UpdateCheckResponse
import kr.galrirel.keeper.receiver.UpdateStatusReceiver

class KeeperUtil(private val context: Context) {

    /**
     * 로그 파일: App.LOG_FOLDER 아래 하루에 하나 (keeper_yyyyMMdd.log)
     */
    fun writeLogToFile(msg: String) {
        appendLine(LOG_FILE_PREFIX, msg)
    }

    fun writeLogToFile(tag: String, msg: String) {
        appendLine(LOG_FILE_PREFIX, "[$tag] $msg")
    }

    /**
     * API 로그: result 는 "Y", "N", ">", "#" 또는 " " (api_yyyyMMdd.log)
     */
    fun writeApiLog(result: String, tag: String, msg: String) {
        appendLine(API_LOG_FILE_PREFIX, "$result [$tag] $msg")
    }

    /**
     * The file name is worked out on every call, so the first line of a new day starts a new file,
     * such as api_<yyyyMMdd>.log. Both stamps come from one Date, so the file's day and the line's
     * time agree even at midnight. An Exception is only reported through Logger and does not reach
     * the caller.
     */
    @Synchronized
    private fun appendLine(prefix: String, line: String) {
        try {
            if (!App.LOG_FOLDER.exists()) App.LOG_FOLDER.mkdirs()
            val now = Date()
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
            File(App.LOG_FOLDER, "${prefix}_$day.log").appendText("$time $line\n")
        } catch (e: Exception) {
            Logger.e("writeLog e:${e.message}")
        }
    }

    fun rebootDevice() {
        // The reboot time is stored before the attempt, so it is set even when the reboot is
        // refused.
        App.pref.rebootTime = System.currentTimeMillis()
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // PowerManager.reboot needs the REBOOT permission. Without it, a SecurityException
            // lands in the catch below and is written to the keeper log.
            pm.reboot(null)
        } catch (e: SecurityException) {
            Logger.e("rebootDevice e:${e.message}")
            writeLogToFile("rebootDevice", "Reboot failed: ${e.message}")
        }
    }

    /**
     * 플레이어 앱 (재)시작. 강제가 아니면 마지막 시작 후 CHECK_TIME_INTERVAL 동안은 건너뜀
     */
    fun restartPlayerApp(isForce: Boolean = false) {
        val now = System.currentTimeMillis()
        val elapsed = now - App.pref.restartTime
        // Elapsed time is measured from the last successful start. A stored time of 0 makes
        // elapsed the whole epoch time, so the call goes ahead. A start a few seconds ago within
        // the interval is skipped unless isForce is set.
        if (!isForce && elapsed < App.CHECK_TIME_INTERVAL) {
            writeLogToFile("restartPlayerApp", "skipped: last start $elapsed ms ago")
            return
        }
        val packageName = App.fetchPlayerPackageName()
        // A blank package name skips the PackageManager lookup. Either way, a missing launch
        // intent only logs and returns, leaving restartTime unchanged.
        val launchIntent = if (packageName.isBlank()) null
            else context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            writeLogToFile("restartPlayerApp", "no launch intent for '$packageName'")
            return
        }
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context requires NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
        // restartTime is stamped only after startActivity returns, so a failed lookup does not
        // start the cooldown.
        App.pref.restartTime = now
        writeLogToFile("restartPlayerApp", "started $packageName")
    }

    fun update(isForce: Boolean, fileUri: String?) {
        // A null fileUri becomes an empty url, which the main overload rejects after its throttle
        // check. This path always downloads as the player app.
        update(isForce, UpdateCheckResponse(url = fileUri.orEmpty()), DownloadManagerController.PLAYER)
    }

    /**
     * 설치 파일 다운로드 시작. 강제가 아니면 마지막 업데이트 후 UPDATE_DUPLICATE_CALL_PREVENTION_TIME 동안은 건너뜀
     */
    fun update(isForce: Boolean, data: UpdateCheckResponse, flag: String) {
        val now = System.currentTimeMillis()
        val elapsed = now - App.pref.updateTime
        // The throttle is checked before the url. A blank url within the window is therefore
        // logged as a skipped duplicate.
        if (!isForce && elapsed < App.UPDATE_DUPLICATE_CALL_PREVENTION_TIME) {
            writeLogToFile(flag, "update skipped: last update $elapsed ms ago")
            return
        }
        if (data.url.isBlank()) {
            writeLogToFile(flag, "update skipped: no url")
            return
        }
        // The url, expected hash and flag are kept in App.pref before the download is handed off.
        // updateTime is stamped here, so a download that later fails still counts toward the
        // duplicate-call window.
        App.pref.downloadUrl = data.url
        App.pref.downloadHash = data.hash
        App.pref.downloadFunction = flag
        App.pref.updateTime = now
        writeLogToFile(flag, "update download : ${data.url}")
        // Only the KEEPER flag takes the keeper download. Every other flag downloads as the player
        // app.
        if (flag == DownloadManagerController.KEEPER) {
            App.downloadManager.downloadKeeperInstallFile(data)
        } else {
            App.downloadManager.downloadPlayerAppInstallFile(data)
        }
    }

    fun updateKeeperApp(data: UpdateCheckResponse) {
        // A blank url means no update was offered. It is logged with the server's message and
        // never reaches update's throttle.
        if (data.url.isBlank()) {
            writeLogToFile(DownloadManagerController.KEEPER, "no update: ${data.message}")
            return
        }
        // This call is not forced, and updateTime is shared with player updates. A keeper update
        // soon after any player update is therefore skipped.
        update(false, data, DownloadManagerController.KEEPER)
    }

    /**
     * 파일의 SHA-256 (hex) 을 대소문자 구분 없이 비교. 파일이 없으면 false
     */
    fun verifyFileHash(file: File, hash: String): Boolean {
        if (!file.exists()) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            // read returns -1 only at end of stream. Each chunk feeds just the bytes actually read
            // into the digest.
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits (0x0a gives 0a), giving 64 characters for
        // SHA-256. ignoreCase lets an uppercase expected hash match too.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(hash, ignoreCase = true)
    }

    /**
     * PackageInstaller 세션으로 설치. 결과는 UpdateStatusReceiver 로 전달됨
     */
    fun installApp(file: File, flag: String) {
        writeLogToFile(flag, "install start : ${file.name}")
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id is reused below as the PendingIntent request code. Each install therefore
        // gets its own PendingIntent instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream().use { input ->
                session.openWrite(file.name, 0, file.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val statusIntent = Intent(context, UpdateStatusReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                statusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // commit returns at once, so the log line below means only that the session was
            // committed, not installed.
            session.commit(pendingIntent.intentSender)
        }
        writeLogToFile(flag, "install committed : ${file.name} (sid=$sessionId)")
    }

    /**
     * App.DATA_FOLDER/layout.json 의 레이아웃 lane 목록 (중복, 빈 값 제외). 파일이 없거나 읽지 못하면 빈 목록
     */
    fun getLaneList(): List<String> {
        val file = File(App.DATA_FOLDER, LAYOUT_FILE_NAME)
        return try {
            if (!file.exists()) return emptyList()
            val config = Gson().fromJson(file.readText(), ConfigResponse::class.java)
            // For example, lanes main, ticker, main and "" give [main, ticker]. An empty file
            // makes Gson return null, which also yields an empty list.
            config?.layouts.orEmpty().map { it.lane }.filter { it.isNotBlank() }.distinct()
        } catch (e: Exception) {
            Logger.e("getLaneList e:${e.message}")
            emptyList()
        }
    }

    companion object {
        private const val LOG_FILE_PREFIX = "keeper"
        private const val API_LOG_FILE_PREFIX = "api"
        private const val LAYOUT_FILE_NAME = "layout.json"
    }
}
