package com.tordaro.installer

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class AppFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetPhone()
    }

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun j2_pickAndInspectXapk() {
        val activity = launch().get()
        compose.onNodeWithText("Select XAPK or APK file").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = documentUri(gameXapk())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("Space Game")
        compose.onNodeWithText("com.example.game").assertExists()
        compose.onNodeWithText("Version 2.5 (42)").assertExists()
        compose.onNodeWithText("game.xapk", substring = true).assertExists()
    }
}
