/*
 * Drives XapkInstallService end to end under Robolectric. Each test calls startInstall, which only
 * records a started-service intent. The test then builds the service from that intent and polls
 * the shadow NotificationManager, or the receiver's replay cache, until the background work
 * reports. RecordingSession stands in for the PackageInstaller session: the APK bytes land in its
 * companion map, and its gate latch can hold writes open. Results are read from the notification's
 * title, text and ongoing flag, from the OBB folder on shared storage, and from the names written
 * to the session.
 */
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
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** XapkInstallService.startInstall, run as the system runs a started foreground service. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class BackgroundInstallTest {
    /**
     * RecordingSession's map and gate and the receiver's event flow are process-wide, so without
     * this reset writes, a closed gate or replayed events would carry over from an earlier test.
     */
    @Before
    fun setUp() = resetPhone()

    /** Gives what [get] gives once it is not null, while the service works on its own threads. */
    private fun <T> poll(get: () -> T?): T {
        // 400 rounds with a 25 ms sleep bound the wait at about ten seconds, plus the time spent
        // idling, before the test fails.
        repeat(400) {
            // Idling the main looper first lets posted work such as notification updates and
            // broadcasts run before get is checked.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("the service did not finish")
    }

    /** Runs the service that startInstall asked for and gives its notification once [done] holds. */
    private fun runService(done: (Notification) -> Boolean): Notification {
        // startInstall does not run the service; Robolectric only records the intent, so the test
        // must build the service from the next started one.
        val intent = shadowOf(context as Application).nextStartedService
        Robolectric.buildService(XapkInstallService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The service reposts under the same notification id, so done picks which of its states to
        // wait for, and earlier states give null and keep the poll going.
        return poll { notifications.getNotification(XapkInstallService.NOTIFICATION_ID)?.takeIf(done) }
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The named infix and binds tighter than !=, so this reads as (flags and FLAG_ONGOING_EVENT)
     * != 0.
     */
    private val Notification.ongoing get() = flags and Notification.FLAG_ONGOING_EVENT != 0

    @Test
    fun uriInstallExtractsOnlyTheObbAndStagesTheApks() {
        XapkInstallService.startInstall(context, documentUri(gameXapk(obb = true)))
        // The test waits for the hand-off text because RecordingSession.commit sends no status
        // back, so nothing follows this state.
        val notification = runService { it.text == "Awaiting system package manager..." }
        assertEquals("Installing Space Game", notification.title)
        assertFalse(notification.ongoing)
        val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game")
        // Only the OBB is extracted to shared storage; the APKs go to the session instead.
        assertEquals(listOf("main.42.com.example.game.obb"), obbDir.list()!!.toList())
        // The session names differ from the archive names: com.example.game.apk is written as
        // base.apk because its manifest id is base.
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), RecordingSession.written.keys.toList())
    }

    @Test
    fun fileThatIsNoPackageEndsInFailureNotificationAndEvent() {
        XapkInstallService.startInstall(context, sharedFile("broken.xapk").apply { writeText("no zip") })
        // Both conditions are needed because the failure notification and the event can arrive at
        // different moments, and the test compares the two.
        val notification = runService { it.title == "Installation Failed" && InstallStatusReceiver.events.replayCache.isNotEmpty() }
        val event = InstallStatusReceiver.events.replayCache.single() as InstallEvent.Failed
        assertEquals(notification.text, event.message)
        assertFalse(notification.ongoing)
    }

    @Test
    fun anInstallThatEndsLeavesTheServiceToOneStillRunning() {
        // A closed gate blocks every openWrite, so the good install stays in progress while the
        // broken one fails.
        RecordingSession.gate = CountDownLatch(1)
        XapkInstallService.startInstall(context, gameXapk())
        XapkInstallService.startInstall(context, sharedFile("broken.xapk").apply { writeText("no zip") })
        val started = shadowOf(context as Application)
        val controller = Robolectric.buildService(XapkInstallService::class.java, started.nextStartedService).create().startCommand(0, 1)
        // The same service instance receives the second start with start id 2, as a running
        // service would.
        controller.withIntent(started.nextStartedService).startCommand(0, 2)
        val service = shadowOf(controller.get())
        // The first event can only be the broken file's failure, since the good install is still
        // held at the gate.
        poll { InstallStatusReceiver.events.replayCache.firstOrNull() }
        // The pause gives a service that wrongly stopped on the failure time to do so before the
        // two checks.
        Thread.sleep(300)
        assertFalse(service.isStoppedBySelf)
        assertFalse(service.isForegroundStopped)

        // Opening the gate lets the held writes finish; only then is the service expected to stop
        // itself.
        RecordingSession.gate.countDown()
        poll { service.isStoppedBySelf.takeIf { it } }
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), RecordingSession.written.keys.toList())
    }
}
