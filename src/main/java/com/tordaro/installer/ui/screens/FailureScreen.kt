/*
 * Shows why a parse or install failed for one package, with Exit always present and Retry only
 * when canRetry is true.
 */
package com.tordaro.installer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A failed parse or install: the message, Retry where the step can be run again, and Exit. */
@Composable
fun FailureScreen(
    appName: String,
    errorMessage: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onExit: () -> Unit
) {
    CenteredScreen {
        // No icon is passed, so the header shows the name alone.
        AppHeader(appName, null)
        Text(errorMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OutlinedButton(onClick = onExit) { Text("Exit") }
            // AppFlowTest checks that a file that is not a package fails without Retry.
            if (canRetry) {
                Button(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}
