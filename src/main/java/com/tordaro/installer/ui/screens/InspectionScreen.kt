/*
 * Shows what a picked package holds before it is installed: its icon, name, package name, version,
 * file name and size, then a card that lists each APK and, when present, each OBB with its size.
 * Cancel and Install only call back. This screen checks no permissions itself, and the permission
 * dialogs come from MainAppContent's flags.
 */
package com.tordaro.installer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordaro.installer.R
import com.tordaro.installer.ui.state.InspectionData
import com.tordaro.installer.ui.util.FileUtils

/** What the picked package holds, with Cancel and Install. */
@Composable
fun InspectionScreen(
    data: InspectionData,
    onCancel: () -> Unit,
    onStartInstall: () -> Unit
) {
    val xapk = data.parsedXapk
    // iconBitmap decodes the icon bytes on each read, so it is read once per package
    val icon = remember(xapk) { xapk.iconBitmap }
    // systemBarsPadding comes before verticalScroll so the scroll area stays clear of the system
    // bars, while the padding after it insets the scrolled content itself.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppHeader(xapk.appName, icon)
        Text(xapk.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // With versionName 2.5 and versionCode 42 this reads "Version 2.5 (42)", the text
        // AppFlowTest checks.
        Text("Version ${xapk.versionName} (${xapk.versionCode})", style = MaterialTheme.typography.bodyMedium)
        Text("${data.fileName} · ${FileUtils.formatFileSize(data.fileSize)}", style = MaterialTheme.typography.bodyMedium)

        Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("APK files", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Each APK gets one line, labelled base or split by isBase. For example, 3000
                // bytes show as 3000 / 1024 = 2.93, "2.9 KB", and 1500 bytes show as "1.5 KB".
                xapk.apkFiles.forEach { apk ->
                    Text(
                        "${apk.fileName} (${if (apk.isBase) "base" else "split"}) · ${FileUtils.formatFileSize(apk.size)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The OBB heading and list appear only when hasObb is true, so a package without
                // OBB data shows its APKs alone.
                if (xapk.hasObb) {
                    Text("OBB files", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    xapk.obbFiles.forEach { obb ->
                        Text("${obb.fileName} · ${FileUtils.formatFileSize(obb.size)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            // The button label comes from a string resource, which AppFlowTest finds as "Install".
            Button(onClick = onStartInstall) { Text(stringResource(R.string.install_button)) }
        }
    }
}
