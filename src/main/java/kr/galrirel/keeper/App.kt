/*
 * Provides process-wide access to the application context and shared helpers through a companion
 * object, so any class can reach them without being handed a Context. The constructor stores the
 * instance, and onCreate then installs the logger adapter, caches the config and registers the
 * download-completion receiver. The companion also holds mutable status flags, counters, a
 * download map and a set of folder paths under the public Downloads directory.
 */
package kr.galrirel.keeper

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Environment
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import java.io.File
import kr.galrirel.keeper.api.CallApi
import kr.galrirel.keeper.data.ConfigData
import kr.galrirel.keeper.receiver.DownloadBroadcastReceiver
import kr.galrirel.keeper.util.ConfigUtil
import kr.galrirel.keeper.util.DownloadManagerController
import kr.galrirel.keeper.util.KeeperUtil
import kr.galrirel.keeper.util.SharedPreferencesManager

class App : Application() {

    companion object {
        /**
         * Set in init, so context() and every lazy helper throw
         * UninitializedPropertyAccessException if used before the App object is constructed.
         */
        private lateinit var instance: App

        /**
         * The product is computed in Int and then widened, for example 5*60*1000 = 300,000 ms, and
         * all these values fit in Int.
         */
        const val CHECK_TIME_INTERVAL = (5 * 60 * 1000).toLong()
        const val CHECK_2ND_RESTART_TIME_INTERVAL = (10 * 60 * 1000).toLong()
        const val CHECK_REBOOT_TIME_INTERVAL = (15 * 60 * 1000).toLong()
        const val UPDATE_CHECK_DUPLICATE_CALL_PREVENTION_TIME = (10 * 1000).toLong()
        const val UPDATE_DUPLICATE_CALL_PREVENTION_TIME = (10 * 60 * 1000).toLong()

        // common data
        var config: ConfigData? = null
        /**
         * This function, like fetchDeviceID and fetchApiKey, rereads the config on every call
         * instead of using the cached config field. It returns an empty string when readConfig
         * gives null or the field is null.
         */
        fun fetchPlayerPackageName(): String {
            val config = ConfigUtil().readConfig()
            return config?.`package` ?: ""
        }

        fun fetchDeviceID(): String {
            val config = ConfigUtil().readConfig()
            return config?.deviceID ?: ""
        }

        fun fetchApiKey(): String {
            val config = ConfigUtil().readConfig()
            return config?.apiKey ?: ""
        }

        var isAlive5Minutes = false
        var isAlive10Minutes = false
        var lastRestartTime: Long = 0

        var isNeedVersionReport = true

        var checkAliveCount = 0
        var B4_IS_OPERATING = false

        fun context(): Context {
            return instance.applicationContext
        }

        /**
         * Built on first access and reused afterward, and the first access must come after App has
         * been constructed.
         */
        val util:KeeperUtil by lazy {
            KeeperUtil(context())
        }

        val callApi:CallApi by lazy {
            CallApi(context())
        }

        val pref: SharedPreferencesManager by lazy {
            SharedPreferencesManager(context())
        }
        val downloadManager : DownloadManagerController by lazy {
            DownloadManagerController(context())
        }

        val fileDownloadIdMap: HashMap<Long, Triple<String, String, String>> = HashMap()

        /**
         * Initialized when the companion is first loaded, not when onCreate runs.
         */
        var LAST_ALIVE_TIME = System.currentTimeMillis()
        private val ROOT_FOLDER_NAME = "space"
        /**
         * These are only path objects for Download/space and its subfolders, and nothing here
         * creates the directories.
         */
        private val ROOT_FOLDER = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            ROOT_FOLDER_NAME
        )

        val APK_FOLDER = File(
            ROOT_FOLDER,
            "apk"
        )
        val LOG_FOLDER = File(
            ROOT_FOLDER,
            "log"
        )
        val DATA_FOLDER = File(
            ROOT_FOLDER,
            "data"
        )
        val CONFIG_FOLDER = File(
            ROOT_FOLDER,
            "config"
        )
        /**
         * Each call registers a new receiver instance on the application context, so that receiver
         * lasts as long as the process.
         */
        fun setBroadCast(){
            val intentFilter = IntentFilter()

            intentFilter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE) //다운로드에 대한 동작 수행시 방송

            context().registerReceiver(
                DownloadBroadcastReceiver(),
                intentFilter
            )
        }
        /**
         * Returns an empty string if the package lookup throws NameNotFoundException.
         */
        fun VERSION_NAME():String{
            var rtVal:String = ""
            try{
                val pInfo: PackageInfo = context().getPackageManager().getPackageInfo(context().getPackageName(), 0)
                rtVal = pInfo.versionName.toString()
            }catch (e:PackageManager.NameNotFoundException){

            }
            return rtVal
        }
    }

    /**
     * Runs during construction, before onCreate or any component can call context().
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Logger.addLogAdapter(AndroidLogAdapter());
        // Read once at startup, and later config changes are seen only through the fetch*
        // functions.
        config = ConfigUtil().readConfig()
        setBroadCast()
    }

}
