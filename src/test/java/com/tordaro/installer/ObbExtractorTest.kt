/*
 * Exercises ObbExtractor against the OBB-carrying game archive. It checks that a package name
 * which would leave Android/obb is refused on both the ZipFile path and the stream path, that an
 * entry missing from the archive is refused, and that progress is reported while the 5000-byte OBB
 * is written.
 */
package com.tordaro.installer

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.extractor.ObbExtractor
import com.tordaro.installer.model.ObbFileInfo
import com.tordaro.installer.parser.XapkParser
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ObbExtractorTest {
    /**
     * The property is lazy, so the archive is written only when a test first uses it, after setUp
     * has prepared storage.
     */
    private val xapk by lazy { gameXapk(obb = true) }

    @Before
    fun setUp() = resetPhone()

    @Test
    fun packageNameThatClimbsOutOfAndroidObbAndMissingEntryAreRefused() {
        val entry = "Android/obb/com.example.game/main.42.com.example.game.obb"
        ZipFile(xapk).use { zip ->
            val climbing = ObbFileInfo("main.obb", entry, "x", 10, "../../evil")
            assertEquals("Invalid package name for OBB directory: ../../evil", ObbExtractor().extractObbFiles(zip, listOf(climbing)).errorMessage)

            val missing = ObbExtractor().extractObbFiles(zip, listOf(ObbFileInfo("gone.obb", "gone.obb", "x", 10, "com.example.game")))
            assertFalse(missing.success)
            assertEquals("OBB entry not found in archive: gone.obb", missing.errorMessage)
        }
        // The stream path refuses the same name with the same message.
        val fromStream = xapk.inputStream().use { ObbExtractor().extractObbFromStream(it, "../../evil") }
        assertEquals("Invalid package name for OBB directory: ../../evil", fromStream.errorMessage)
    }

    @Test
    fun progressRisesToOneAsTheBytesLand() {
        val fractions = mutableListOf<Float>()
        val result = ZipFile(xapk).use { zip ->
            ObbExtractor().extractObbFiles(zip, XapkParser().parse(xapk).obbFiles) { _, _, _, fraction -> fractions += fraction }
        }
        assertTrue(result.success)
        assertEquals(5000L, result.bytesExtracted)
        assertEquals(5000L, result.extractedFiles.single().length())
        // Comparing the list with its sorted copy shows that the reported fractions never go down.
        assertEquals(fractions.sorted(), fractions)
        assertEquals(1f, fractions.last())
    }
}
