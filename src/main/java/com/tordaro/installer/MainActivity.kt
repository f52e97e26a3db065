/*
 * Hosts the Compose installer UI and passes the data Uri of the launching intent, or of any later
 * intent, to MainViewModel. Permissions are re-checked on every resume. The UI gets callbacks that
 * open the unknown-sources settings, open all-files access (or request the legacy storage
 * permission on older releases), or start an installed package. Each callback catches its
 * exceptions and shows them in a Toast.
 */
package com.tordaro.installer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.tordaro.installer.installer.PackageInstallerHelper
import com.tordaro.installer.ui.theme.XapkInstallerTheme
import com.tordaro.installer.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()
    private lateinit var packageInstallerHelper: PackageInstallerHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The helper must be set before setContent, since the install-permission callback reads
        // this lateinit field and would throw if it ran first.
        packageInstallerHelper = PackageInstallerHelper(this)

        // Process incoming file intent
        handleIncomingIntent(intent)

        setContent {
            XapkInstallerTheme {
                MainAppContent(
                    viewModel = viewModel,
                    onRequestInstallPermission = { launchInstallPermissionSettings() },
                    onRequestStoragePermission = { launchStoragePermissionSettings() },
                    onOpenApp = { pkgName -> openInstalledApp(pkgName) }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of `intent` see this one rather than the
        // intent that first created the activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        // This runs after returning from any settings screen opened below, so a permission granted
        // there shows up without restarting the activity.
        super.onResume()
        // Re-evaluate permissions when coming back from Settings
        viewModel.refreshPermissions()
    }

    private fun handleIncomingIntent(incomingIntent: Intent?) {
        val uri = incomingIntent?.data
        // A plain launch with no data Uri leaves the view model's current state untouched.
        if (uri != null) {
            viewModel.loadUri(uri)
        }
    }

    private fun launchInstallPermissionSettings() {
        try {
            val settingsIntent = packageInstallerHelper.getManageUnknownAppSourcesIntent()
            startActivity(settingsIntent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Unable to open install settings: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchStoragePermissionSettings() {
        try {
            // Android 11+: open the all-files access settings to grant MANAGE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // If the per-package all-files screen cannot be started, the general list screen
                // is tried instead; a failure there reaches the outer catch and its Toast.
                try {
                    val manageStorageIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(manageStorageIntent)
                } catch (e: Exception) {
                    val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    startActivity(fallbackIntent)
                }
            } else {
                // Android 10 and lower: request the legacy storage permission at runtime
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1002
                )
            }
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Unable to open storage settings: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    private fun openInstalledApp(packageName: String) {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            // getLaunchIntentForPackage returns null for packages without a launcher activity, so
            // that case gets a message instead of a launch.
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                android.widget.Toast.makeText(this, "Application installed successfully, but has no launchable Activity.", android.widget.Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Failed to launch application: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
