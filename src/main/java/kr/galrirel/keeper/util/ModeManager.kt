/*
 * Persists the monitoring mode as a small JSON file in the data folder. writeMode creates the
 * folder and overwrites the file. readMode and isOn read it back, treating a missing or unreadable
 * file as no mode.
 */
package kr.galrirel.keeper.util

import com.google.gson.Gson

import java.io.File

import kr.galrirel.keeper.App
import kr.galrirel.keeper.data.ModeData

object ModeManager {
    private val gson by lazy { Gson() }
    private val dataDir by lazy { App.DATA_FOLDER }
    private val modeFile by lazy { File(dataDir, "keeper.json") }

    fun ensureFolder() {
        if (!dataDir.exists()) dataDir.mkdirs()
    }

    fun isOn(): Boolean {
        // Kotlin's nullable equals returns false for null, so a missing file or field counts as
        // off.
        return readMode()?.monitoringMode.equals("on", ignoreCase = true)
    }

    fun readMode(): ModeData? = try {
        if (!modeFile.exists()) null
        else gson.fromJson(modeFile.readText(), ModeData::class.java)
    } catch (t: Throwable) {
        null
    }

    fun writeMode(on: Boolean) {
        ensureFolder()
        val json = gson.toJson(ModeData(if (on) "on" else "off"))
        modeFile.writeText(json)
        App.util.writeLogToFile("[Keeper] MonitoringMode=${if (on) "ON" else "OFF"} -> ${modeFile.absolutePath}")
    }
}
