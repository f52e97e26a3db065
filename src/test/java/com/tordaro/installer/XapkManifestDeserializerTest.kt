/*
 * Tests XapkManifestDeserializer through a Gson instance that has it registered for XapkManifest.
 * Each test feeds JSON with wrong, null or missing values to show which fields are read, converted
 * or left at a default. A non-object root gives XapkManifest(), while an empty object gets the
 * deserializer's own defaults. Mistyped values fall back instead of throwing, and the split and
 * expansion lists keep only entries that name a file.
 */
package com.tordaro.installer

import com.google.gson.GsonBuilder
import com.tordaro.installer.model.ExpansionConfig
import com.tordaro.installer.model.SplitApkConfig
import com.tordaro.installer.model.XapkManifest
import com.tordaro.installer.parser.XapkManifestDeserializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XapkManifestDeserializerTest {
    private val gson = GsonBuilder().registerTypeAdapter(XapkManifest::class.java, XapkManifestDeserializer()).create()

    private fun parse(json: String): XapkManifest = gson.fromJson(json, XapkManifest::class.java)

    @Test
    fun nonObjectRootGivesTheModelsDefaultsAndAnEmptyObjectItsOwn() {
        assertEquals(XapkManifest(), parse("[1, 2]"))
        val empty = parse("{}")
        assertEquals(
            listOf("0", "1.0", "21", "34"),
            listOf(empty.versionCode, empty.versionName, empty.minSdkVersion, empty.targetSdkVersion)
        )
    }

    @Test
    fun looselyTypedValuesAreReadOrFallBack() {
        val manifest = parse(
            """{"xapk_version":"abc","version_code":42,"min_sdk_version":"24","version_name":{"x":1},
               "name":null,"total_size":"big","permissions":["a.B",{"c":1},3]}"""
        )
        // abc cannot be read as a number, so xapk_version falls back to 1.
        assertEquals(1, manifest.xapkVersion)
        // A numeric version code is kept as the string 42 and is also readable as the Long 42.
        assertEquals("42", manifest.versionCode)
        assertEquals(42L, manifest.numericVersionCode)
        assertEquals("24", manifest.minSdkVersion)
        // An object where a string is expected gives the default, and a JSON null name gives the
        // empty string.
        assertEquals("1.0", manifest.versionName)
        assertEquals("", manifest.name)
        assertNull(manifest.totalSize)
        // Primitive items are kept, with the number 3 turned into its text, while the object item
        // is dropped.
        assertEquals(listOf("a.B", "3"), manifest.permissions)
        // numericVersionCode gives 0 when the code has non-digit characters, as in 12a.
        assertEquals(0L, parse("""{"version_code":"12a"}""").numericVersionCode)
        // Every wrongly typed field here is treated as absent, so the result equals the one for an
        // empty object.
        assertEquals(
            parse("{}"),
            parse("""{"package_name":{"a":1},"icon":[],"permissions":null,"split_apks":{"file":"a.apk"},"split_configs":"x","expansions":null}""")
        )
    }

    @Test
    fun splitsAsStringsOrObjectsAndEntriesWithoutAFileDropped() {
        val manifest = parse(
            """{"split_apks":["config/split_en.apk",{"file":"base.apk","id":"base"},{"id":"orphan"},{"file":"x.apk"}],
               "expansions":[{"file":"main.obb","install_path":"Android/obb/p/main.obb"},{"install_location":"EXTERNAL"}]}"""
        )
        // A plain string split takes its id from the file name without folder and .apk suffix, so
        // config/split_en.apk becomes split_en. An object without an id keeps null, and one
        // without a file is dropped.
        assertEquals(
            listOf(SplitApkConfig("config/split_en.apk", "split_en"), SplitApkConfig("base.apk", "base"), SplitApkConfig("x.apk", null)),
            manifest.splitApks
        )
        // Only the expansion that names a file survives, and its missing install_location becomes
        // null.
        assertEquals(listOf(ExpansionConfig("main.obb", null, "Android/obb/p/main.obb")), manifest.expansions)
    }
}
