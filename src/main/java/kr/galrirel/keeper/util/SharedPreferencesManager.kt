/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads the stored value
 * when it is accessed, and each setter writes it asynchronously through apply, so this object
 * holds no copy of the values. Missing keys read as an empty string, 0 or false.
 */
package kr.galrirel.keeper.util

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager(private val context: Context) {
    /**
     * Lazy, so the file is opened on first property access and not at construction.
     */
    private val pref by lazy {
        context.getSharedPreferences(
            PREFERENCES_FILE_NAME,
            Context.MODE_PRIVATE
        )
    }

    var downloadUrl: String
        get() = pref.getString(DOWNLOAD_URL, "") ?: ""
        set(value) = pref.edit().putString(DOWNLOAD_URL, value).apply()

    var downloadHash: String
        get() = pref.getString(DOWNLOAD_HASH, "") ?: ""
        set(value) = pref.edit().putString(DOWNLOAD_HASH, value).apply()

    var downloadFunction: String
        get() = pref.getString(DOWNLOAD_FUNCTION, "") ?: ""
        set(value) = pref.edit().putString(DOWNLOAD_FUNCTION, value).apply()

    var restartTime: Long
        get() = pref.getLong(RESTART_TIME, 0)
        set(value) = pref.edit().putLong(RESTART_TIME, value).apply()

    var rebootTime: Long
        get() = pref.getLong(REBOOT_TIME, 0)
        set(value) = pref.edit().putLong(REBOOT_TIME, value).apply()

    var updateTime: Long
        get() = pref.getLong(UPDATE_TIME, 0)
        set(value) = pref.edit().putLong(UPDATE_TIME, value).apply()

    var isNeededReboot: Boolean
        get() = pref.getBoolean(IS_NEEDED_REBOOT, false)
        set(value) = pref.edit().putBoolean(IS_NEEDED_REBOOT, value).apply()

    companion object {
        // These strings are the names used on disk, so renaming the file or a key makes values
        // saved earlier unreachable.
        const val PREFERENCES_FILE_NAME = "ADNET_KEEPER"

        const val DOWNLOAD_URL = "DOWNLOAD_URL"
        const val DOWNLOAD_HASH = "DOWNLOAD_HASH"
        const val DOWNLOAD_FUNCTION = "DOWNLOAD_FUNCTION"
        const val RESTART_TIME = "RESTART_TIME"
        const val REBOOT_TIME = "REBOOT_TIME"
        const val UPDATE_TIME = "UPDATE_TIME"
        const val IS_NEEDED_REBOOT = "IS_NEEDED_REBOOT"
    }
}
