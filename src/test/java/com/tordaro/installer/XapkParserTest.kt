/*
 * Tests XapkParser on small zip archives, where each APK is 100 zero bytes so that only names and
 * manifest content matter. It shows that parsing a File and an InputStream give the same package,
 * and how one APK is chosen as base and named base.apk for the session. It also shows how package
 * details come from the APK name when there is no manifest, and from a manifest in a subfolder.
 * Finally it covers how declared and undeclared OBBs get their target paths and sizes, and how the
 * icon and total size are found.
 */
package com.tordaro.installer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.parser.XapkParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class XapkParserTest {
    private val parser = XapkParser()
    private val apk = ByteArray(100)

    private fun manifest(json: String) = "manifest.json" to json.toByteArray()

    /**
     * Each call rewrites t.xapk in shared storage, replacing the previous test archive.
     */
    private fun parse(vararg entries: Pair<String, ByteArray>) = parser.parse(zipFile("t.xapk", *entries))

    @Test
    fun fileAndStreamGiveTheSamePackage() {
        val file = gameXapk(obb = true)
        val fromFile = parser.parse(file)
        val fromStream = file.inputStream().use { parser.parse(it) }
        // Two reads produce two separate icon arrays, so the icon is cleared for the whole-object
        // comparison and its bytes are compared on their own.
        assertEquals(fromFile.copy(iconBytes = null), fromStream.copy(iconBytes = null))
        assertArrayEquals(fromFile.iconBytes, fromStream.iconBytes)
    }

    @Test
    fun baseApkByIdOrNameOrAloneAndOneIsAlwaysBase() {
        fun sessionNames(vararg entries: Pair<String, ByteArray>) = parse(*entries).apkFiles.map { it.sessionEntryName }
        // No split has the id base, so the first listed file becomes base.apk, and the others are
        // named from their id, here config.b.apk.
        assertEquals(
            listOf("base.apk", "config.b.apk"),
            sessionNames(manifest("""{"split_apks":[{"file":"a.apk"},{"file":"b.apk","id":"config.b"}]}"""), "a.apk" to apk, "b.apk" to apk)
        )
        // With no splits in the manifest, the APK whose name contains base is taken as base, and
        // the other keeps its own file name.
        assertEquals(listOf("base.apk", "split_x.apk"), sessionNames(manifest("{}"), "app-base.apk" to apk, "split_x.apk" to apk))
        // A lone APK is base whatever its name.
        assertEquals(listOf("base.apk"), sessionNames(manifest("{}"), "whatever.apk" to apk))
        // Exactly one entry becomes base.apk even when none is declared base: x.apk, listed first,
        // takes it, and y.apk is named from its id two.
        assertEquals(
            listOf("base.apk", "two.apk"),
            sessionNames(manifest("""{"split_apks":[{"file":"x.apk","id":"one"},{"file":"y.apk","id":"two"}]}"""), "x.apk" to apk, "y.apk" to apk)
        )
    }

    @Test
    fun withoutManifestThePackageComesFromTheApkNameAndANestedManifestIsFound() {
        // There is no manifest.json, so the package-named APK supplies both package name and app
        // name, and the version name falls back to 1.0.0.
        val bare = parse("com.example.bare.apk" to apk, "config.xx.apk" to apk)
        assertEquals("com.example.bare", bare.packageName)
        assertEquals("com.example.bare", bare.appName)
        assertEquals("1.0.0", bare.versionName)
        // The package-named APK is the base, and config.xx.apk is a split.
        assertEquals(listOf(true, false), bare.apkFiles.map { it.isBase })

        // A manifest.json inside bundle/ is still found, and entry paths keep that folder.
        val nested = parse("bundle/manifest.json" to """{"package_name":"com.example.nested","name":"Nested"}""".toByteArray(), "bundle/base.apk" to apk)
        assertEquals("Nested", nested.appName)
        assertEquals("bundle/base.apk", nested.apkFiles.single().entryPath)
    }

    @Test
    fun declaredAndUndeclaredObbsWithTheirTargets() {
        val declared = "Android/obb/com.example.obb/main.1.com.example.obb.obb"
        val obbs = parse(
            manifest(
                """{"package_name":"com.example.obb","expansions":[{"file":"$declared","install_path":"$declared"},
                   {"file":"main.2.com.example.obb.obb"}]}"""
            ),
            "base.apk" to apk, declared to ByteArray(70), "extra/patch.1.com.example.obb.obb" to ByteArray(30)
        ).obbFiles.map { listOf(it.fileName, it.zipEntryName, it.targetPath, it.size) }
        // A declared expansion keeps its install_path. A declared one with no archive entry gets a
        // target under Android/obb/<package>/ and size 0. An OBB found in the archive but not
        // declared is added with its real size and the same kind of target.
        assertEquals(
            listOf(
                listOf("main.1.com.example.obb.obb", declared, declared, 70L),
                listOf("main.2.com.example.obb.obb", "main.2.com.example.obb.obb", "Android/obb/com.example.obb/main.2.com.example.obb.obb", 0L),
                listOf("patch.1.com.example.obb.obb", "extra/patch.1.com.example.obb.obb", "Android/obb/com.example.obb/patch.1.com.example.obb.obb", 30L)
            ),
            obbs
        )
    }

    @Test
    fun iconByManifestOrNameAndTotalSizeFromManifestOrSummed() {
        val logo = byteArrayOf(1, 2, 3)
        // The manifest's icon path wins over an icon.png entry, and its total_size is used as
        // given.
        val declared = parse(manifest("""{"icon":"art/logo.png","total_size":12345}"""), "art/logo.png" to logo, "icon.png" to pngBytes(), "base.apk" to apk)
        assertArrayEquals(logo, declared.iconBytes)
        assertEquals(12345L, declared.totalSize)

        val found = parse(manifest("{}"), "res/icon.png" to logo, "base.apk" to apk, "main.obb" to ByteArray(50))
        assertArrayEquals(logo, found.iconBytes)
        // Without total_size, only the APK and the OBB are summed, 100 + 50 = 150; the 3-byte icon
        // and the manifest are not counted. The icon is found as res/icon.png.
        assertEquals(150L, found.totalSize)

        // An empty icon name in the manifest falls back to the icon.png entry, on both the file
        // path and the stream path.
        val emptyName = zipFile("t.xapk", manifest("""{"icon":""}"""), "icon.png" to logo, "base.apk" to apk)
        assertArrayEquals(logo, parser.parse(emptyName).iconBytes)
        assertArrayEquals(logo, emptyName.inputStream().use { parser.parse(it) }.iconBytes)
    }
}
