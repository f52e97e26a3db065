package com.tordaro.installer

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tordaro.installer.receiver.InstallStatusReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPackageInstaller

// What the tests play of the phone: packages, the document provider, the installer's status.

val context: Context get() = ApplicationProvider.getApplicationContext()

/** A file of the phone's shared storage, outside the app's own cache (where it copies packages to). */
fun sharedFile(name: String): File = File(context.cacheDir, "shared/$name").also { it.parentFile!!.mkdirs() }

/** Writes a zip holding [entries] (name to bytes), stored with their sizes as packaging tools do. */
fun zipFile(name: String, vararg entries: Pair<String, ByteArray>): File {
    val file = sharedFile(name)
    ZipOutputStream(file.outputStream()).use { zip ->
        for ((entryName, bytes) in entries) {
            zip.putNextEntry(ZipEntry(entryName).apply {
                method = ZipEntry.STORED
                size = bytes.size.toLong()
                crc = CRC32().also { it.update(bytes) }.value
            })
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return file
}

/** The aapt-built APK of src/test/apk (package com.example.hello, "Hello App", 7.0.1 / 7). */
fun helloApk(name: String = "hello.apk"): File =
    sharedFile(name).also { File(RecordingSession::class.java.getResource("/hello.apk")!!.toURI()).copyTo(it, true) }

fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** A game with a split and an OBB, as most packages come. */
fun gameXapk(name: String = "game.xapk", obb: Boolean = false): File = zipFile(
    name,
    "manifest.json" to ("""{"package_name":"com.example.game","name":"Space Game","version_code":42,""" +
        """"version_name":"2.5","split_apks":[{"file":"com.example.game.apk","id":"base"},""" +
        """{"file":"config.arm64_v8a.apk","id":"config.arm64_v8a"}]}""").toByteArray(),
    "com.example.game.apk" to ByteArray(3000) { 1 },
    "config.arm64_v8a.apk" to ByteArray(1500) { 2 },
    "icon.png" to pngBytes(),
    *(if (obb) arrayOf("Android/obb/com.example.game/main.42.com.example.game.obb" to ByteArray(5000) { 3 }) else emptyArray())
)

/** The document picker's side: a provider that serves the cache folder with name and size. */
class TestDocumentProvider : FileProvider(R.xml.file_paths)

const val DOCUMENTS = "com.tordaro.installer.test.documents"

fun documentUri(file: File): Uri {
    val info = ProviderInfo().apply {
        authority = DOCUMENTS
        name = TestDocumentProvider::class.java.name
        packageName = context.packageName
        grantUriPermissions = true
    }
    shadowOf(context.packageManager).addOrUpdateProvider(info)
    Robolectric.buildContentProvider(TestDocumentProvider::class.java).create(info)
    return Uri.parse("content://$DOCUMENTS/cache/shared/${file.name}")
}

/** A PackageInstaller session that keeps what is written and, as on a phone, sends nothing on commit. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        gate.await()
        return ByteArrayOutputStream().also { written[name] = it }
    }

    @Implementation
    override fun fsync(out: OutputStream) {}

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }

    @Implementation
    override fun abandon() {
        abandoned = true
    }

    companion object {
        val written = linkedMapOf<String, ByteArrayOutputStream>()
        var committed: IntentSender? = null
        var abandoned = false
        /** Holds each write until a test opens it, as a slow install would. */
        var gate = CountDownLatch(0)

        fun reset() {
            written.clear(); committed = null; abandoned = false; gate = CountDownLatch(0)
        }

        /** The system's answer to the committed session. */
        fun sendStatus(status: Int, fill: Intent.() -> Unit = {}) {
            committed!!.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(fill), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/**
 * A test starts on a phone with shared storage (all-files access granted), installs from this app
 * not allowed, no install event to replay to a new collector, and no recorded session.
 */
fun resetPhone() {
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    val field = InstallStatusReceiver::class.java.getDeclaredField("_events").apply { isAccessible = true }
    (field.get(null) as MutableSharedFlow<*>).resetReplayCache()
    RecordingSession.reset()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
