package com.tordaro.installer.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The package's icon, when it has one, and its name, as the screens show them at their top. */
@Composable
internal fun AppHeader(appName: String, iconBitmap: Bitmap?) {
    if (iconBitmap != null) {
        Image(bitmap = iconBitmap.asImageBitmap(), contentDescription = "App icon", modifier = Modifier.size(72.dp))
    }
    Text(appName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
