/*
 * Loads the app's settings from config.json in the config folder and parses them with Gson into a
 * ConfigData object. It returns null when the file cannot be read or parsed.
 */
package kr.galrirel.keeper.util

import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

import kr.galrirel.keeper.App
import kr.galrirel.keeper.data.ConfigData

class ConfigUtil {

    fun readConfig(): ConfigData? {
        val filename = "config.json"
        val file = File(App.CONFIG_FOLDER, filename)
        try {
            val fis = FileInputStream(file)
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            var line: String? = ""
            var jsonData = ""
            // Lines are joined without separators. JSON does not depend on line breaks, so parsing
            // is unaffected.
            while (br.readLine().also { line = it } != null) {
                jsonData += line
            }
            br.close()
            isr.close()
            fis.close()
            Logger.e("readConfig $jsonData")
            val configData = Gson().fromJson(jsonData, ConfigData::class.java)
            Logger.i(configData.toString())
            return configData
        } catch (e: IOException) {
            Logger.e("readConfig:${e.message}")
        } catch (e: Exception) {
            Logger.e("readConfig:${e.message}")
        }
        // A missing file raises FileNotFoundException, an IOException, so callers get null rather
        // than an exception.
        return null
    }
}
