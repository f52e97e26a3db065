package com.tordaro.installer.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The layout of the screens whose few parts stand centred on the page. */
@Composable
internal fun CenteredScreen(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

/** The package's icon, when it has one, and its name, as the screens show them at their top. */
@Composable
internal fun AppHeader(appName: String, iconBitmap: Bitmap?) {
    if (iconBitmap != null) {
        Image(bitmap = iconBitmap.asImageBitmap(), contentDescription = "App icon", modifier = Modifier.size(72.dp))
    }
    Text(appName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
