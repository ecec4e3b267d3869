/*
 * Reads a JSON file in the app data folder on every call and reports whether its monitoringMode
 * value is "on", ignoring case; nothing is cached between calls.
 */
package kr.galrirel.keeper.util

import com.google.gson.Gson
import java.io.File
import kr.galrirel.keeper.App

object MonitoringModeUtil {
    private val gson = Gson()

    private val keeperFile: File = File(App.DATA_FOLDER, "keeper.json")

    /**
     * keeper.json에 monitoringMode 필드가 "on"일 때만 트래킹을 켠다.
     * 파일/필드 없음 → false
     */
    fun isTrackingOn(): Boolean {
        if (!keeperFile.exists()) return false
        return try {
            val data = gson.fromJson(keeperFile.readText(), ModeData::class.java)
            data.monitoringMode.equals("on", ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }

    data class ModeData(val monitoringMode: String)
}
