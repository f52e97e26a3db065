/*
 * Two alert dialogs that explain a settings permission before the app sends the user to it.
 * Neither keeps state, and each reports the choice only through its two callbacks.
 */
package com.tordaro.installer.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks to allow installs from this app in the system settings. */
@Composable
fun UnknownSourcesDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, the same as "Not now".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Allow app installs") },
        text = { Text("Android lets this app install packages only after you allow it to install unknown apps in Settings.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Open settings") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } }
    )
}

/** Asks for all-files access, which writing the package's OBB files to Android/obb needs. */
@Composable
fun StoragePermissionDialog(fileSize: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // fileSize goes into the text unchanged: either a formatted size such as "4.9 KB" or the "Data
    // files" label from MainAppContent.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Storage access needed") },
        text = { Text("This package has OBB data files ($fileSize) that go to Android/obb. Allow all-files access in Settings to write them.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Open settings") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } }
    )
}
