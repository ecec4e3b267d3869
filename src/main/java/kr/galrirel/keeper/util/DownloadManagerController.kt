/*
 * Starts APK downloads through the system DownloadManager, for either the player app or the keeper
 * itself. Every public entry point funnels into downloadUrl. downloadUrl clears any old file with
 * the same name on an IO thread, then enqueues the request on the main thread. It records the
 * returned download id together with the file name, a PLAYER or KEEPER flag and the expected hash
 * in App.fileDownloadIdMap.
 */
package kr.galrirel.keeper.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import com.orhanobut.logger.Logger

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.galrirel.keeper.App
import kr.galrirel.keeper.api.response.UpdateCheckResponse
import kr.galrirel.keeper.receiver.DownloadBroadcastReceiver

class DownloadManagerController(context: Context, ) {

    private var downloadManager: DownloadManager
    private var downloadBroadcastReceiver: DownloadBroadcastReceiver? = null

    var context: Context = context

    init {
        downloadManager = this.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    fun downloadPlayerAppInstallFile(data : UpdateCheckResponse) {
        downloadUrl( data,PLAYER)
    }

    fun downloadKeeperInstallFile(data : UpdateCheckResponse) {
        downloadUrl( data,KEEPER)
    }

    private fun downloadUrl(data : UpdateCheckResponse,flag : String)
    {
        Logger.i(data.toString())
        val fileUrl : String = data.url
        // The file name is the URL's last path segment, so ".../files/player.apk" gives
        // "player.apk". Two URLs ending in the same name share one destination file.
        val destinationFileName = fileUrl.split("/").last()

        CoroutineScope(Dispatchers.IO).launch {
            val tempFile = File(App.APK_FOLDER,destinationFileName)
            try
            {
                // File.delete returns false instead of throwing when no file exists, so the
                // "delete" log line below is written on that path too.
                existFileDelete(tempFile)
                App.util.writeLogToFile("update","downloadUrl in exist old file delete : ${tempFile.path.split("/").last()}")
                Logger.i("downloadUrl in exist old file delete : ${tempFile.path.split("/").last()}")
            }catch (e:Exception){
                App.util.writeLogToFile("update","downloadUrl in exist old file delete e:${e.message}")
                Logger.e("downloadUrl in exist old file delete e:${e.message}")
            }
            withContext(Dispatchers.Main) {
                val downloadUri = Uri.parse(data.url)
                val request = DownloadManager.Request(downloadUri).apply {
                    setTitle("")
                    setDescription("")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    setDestinationUri(Uri.fromFile(tempFile))
                    setRequiresCharging(false)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                }
                App.util.writeLogToFile("update","download start")
                val downloadId = downloadManager.enqueue(request)
                Logger.i("DownloadManagerUtil | path :  ${tempFile.absolutePath} $downloadId")
                // The entry is keyed by the id DownloadManager returned and carries the name, flag
                // and hash. This class only adds entries.
                App.fileDownloadIdMap.put(downloadId, Triple(destinationFileName, flag, data.hash))
            }
        }
    }

    fun downloadPlayerAppInstallFile(sourceUrl : String) {
        downloadUrl( sourceUrl,PLAYER)
    }

    private fun downloadUrl(sourceUrl : String,flag : String)
    {
        // Only url is set, so the other response fields keep their constructor defaults, including
        // the hash stored in the map.
        var data = UpdateCheckResponse( url = sourceUrl)
        downloadUrl(data,flag)
    }

    /**
     * 대상 파일 삭제
     */
    private suspend fun existFileDelete(targetFile: File) {
        val result = targetFile.delete()
        Logger.e("$targetFile delete? $result")
    }

    companion object{
        private const val TAG = "DownloadManagerUtil"
        const val PLAYER = "Update"
        const val KEEPER = "Keeper"
    }
}
