package com.tordaro.installer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app: MainActivity in Robolectric, with the package file named by -Dpackage.file (if
 * any) handed in as an ACTION_VIEW intent, and prints the texts that the screen then shows.
 * Run as the README says; it is no test and `mvn test` leaves it out.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ShadowEnvironment.addExternalDir("sdcard")
        val path = System.getProperty("package.file")?.takeIf { it.isNotBlank() }
        val intent = path?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it).absoluteFile)) }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Inspecting Package").fetchSemanticsNodes().isEmpty() }
        val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        println("== Screen ==")
        texts.forEach { println(it.text) }
    }
}
