/*
 * Shows a running install with no buttons: the package header, the current stage's title, a
 * progress bar and a detail line.
 */
package com.tordaro.installer.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tordaro.installer.ui.state.InstallStage

/** The running install: its stage, a bar at [progress] (0 to 1) and what is being done. */
@Composable
fun InstallProgressScreen(
    appName: String,
    iconBitmap: Bitmap?,
    stage: InstallStage,
    progress: Float,
    currentDetail: String
) {
    CenteredScreen {
        AppHeader(appName, iconBitmap)
        Text(stage.title, style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        // This detail carries texts such as "Waiting for system confirmation...", which
        // AppFlowTest waits on before it sends an install status.
        Text(currentDetail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
