/*
 * Serves as the keeper's main screen: it asks for storage access, handles a reboot that was
 * flagged earlier, and starts KeeperService if it is not already running. Its buttons launch the
 * player, send the app to the home screen or reboot the device. A popup menu restarts the keeper
 * or quits it completely, and a switch stores the monitoring mode through ModeManager and shows it
 * in the tooltip of the more button. Shared state and helpers all come from the App companion.
 */
package kr.galrirel.keeper

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import kr.galrirel.keeper.databinding.ActivityMainBinding
import kr.galrirel.keeper.service.KeeperService
import kr.galrirel.keeper.util.ModeManager
import kr.galrirel.keeper.util.RestartUtil
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    private val binding : ActivityMainBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Does not wait for a result: on Android R and later it opens the all-files-access
        // settings screen, on older versions it asks for the runtime permission, and onCreate
        // carries on either way.
        requestStoragePermissions()
        setContentView(binding.root)
        supportActionBar?.hide()
        // The flag is cleared before the API call, so the reboot runs in the callback only once
        // per flag set (true, then false, then rcv, then callback, then rebootDevice).
        if(App.pref.isNeededReboot){
            App.pref.isNeededReboot = false
            App.callApi.rcv("Keeper",
                "Y",
                "C",
                null,
                null,
                null,
                App.VERSION_NAME(),
                null,
                1,
                callback = { logInfo ->
                   App.util.rebootDevice()
                })
        }

        // Sets the default tooltips first, and initMonitoringToggle later replaces the tooltip of
        // ivMore with one that includes the mode state.
        setTooltip()
        startKeeperServiceIfNeeded()

        binding.tvVersion.setText(App.VERSION_NAME())

        binding.ivMore.setOnClickListener{
            this.showPopupMenu(it)
        }

        binding.ivRocket.setOnClickListener{
            App.util.restartPlayerApp(true)
        }

        binding.ivMinimize.setOnClickListener{
            this@MainActivity.moveToHomeScreen()
        }

        binding.btnReboot.setOnClickListener{
            App.util.rebootDevice()
        }

        initMonitoringToggle()
    }

    /**
     * Returns without doing anything if the layout has no swMonitoring view.
     */
    private fun initMonitoringToggle() {
        // binding 대신 root에서 직접 찾기
        val sw = binding.root.findViewById<SwitchMaterial>(R.id.swMonitoring) ?: return

        // 초기 상태
        val isOn = ModeManager.isOn()
        sw.isChecked = isOn
        setMonitoringTooltip(isOn)

        // Every toggle stores the new mode and refreshes the tooltip so they never disagree.
        sw.setOnCheckedChangeListener { _, isChecked ->
            ModeManager.writeMode(isChecked)
            setMonitoringTooltip(isChecked)
        }
    }

    private fun setMonitoringTooltip(isOn: Boolean) {
        val state = if (isOn) "Monitoring Mode: ON" else "Monitoring Mode: OFF"
        ViewCompat.setTooltipText(binding.ivMore, "더보기\n$state")
    }

    private fun setTooltip(){
        ViewCompat.setTooltipText(binding.ivMinimize , "앱 내리기")
        ViewCompat.setTooltipText(binding.ivRocket , "Player 시작")
        ViewCompat.setTooltipText(binding.ivMore , "더보기")
    }

    /**
     * Shows the launcher without finishing this activity, so it stays in its task.
     */
    private fun moveToHomeScreen(){
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun showPopupMenu(v: View) {
        val popup = PopupMenu(this, v).apply {
            menuInflater.inflate(R.menu.popup_menu, menu)
        }

        // The listener returns true when it handles an item, and the quit branch ends in
        // exitProcess, which returns Nothing and so fits the Boolean when.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.itemRestart -> {
                    RestartUtil.restartKeeper(this)
                    true
                }
                // The stop request for the service is sent first, then every activity in the task
                // is finished and the task removed, and finally the process exits with status 0.
                R.id.itemQuit -> {
                    stopKeeperService()
                    finishAffinity()
                    finishAndRemoveTask()
                    exitProcess(0)
                }
                else -> false
            }
        }

        popup.show()
    }

    private fun startKeeperServiceIfNeeded() {
        if (!isServiceRunning(KeeperService::class.java)) {
            // The restart time is recorded only when this activity actually starts the service.
            App.pref.restartTime = System.currentTimeMillis()
            val serviceIntent = Intent(this, KeeperService::class.java)
            startService(serviceIntent)
            App.util.writeLogToFile("[Keeper] MainActivity ----------  ${App.VERSION_NAME()}")

        }
    }

    private fun stopKeeperService(){
        val serviceIntent = Intent(this, KeeperService::class.java)
        stopService(serviceIntent)
        App.util.writeLogToFile("[Keeper] KeeperService ---------- stop")
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no limit on the list, and a match is found by comparing fully
        // qualified class names. On Android O and later getRunningServices lists only the caller's
        // own services, which still includes KeeperService.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                100
            )
        }
    }
}
