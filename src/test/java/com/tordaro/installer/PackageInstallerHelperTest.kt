/*
 * Checks two failure paths of PackageInstallerHelper.installXapkSync, which writes parsed APKs
 * from an ApkStreamProvider into a PackageInstaller session that RecordingSession records. An
 * empty APK list fails before any session exists. An entry the archive lacks fails with
 * FileNotFoundException, after which the session is abandoned and never committed.
 */
package com.tordaro.installer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.extractor.ApkStreamProvider
import com.tordaro.installer.installer.PackageInstallerHelper
import com.tordaro.installer.model.ApkFileInfo
import com.tordaro.installer.parser.XapkParser
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class])
class PackageInstallerHelperTest {
    private val xapk by lazy { gameXapk() }

    @Before
    fun setUp() = resetPhone()

    @Test
    fun noApksFailsBeforeAnySessionIsMade() {
        val empty = XapkParser().parse(xapk).copy(apkFiles = emptyList())
        val result = ApkStreamProvider(xapk).use { PackageInstallerHelper(context).installXapkSync(empty, it) }
        assertEquals("No APK files found to install", result.exceptionOrNull()!!.message)
        // An empty mySessions shows that no session was even created.
        assertTrue(context.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun aStreamThatFailsMidwayAbandonsTheSession() {
        val parsed = XapkParser().parse(xapk)
        // gone.apk has no entry in the archive, so opening its stream fails during the install.
        val broken = parsed.copy(apkFiles = parsed.apkFiles + ApkFileInfo(fileName = "gone.apk", entryPath = "gone.apk", splitName = "gone"))
        val result = ApkStreamProvider(xapk).use { PackageInstallerHelper(context).installXapkSync(broken, it) }
        assertTrue(result.exceptionOrNull() is FileNotFoundException)
        assertTrue(RecordingSession.abandoned)
        assertNull(RecordingSession.committed)
    }
}
