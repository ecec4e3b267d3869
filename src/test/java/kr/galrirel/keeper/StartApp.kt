package kr.galrirel.keeper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import java.io.File
import kr.galrirel.keeper.service.KeeperService
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * Not a test: starts the app in Robolectric, its host here, the way Android starts it, on a
 * device whose Downloads/space holds sample/space (config.json and layout.json). Run it with
 * `mvn -q test -Dtest=StartApp` while stubs/StubServer.java listens at base_url (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.addExternalDir("external")
        KeeperTestBase.installPlayer(app)
        // the manifest's androidx.startup provider, which starts WorkManager
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        // the launcher opens the main screen, then Android runs the service it started
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == KeeperService::class.java.name }
            .forEach { Robolectric.buildService(KeeperService::class.java, it).create().startCommand(0, 1) }

        // the player relays a heartbeat from lane "main" in an error state
        app.sendBroadcast(Intent("kr.galrirel.player.HEARTBEAT").putExtra("lane", "main").putExtra("state", "error"))
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screenshots/main.png").absoluteFile.apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // the server's answer to the keeper's report
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && App.LOG_FOLDER.listFiles().orEmpty().none { it.name.startsWith("api") }) {
            Thread.sleep(100)
        }
        Thread.sleep(500)
        println("Main screen: $png")
        println("Keeper's log files: ${App.LOG_FOLDER}")
        App.LOG_FOLDER.listFiles().orEmpty().sortedBy { it.name }.forEach { println("--- ${it.name}\n${it.readText()}") }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun placeSampleFiles() {
            val downloads = File("target/start").absoluteFile
            downloads.deleteRecursively()
            File("sample/space").copyRecursively(File(downloads, "Download/space"))
            ShadowEnvironment.setExternalStoragePublicDirectory(downloads.toPath())
        }
    }
}
