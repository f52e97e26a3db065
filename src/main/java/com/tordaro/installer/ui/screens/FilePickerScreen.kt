/*
 * Draws the home screen: the app name, a button that asks for a package to pick and, while
 * installs from unknown sources are not allowed, a card that asks for that permission. Both
 * actions are passed straight to the two callbacks.
 */
package com.tordaro.installer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordaro.installer.R

/** Home: pick a package; while installs from unknown sources are not allowed, a way to allow them. */
@Composable
fun FilePickerScreen(
    canInstallUnknownApps: Boolean,
    onPickFile: () -> Unit,
    onRequestInstallPermission: () -> Unit
) {
    CenteredScreen {
        // All three texts come from string resources, and AppFlowTest finds the pick button by its
        // "Select XAPK or APK file" text.
        Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Button(onClick = onPickFile) {
            Text(stringResource(R.string.select_xapk_file))
        }
        // canInstallUnknownApps is read from the caller on each recomposition, so the card goes
        // away once the permission state reports true; AppFlowTest shows this after a pause and
        // resume.
        if (!canInstallUnknownApps) {
            Card(shape = RoundedCornerShape(24.dp)) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.permission_required), style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = onRequestInstallPermission) {
                        Text("Allow installs")
                    }
                }
            }
        }
    }
}
