/*
 * Checks ApkStreamProvider on a test XAPK, both from a file and from a document uri. It covers
 * extracting every APK to a cache folder, piping one APK into a stream, and the error for an entry
 * that is not in the archive.
 */
package com.tordaro.installer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.extractor.ApkStreamProvider
import com.tordaro.installer.model.ApkFileInfo
import com.tordaro.installer.parser.XapkParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApkStreamProviderTest {
    private val xapk = gameXapk()
    private val apks = XapkParser().parse(xapk).apkFiles

    @Test
    fun everyApkIsExtractedUnderItsSessionName() {
        val steps = mutableListOf<Pair<Int, Int>>()
        val files = ApkStreamProvider(xapk).use {
            it.extractAllApksToCache(apks, File(context.cacheDir, "apks")) { current, total, _ -> steps += current to total }
        }
        // The base APK is written as "base.apk" rather than under its archive name, and each file
        // keeps its exact bytes.
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), files.map { it.name })
        assertArrayEquals(ByteArray(3000) { 1 }, files[0].readBytes())
        assertArrayEquals(ByteArray(1500) { 2 }, files[1].readBytes())
        // The callback's (current, total) pairs are pinned exactly: 0 of 2, 1 of 2 twice, then 2
        // of 2.
        assertEquals(listOf(0 to 2, 1 to 2, 1 to 2, 2 to 2), steps)
    }

    @Test
    fun uriSourceIsStreamedAndAMissingEntryIsReported() {
        val uri = documentUri(xapk)
        val out = ByteArrayOutputStream()
        // pipeApkToStream returns the count of bytes copied, here the split's 1500.
        assertEquals(1500L, ApkStreamProvider(context, uri).use { it.pipeApkToStream(apks[1], out) })
        assertArrayEquals(ByteArray(1500) { 2 }, out.toByteArray())

        val missing = ApkFileInfo(fileName = "gone.apk", entryPath = "gone.apk")
        // Each source reports a missing entry as FileNotFoundException, but with its own message.
        val fromFile = assertThrows(FileNotFoundException::class.java) { ApkStreamProvider(xapk).use { it.openApkStream(missing) } }
        assertEquals("APK entry not found in archive: gone.apk", fromFile.message)
        val fromUri = assertThrows(FileNotFoundException::class.java) { ApkStreamProvider(context, uri).use { it.openApkStream(missing) } }
        assertEquals("Entry not found in stream: gone.apk", fromUri.message)
    }
}
