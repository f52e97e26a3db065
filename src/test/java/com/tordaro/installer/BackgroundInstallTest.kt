package com.tordaro.installer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.receiver.InstallEvent
import com.tordaro.installer.receiver.InstallStatusReceiver
import com.tordaro.installer.service.XapkInstallService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J12: XapkInstallService.startInstall, run as the system runs a started foreground service. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class BackgroundInstallTest {
    @Before
    fun setUp() = resetPhone()

    /** Runs the service that startInstall asked for and gives its notification once [done] holds. */
    private fun runService(done: (Notification) -> Boolean): Notification {
        val intent = shadowOf(context as Application).nextStartedService
        Robolectric.buildService(XapkInstallService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.getNotification(XapkInstallService.NOTIFICATION_ID)?.takeIf(done)?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("the service did not finish")
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun j12_uriInstallExtractsOnlyTheObbAndStagesTheApks() {
        XapkInstallService.startInstall(context, documentUri(gameXapk(obb = true)))
        val notification = runService { it.text == "Awaiting system package manager..." }
        assertEquals("Installing Space Game", notification.title)
        val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game")
        assertEquals(listOf("main.42.com.example.game.obb"), obbDir.list()!!.toList())
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), RecordingSession.written.keys.toList())
    }

    @Test
    fun j12_fileThatIsNoPackageEndsInFailureNotificationAndEvent() {
        XapkInstallService.startInstall(context, sharedFile("broken.xapk").apply { writeText("no zip") })
        val notification = runService { it.title == "Installation Failed" && InstallStatusReceiver.events.replayCache.isNotEmpty() }
        val event = InstallStatusReceiver.events.replayCache.single() as InstallEvent.Failed
        assertEquals(notification.text, event.message)
    }
}
