/*
 * Shows that a package was installed, with Done and Open app as the two ways to go on.
 */
package com.tordaro.installer.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The package is installed: open it, or go home. */
@Composable
fun SuccessScreen(
    appName: String,
    packageName: String,
    iconBitmap: Bitmap?,
    onOpenApp: (String) -> Unit,
    onDone: () -> Unit
) {
    CenteredScreen {
        AppHeader(appName, iconBitmap)
        // The package name is shown under the app name, and it is also what Open app hands on.
        Text(packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text("Installed successfully", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OutlinedButton(onClick = onDone) { Text("Done") }
            // The caller decides how to open the package. AppFlowTest shows a toast when the
            // package has no launcher activity and a started activity when it has one.
            Button(onClick = { onOpenApp(packageName) }) { Text("Open app") }
        }
    }
}
