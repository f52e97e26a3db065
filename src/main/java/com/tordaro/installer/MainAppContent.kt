/*
 * Turns the view model's state into the app's one visible screen. It collects four flows: the
 * screen state, the permission state and the two dialog flags. On each new value it recomposes,
 * drawing the screen for the current UiScreenState case and, on top of it, any permission dialog
 * whose flag is set. Each user action goes back either as a view model call (loadUri,
 * startInstall, resetToHome, the dismiss calls) or through the three callbacks passed in, which
 * are used for permission requests and for opening an installed app. A picked document enters
 * through the file picker launcher, and ParsingLoadingScreen fills the Parsing state.
 */
package com.tordaro.installer

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordaro.installer.ui.components.StoragePermissionDialog
import com.tordaro.installer.ui.components.UnknownSourcesDialog
import com.tordaro.installer.ui.screens.FailureScreen
import com.tordaro.installer.ui.screens.FilePickerScreen
import com.tordaro.installer.ui.screens.InspectionScreen
import com.tordaro.installer.ui.screens.InstallProgressScreen
import com.tordaro.installer.ui.screens.SuccessScreen
import com.tordaro.installer.ui.state.UiScreenState
import com.tordaro.installer.ui.util.FileUtils
import com.tordaro.installer.viewmodel.MainViewModel

@Composable
fun MainAppContent(
    viewModel: MainViewModel,
    onRequestInstallPermission: () -> Unit,
    onRequestStoragePermission: () -> Unit,
    onOpenApp: (String) -> Unit
) {
    // collectAsState subscribes for as long as this composable stays in the tree, and each new
    // value triggers recomposition, so a state change in the view model switches the screen
    // without any call from here.
    val uiState by viewModel.uiState.collectAsState()
    val permissionState by viewModel.permissionState.collectAsState()
    val showUnknownSourcesDialog by viewModel.showUnknownSourcesDialog.collectAsState()
    val showStorageDialog by viewModel.showStorageDialog.collectAsState()

    // Uri is null when the picker is cancelled. In that case the state is left unchanged.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let { viewModel.loadUri(it) }
    }

    // Back returns home, except while an install is running
    BackHandler(enabled = uiState !is UiScreenState.FileSelection) {
        // Back is consumed but ignored during an install, so it neither resets the flow nor leaves
        // the activity while packages are being written.
        if (uiState !is UiScreenState.Installing) {
            // On FileSelection the handler is disabled, so back falls through to the activity, and
            // AppFlowTest shows the activity then finishing. From Parsing, Inspection, Success or
            // Failure this call returns to the home screen.
            viewModel.resetToHome()
        }
    }

    // Both dialogs are drawn outside the Surface and do not depend on the screen state, so either
    // can appear over any screen, and both at once if both flags are set.
    if (showUnknownSourcesDialog) {
        // The flag is cleared before the permission request starts, so the dialog is already gone
        // when the user comes back from the settings screen.
        UnknownSourcesDialog(
            onConfirm = {
                viewModel.dismissUnknownSourcesDialog()
                onRequestInstallPermission()
            },
            onDismiss = { viewModel.dismissUnknownSourcesDialog() }
        )
    }

    if (showStorageDialog) {
        // The size is shown only when the inspection has a parsed package. From any other state,
        // or when parsing yielded nothing, the dialog gets the generic "Data files" label instead.
        val obbSizeString = (uiState as? UiScreenState.Inspection)?.data?.parsedXapk?.let {
            // For example, an OBB total of 5000 bytes becomes 5000 / 1024 = 4.88, shown as "4.9
            // KB", which AppFlowTest looks for as "(4.9 KB)" in the dialog.
            FileUtils.formatFileSize(it.totalObbSize)
        } ?: "Data files"
        // Granting the permission does not resume anything here; AppFlowTest presses Install again
        // after access is allowed.
        StoragePermissionDialog(
            fileSize = obbSizeString,
            onConfirm = {
                viewModel.dismissStorageDialog()
                onRequestStoragePermission()
            },
            onDismiss = { viewModel.dismissStorageDialog() }
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The state is captured into a local val so each branch can smart-cast it. The delegated
        // uiState property cannot be smart-cast.
        when (val state = uiState) {
            is UiScreenState.FileSelection -> {
                FilePickerScreen(
                    canInstallUnknownApps = permissionState.canInstallUnknownApps,
                    onPickFile = { 
                        filePickerLauncher.launch(arrayOf(
                            "application/vnd.android.package-archive",
                            "application/zip",
                            "application/octet-stream",
                            "*/*"
                        ))
                    },
                    onRequestInstallPermission = onRequestInstallPermission
                )
            }

            is UiScreenState.Parsing -> {
                // Parsing has no buttons, but the BackHandler above is enabled here, so back still
                // calls resetToHome.
                ParsingLoadingScreen(fileName = state.fileName)
            }

            is UiScreenState.Inspection -> {
                InspectionScreen(
                    data = state.data,
                    onCancel = { viewModel.resetToHome() },
                    onStartInstall = { viewModel.startInstall() }
                )
            }

            is UiScreenState.Installing -> {
                // This screen offers no button and back is swallowed above, so it stays until the
                // view model moves to another state, for example after an install status arrives.
                InstallProgressScreen(
                    appName = state.appName,
                    iconBitmap = state.appIcon,
                    stage = state.stage,
                    progress = state.overallProgress,
                    currentDetail = state.statusMessage
                )
            }

            is UiScreenState.Success -> {
                SuccessScreen(
                    appName = state.appName,
                    packageName = state.packageName,
                    iconBitmap = state.iconBitmap,
                    onOpenApp = onOpenApp,
                    onDone = { viewModel.resetToHome() }
                )
            }

            is UiScreenState.Failure -> {
                // Retry calls the same startInstall as Install on the Inspection screen, and the
                // button exists only when canRetry is true.
                FailureScreen(
                    appName = state.appName,
                    errorMessage = state.message,
                    canRetry = state.canRetry,
                    onRetry = { viewModel.startInstall() },
                    onExit = { viewModel.resetToHome() }
                )
            }
        }
    }
}

/**
 * A centred card with a spinner, a fixed heading and the picked file's name, shown for the Parsing
 * state; it takes no callbacks and keeps no state.
 */
@Composable
fun ParsingLoadingScreen(fileName: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
                Text("Inspecting Package", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(fileName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
