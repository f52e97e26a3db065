/*
 * Copies OBB payloads out of a ZIP archive into a per-package directory under the external storage
 * OBB root. It works either by random access through a ZipFile with a known list of entries, or by
 * reading a ZipInputStream in order. Both extract methods resolve the destination and refuse a
 * package-derived path that escapes that root. Each entry is written to a timestamped temp file
 * beside its target, then renamed or copied into place. Progress goes to an optional callback
 * after every buffer, followed by one final call labelled Complete, and failures come back as an
 * ObbExtractionResult listing the files finished so far.
 */
package com.tordaro.installer.extractor

import android.os.Environment
import com.tordaro.installer.model.ObbFileInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Extracts OBB files from a ZIP file or a stream to the system OBB directory.
 *
 * OBB files are placed at: /Android/obb/{packageName}/
 *
 * Performance notes:
 * - Uses streaming buffers of 64KB
 * - Reports progress during extraction
 * - Checks available storage before extraction
 */
class ObbExtractor {

    companion object {
        private const val BUFFER_SIZE = 64 * 1024 // 64KB buffer for large file I/O

        /**
         * Gets the standard OBB directory for a package.
         */
        fun getDefaultObbDir(packageName: String): File {
            // Only builds the path and does not create it. Callers create it and check it with
            // isWithinDirectory, since a package name containing .. can point the result outside
            // Android/obb.
            val externalStorage = Environment.getExternalStorageDirectory()
            return File(externalStorage, "Android/obb/$packageName")
        }
    }

    /**
     * Extract OBB files to the standard OBB directory (or a custom one).
     *
     * @param zipFile The source ZIP file
     * @param obbFiles List of OBB file info objects
     * @param targetDirectory Override target directory (null = use default)
     * @param onProgress Progress callback: (bytesWritten, totalBytes, fileName, fraction)
     * @return ObbExtractionResult with list of extracted file paths
     */
    fun extractObbFiles(
        zipFile: ZipFile,
        obbFiles: List<ObbFileInfo>,
        targetDirectory: File? = null,
        onProgress: ((Long, Long, String, Float) -> Unit)? = null
    ): ObbExtractionResult {
        // An empty list succeeds without touching storage, so no directory is created and no
        // progress callback fires.
        if (obbFiles.isEmpty()) {
            return ObbExtractionResult(success = true, bytesExtracted = 0L)
        }

        // The expected total comes from the sizes in the list, not from the archive, and drives
        // both the space check and the progress fraction.
        val totalBytes = obbFiles.sumOf { it.size }
        // The first directory creation and the space check use only the first entry's package.
        // Entries for other packages are resolved again inside the loop.
        val packageName = obbFiles.first().packageName
        val baseDestDir = targetDirectory ?: getDefaultObbDir(packageName)
        // A caller-supplied directory is used as given; only the default, package-derived path is
        // confined to the OBB root.
        if (targetDirectory == null && !isWithinDirectory(obbRootDir(), baseDestDir)) {
            return ObbExtractionResult(
                success = false,
                errorMessage = "Invalid package name for OBB directory: $packageName"
            )
        }

        // Create directory if needed
        if (!baseDestDir.exists()) {
            baseDestDir.mkdirs()
        }

        // Check available storage
        val freeSpace = baseDestDir.usableSpace
        // The check is skipped when either number is zero or less, so zero listed sizes or an
        // unreported free space never block extraction. Example: 300 MB required with 200 MB
        // usable fails before any file is written.
        if (totalBytes > 0 && freeSpace > 0 && freeSpace < totalBytes) {
            return ObbExtractionResult(
                success = false,
                errorMessage = "Insufficient storage space. Required: ${totalBytes / (1024 * 1024)} MB, " +
                        "Available: ${freeSpace / (1024 * 1024)}"
            )
        }

        var totalBytesWritten = 0L
        val extractedFiles = mutableListOf<File>()
        val buffer = ByteArray(BUFFER_SIZE)

        for (obbInfo in obbFiles) {
            // Looks the entry up by its exact name first, then with backslashes turned into
            // slashes, so a listed main\x.obb still finds main/x.obb. A miss ends the whole run
            // and reports the files already finished.
            val zipEntry = zipFile.getEntry(obbInfo.zipEntryName)
                ?: zipFile.getEntry(obbInfo.zipEntryName.replace('\\', '/'))
                ?: return ObbExtractionResult(
                    success = false,
                    extractedFiles = extractedFiles,
                    bytesExtracted = totalBytesWritten,
                    errorMessage = "OBB entry not found in archive: ${obbInfo.zipEntryName}"
                )

            // Target directory for this OBB
            val destDir = targetDirectory ?: getDefaultObbDir(obbInfo.packageName)
            if (targetDirectory == null && !isWithinDirectory(obbRootDir(), destDir)) {
                return ObbExtractionResult(
                    success = false,
                    extractedFiles = extractedFiles,
                    bytesExtracted = totalBytesWritten,
                    errorMessage = "Invalid package name for OBB directory: ${obbInfo.packageName}"
                )
            }
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    return ObbExtractionResult(
                        success = false,
                        extractedFiles = extractedFiles,
                        bytesExtracted = totalBytesWritten,
                        errorMessage = "Failed to create target directory: ${destDir.absolutePath}"
                    )
                }
            }

            // A file name that resolves outside destDir, for example one containing ../, is
            // rejected. The temp name gets the same check because it is built from that name.
            val outputFile = File(destDir, obbInfo.fileName)
            // The millisecond suffix keeps the temp file apart from the output, so an existing OBB
            // stays in place until the new copy is fully written.
            val tempFile = File(destDir, "${obbInfo.fileName}.tmp_${System.currentTimeMillis()}")
            if (!isWithinDirectory(destDir, outputFile) || !isWithinDirectory(destDir, tempFile)) {
                return ObbExtractionResult(
                    success = false,
                    extractedFiles = extractedFiles,
                    bytesExtracted = totalBytesWritten,
                    errorMessage = "Invalid OBB file name: ${obbInfo.fileName}"
                )
            }

            try {
                zipFile.getInputStream(zipEntry).use { input ->
                    FileOutputStream(tempFile).use { output ->
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesWritten += bytesRead

                            // The fraction covers the whole batch, not one file: with 200 MB
                            // expected and 50 MB written it is 0.25. coerceIn caps it at 1 when
                            // listed sizes understate the real entries, and 0.5 is sent when the
                            // listed total is zero.
                            val fraction = if (totalBytes > 0) {
                                (totalBytesWritten.toFloat() / totalBytes).coerceIn(0f, 1f)
                            } else 0.5f

                            onProgress?.invoke(
                                totalBytesWritten,
                                totalBytes,
                                obbInfo.fileName,
                                fraction
                            )
                        }
                        output.flush()
                    }
                }

                // Move temp file to final destination
                if (outputFile.exists()) {
                    // The old file is removed first because File.renameTo can fail onto an
                    // existing target on some file systems. If the rename still fails, the bytes
                    // are copied and the temp file deleted.
                    outputFile.delete()
                }
                if (!tempFile.renameTo(outputFile)) {
                    // Fallback: copy then delete
                    tempFile.copyTo(outputFile, overwrite = true)
                    tempFile.delete()
                }

                extractedFiles.add(outputFile)

            } catch (e: Exception) {
                // Clean up temp file on failure
                if (tempFile.exists()) tempFile.delete()

                // Earlier files stay on disk and are listed in the result; only this entry's temp
                // file is removed.
                return ObbExtractionResult(
                    success = false,
                    extractedFiles = extractedFiles,
                    bytesExtracted = totalBytesWritten,
                    errorMessage = "Extraction failed for ${obbInfo.fileName}: ${e.message}"
                )
            }
        }

        onProgress?.invoke(totalBytesWritten, totalBytes, "Complete", 1.0f)

        return ObbExtractionResult(
            success = true,
            extractedFiles = extractedFiles,
            bytesExtracted = totalBytesWritten
        )
    }

    private fun obbRootDir(): File =
        File(Environment.getExternalStorageDirectory(), "Android/obb")

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. The appended separator stops a sibling such as obbx from matching obb, and a candidate
     * equal to the base itself fails. Example: a package name of ../data resolves to Android/data
     * and is rejected. An IOException while resolving counts as outside.
     */
    private fun isWithinDirectory(baseDir: File, candidate: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            candidate.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * Extract OBB files directly from a stream to the target directory.
     *
     * @param inputStream The ZIP file input stream
     * @param packageName Target package name for OBB directory
     * @param targetDirectory Custom target directory
     * @param onProgress Progress callback
     * @return ObbExtractionResult
     */
    fun extractObbFromStream(
        inputStream: InputStream,
        packageName: String,
        targetDirectory: File? = null,
        onProgress: ((Long, Long, String, Float) -> Unit)? = null
    ): ObbExtractionResult {
        // Unlike extractObbFiles there is no free-space check, because the stream gives no total
        // size in advance.
        val destDir = targetDirectory ?: getDefaultObbDir(packageName)
        if (targetDirectory == null && !isWithinDirectory(obbRootDir(), destDir)) {
            return ObbExtractionResult(
                success = false,
                errorMessage = "Invalid package name for OBB directory: $packageName"
            )
        }
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                return ObbExtractionResult(
                    success = false,
                    errorMessage = "Cannot create directory: ${destDir.absolutePath}"
                )
            }
        }

        val extractedFiles = mutableListOf<File>()
        var totalBytesWritten = 0L
        val buffer = ByteArray(BUFFER_SIZE)
        var partialFile: File? = null
        // The wrapper is closed in the finally block, which also closes the caller's inputStream.
        val zis = ZipInputStream(BufferedInputStream(inputStream))

        try {
            var entry: ZipEntry?
            while (zis.nextEntry.also { entry = it } != null) {
                val currentEntry = entry!!

                // Backslashes are turned into slashes so that File(...).name drops the folder part
                // of either path style.
                val normalizedName = currentEntry.name.replace('\\', '/')
                if (currentEntry.isDirectory) {
                    zis.closeEntry()
                    continue
                }

                // Only entries ending in .obb, in any letter case, are written; all other entries
                // are skipped unread.
                if (!normalizedName.endsWith(".obb", ignoreCase = true)) {
                    zis.closeEntry()
                    continue
                }

                // Only the last path segment is kept, so every OBB lands directly in destDir. Two
                // entries with the same final name overwrite each other in archive order.
                val fileName = File(normalizedName).name
                val outputFile = File(destDir, fileName)
                val tempFile = File(destDir, "${fileName}.tmp_${System.currentTimeMillis()}")
                // Kept so the catch block can delete a half-written temp file.
                partialFile = tempFile

                FileOutputStream(tempFile).use { output ->
                    var bytesRead: Int
                    while (zis.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesWritten += bytesRead
                        // The total is passed as -1 and the fraction fixed at 0.5 because the full
                        // size is unknown while streaming.
                        onProgress?.invoke(totalBytesWritten, -1, fileName, 0.5f)
                    }
                    output.flush()
                }

                // Move temp file to final destination
                if (outputFile.exists()) outputFile.delete()
                if (!tempFile.renameTo(outputFile)) {
                    tempFile.copyTo(outputFile, overwrite = true)
                    tempFile.delete()
                }

                extractedFiles.add(outputFile)
                zis.closeEntry()
            }

            // The final call reports the written bytes as their own total, the only point in this
            // method where the fraction is 1.
            onProgress?.invoke(totalBytesWritten, totalBytesWritten, "Complete", 1.0f)

            return ObbExtractionResult(
                success = true,
                extractedFiles = extractedFiles,
                bytesExtracted = totalBytesWritten
            )

        } catch (e: Exception) {
            // A renamed temp file is gone already; a partial one is removed.
            partialFile?.delete()
            return ObbExtractionResult(
                success = false,
                extractedFiles = extractedFiles,
                bytesExtracted = totalBytesWritten,
                errorMessage = "Stream extraction failed: ${e.message}"
            )
        } finally {
            zis.close()
        }
    }
}
