/*
 * Wraps content in a light Material theme whose main colours come from colour resources.
 */
package com.tordaro.installer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.tordaro.installer.R

/** The app's Material theme, with the colours of res/values/colors.xml. */
@Composable
fun XapkInstallerTheme(content: @Composable () -> Unit) {
    // Only seven colour slots are set, and every other one, such as surfaceVariant or error, keeps
    // the lightColorScheme default. No dark scheme is ever used.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.primary),
        onPrimary = colorResource(R.color.on_primary),
        primaryContainer = colorResource(R.color.primary_container),
        onPrimaryContainer = colorResource(R.color.on_primary_container),
        secondary = colorResource(R.color.secondary),
        background = colorResource(R.color.background),
        surface = colorResource(R.color.surface)
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
