/*
 * Prepares each Robolectric test as a device with the keeper's config in place, the player
 * installed and MockWebServer on base_url's port, and gives tests helpers to read what the app
 * did. Before the class, config.json is written under a test Download folder that is set as the
 * public external storage, so App finds it when it starts. Before each test, App's lazily made
 * helpers are replaced with ones built on the current App and the folders are wiped. The server
 * answers OK to any request a test has not queued a response for.
 */
package kr.galrirel.keeper

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.security.Permission
import java.util.concurrent.TimeUnit
import kr.galrirel.keeper.api.CallApi
import kr.galrirel.keeper.util.DownloadManagerController
import kr.galrirel.keeper.util.KeeperUtil
import kr.galrirel.keeper.util.ModeManager
import kr.galrirel.keeper.util.SharedPreferencesManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The device each test starts on: Downloads/space holds the player's config.json before App
 * starts, the player app is installed, and MockWebServer stands at base_url's port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class KeeperTestBase {
    protected val app: App get() = RuntimeEnvironment.getApplication() as App
    protected val server = MockWebServer()

    @Before
    fun setUpDevice() {
        // Robolectric makes a new App for each test, but App's helpers are made once a process
        mapOf(
            "util" to KeeperUtil(app),
            "callApi" to CallApi(app),
            "pref" to SharedPreferencesManager(app),
            "downloadManager" to DownloadManagerController(app)
        ).forEach { (name, helper) ->
            val lazy = App::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
            // The lazy was read from App's static field named <name>$delegate. Setting its _value
            // field makes this helper, bound to the current App, the value the lazy returns from
            // now on.
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, helper)
        }
        // Environment.isExternalStorageManager reads the first external dir
        ShadowEnvironment.addExternalDir("external")
        // Files from an earlier test are removed, so logs, downloaded apks and layout.json start
        // empty.
        listOf(App.DATA_FOLDER, App.LOG_FOLDER, App.APK_FOLDER).forEach { it.deleteRecursively() }
        writeConfig(DEVICE_ID, API_KEY)
        // The map lives on App and is shared across tests, so download ids from an earlier test
        // are dropped too.
        App.fileDownloadIdMap.clear()

        installPlayer(app)
        // With fail-fast, a request that finds no queued response gets OK at once instead of
        // waiting.
        server.dispatcher = QueueDispatcher().apply { setFailFast(MockResponse().setBody(OK)) }
        // The port comes from the app's own base_url, so the app's real calls land on this server.
        server.start(URI(app.getString(R.string.base_url)).port)
    }

    @After
    fun shutDownServer() {
        // Shut down after every test so the next test can bind the same port again.
        server.shutdown()
    }

    protected fun writeConfig(deviceID: String, apiKey: String) = writeConfig(App.CONFIG_FOLDER, deviceID, apiKey)

    protected fun writeLayout(vararg lanes: String) {
        App.DATA_FOLDER.mkdirs()
        File(App.DATA_FOLDER, "layout.json").writeText(
            """{"code":0,"layouts":[${lanes.joinToString(",") { """{"lane":"$it"}""" }}]}""")
    }

    protected fun setMonitoring(on: Boolean) = ModeManager.writeMode(on)

    /** WorkManager's own initializer, as androidx.startup's provider runs it on a device (once a process). */
    protected fun startWorkManager() {
        // The flag sits in the companion, so it outlives each test instance while the initializer
        // is run only once.
        if (!workManagerStarted) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            workManagerStarted = true
        }
    }

    protected fun takeRequest(): RecordedRequest =
        server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing reached the server")

    protected fun takeRcv(): JsonObject {
        val request = takeRequest()
        // Every report must go to /v1/rcv. The body is parsed so tests can check fields by name.
        assertEquals("/v1/rcv", request.path)
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    protected fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for work that the app does on other threads, running the main looper meanwhile. */
    protected fun await(what: String, done: () -> Boolean) {
        // Polls every 10 ms for up to 10 s of wall time. Idling the main looper lets posted
        // callbacks run, so done can become true.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idleMain()
            Thread.sleep(10)
        }
    }

    /**
     * generateSequence stops at the first null, so this drains Robolectric's queue of started
     * activities. A second call returns only newer starts.
     */
    protected fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    protected fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    /**
     * startedActivities is drained in full before any is checked, so a call also consumes starts
     * of other apps.
     */
    protected fun playerStarted(): Boolean = startedActivities().any { it.component?.packageName == PLAYER }

    protected fun logText(): String =
        App.LOG_FOLDER.listFiles().orEmpty().sortedBy { it.name }.joinToString("") { it.readText() }

    /** Runs [block], which is to end the process: the exit is stopped so that the test goes on. */
    protected fun assertExits(block: () -> Unit) {
        val previous = System.getSecurityManager()
        // Every permission check passes, so only the exit is intercepted. checkExit throws
        // ExitStopped, which ends block at the point where exit was called.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw ExitStopped()
        })
        try {
            block()
            // Reached only if block returned without calling exit.
            fail("the process was not ended")
        } catch (expected: ExitStopped) {
        } finally {
            // The previous manager is restored even when the assertion fails.
            System.setSecurityManager(previous)
        }
    }

    private class ExitStopped : SecurityException()

    companion object {
        const val PLAYER = "kr.galrirel.player"
        const val DEVICE_ID = "device-1"
        const val API_KEY = "key-1"
        const val OK = """{"code":0}"""
        private var workManagerStarted = false

        /** The player app beside the keeper, which the keeper launches. */
        fun installPlayer(app: Application) {
            val player = ComponentName(PLAYER, "$PLAYER.PlayerActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(player)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                player, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        private fun writeConfig(folder: File, deviceID: String, apiKey: String) {
            folder.mkdirs()
            // The package field names the player, which App.fetchPlayerPackageName returns.
            File(folder, "config.json").writeText("""{"deviceID":"$deviceID","apiKey":"$apiKey","package":"$PLAYER"}""")
        }

        @BeforeClass
        @JvmStatic
        fun placeConfigBeforeAppStarts() {
            // Runs before Robolectric makes App, so config.json already exists under
            // Download/space/config when App reads its config at start.
            val downloads = File("target/test-space").absoluteFile
            downloads.deleteRecursively()
            writeConfig(File(downloads, "Download/space/config"), DEVICE_ID, API_KEY)
            // Makes public-directory lookups through Environment resolve under target/test-space.
            ShadowEnvironment.setExternalStoragePublicDirectory(downloads.toPath())
        }
    }
}
