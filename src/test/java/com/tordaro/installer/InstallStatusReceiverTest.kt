/*
 * Feeds InstallStatusReceiver hand-built status intents, as PackageInstaller sends after a commit,
 * and reads back the InstallEvent it emits from the companion events flow's replay cache. The
 * tests cover how each status maps to Success, Cancelled, PendingUserAction or Failed. They also
 * check where the session id and package name are read from, that a pending user action launches
 * the confirmation intent, and the text of each failure message. resetPhone empties the replay
 * cache first, so the cache holds only this test's events.
 */
package com.tordaro.installer

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.receiver.InstallEvent
import com.tordaro.installer.receiver.InstallStatusReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InstallStatusReceiverTest {
    @Before
    fun setUp() = resetPhone()

    /**
     * A null status leaves EXTRA_STATUS out of the intent entirely; fill then adds any further
     * extras.
     */
    private fun receive(status: Int?, fill: Intent.() -> Unit = {}): InstallEvent {
        val intent = Intent().apply { status?.let { putExtra(PackageInstaller.EXTRA_STATUS, it) } }.apply(fill)
        InstallStatusReceiver().onReceive(context, intent)
        // onReceive is called directly on a fresh instance, so the emitted event is read from the
        // replay cache rather than collected.
        return InstallStatusReceiver.events.replayCache.last()
    }

    @Test
    fun successAndAbortCarrySessionAndPackageFromEitherExtra() {
        assertEquals(
            InstallEvent.Success(5, "com.a"),
            receive(PackageInstaller.STATUS_SUCCESS) {
                // These are the platform's own extra keys.
                putExtra(PackageInstaller.EXTRA_SESSION_ID, 5); putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.a")
            }
        )
        assertEquals(
            InstallEvent.Cancelled(6, "com.b"),
            receive(PackageInstaller.STATUS_FAILURE_ABORTED) {
                // These are the receiver's own extra keys, which are read just as the platform
                // keys are.
                putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, 6); putExtra(InstallStatusReceiver.EXTRA_PACKAGE_NAME, "com.b")
            }
        )
        // Without session or package extras, the event carries -1 and null.
        assertEquals(InstallEvent.Success(-1, null), receive(PackageInstaller.STATUS_SUCCESS))
    }

    @Test
    fun eachBroadcastReachesACollectorOnce() {
        val seen = mutableListOf<InstallEvent>()
        // Dispatchers.Unconfined runs the collector at once up to its first suspension, so it is
        // subscribed before the broadcast arrives.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { InstallStatusReceiver.events.collect { seen += it } }
        receive(PackageInstaller.STATUS_SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        collector.cancel()
        // The cache was empty when the collector subscribed, so it sees the single emission once,
        // not once more as a replay.
        assertEquals(listOf(InstallEvent.Success(-1, null)), seen)
    }

    @Test
    fun pendingUserActionStartsTheConfirmIntentOrFailsWithoutOne() {
        // The confirmation intent travels under Intent.EXTRA_INTENT.
        val event = receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm")) }
        assertEquals("confirm", (event as InstallEvent.PendingUserAction).confirmIntent.action)
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals("confirm", started.action)
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity, as a receiver's is.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Without the extra, the same status becomes a failure that keeps the status code and
        // carries a fixed message.
        assertEquals(
            InstallEvent.Failed(-1, PackageInstaller.STATUS_PENDING_USER_ACTION, "Missing user confirmation intent", null),
            receive(PackageInstaller.STATUS_PENDING_USER_ACTION)
        )
    }

    @Test
    fun failureCodesGiveTheirMessages() {
        // Each message ends with the system's status message in parentheses; a code outside the
        // named ones, here 99, falls back to a generic text that names the number.
        val messages = mapOf(
            PackageInstaller.STATUS_FAILURE to "Installation failed (disk full).",
            PackageInstaller.STATUS_FAILURE_BLOCKED to "Installation was blocked by device security policy or administrator (disk full).",
            PackageInstaller.STATUS_FAILURE_CONFLICT to "Conflicting package already installed with differing signature or version (disk full).",
            PackageInstaller.STATUS_FAILURE_INVALID to "The package is invalid, corrupt, or unsupported (disk full).",
            PackageInstaller.STATUS_FAILURE_STORAGE to "Installation failed due to insufficient storage space (disk full).",
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "The app is incompatible with this device or ABI architecture (disk full).",
            99 to "Installation failed with code 99 (disk full)."
        )
        for ((status, message) in messages) {
            val event = receive(status) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full") } as InstallEvent.Failed
            assertEquals(status, event.statusCode)
            assertEquals(message, event.message)
        }
        // A missing status still yields Failed, here with the plain generic text and no
        // parenthesised detail, since no status message is set.
        assertEquals("Installation failed.", (receive(null) as InstallEvent.Failed).message)
    }
}
