package com.tordaro.installer.extractor

import android.content.Context
import android.net.Uri
import com.tordaro.installer.model.ApkFileInfo
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Stream provider for APKs nested inside ZIP/XAPK archives.
 * Supports extracting individual APKs into cache or streaming them directly to session/InputStream.
 */
class ApkStreamProvider : Closeable {

    companion object {
        private const val BUFFER_SIZE = 65536 // 64KB
    }

    private val context: Context?
    private val sourceUri: Uri?
    private val sourceFile: File?

    private var zipFile: ZipFile? = null

    /**
     * Constructor using a content Uri (via SAF).
     */
    constructor(context: Context, uri: Uri) {
        this.context = context.applicationContext
        this.sourceUri = uri
        // Note: We can open a ZipFile directly if it's a file:///... URI
        if (uri.scheme == "file" && uri.path != null) {
            val file = File(uri.path!!)
            this.sourceFile = file
            this.zipFile = ZipFile(file)
        } else {
            this.sourceFile = null
        }
    }

    /**
     * Constructor using a local file.
     */
    constructor(file: File) {
        this.sourceFile = file
        this.sourceUri = null
        this.context = null
        this.zipFile = ZipFile(file)
    }

    /**
     * Opens an InputStream for a specific entry within the archive.
     */
    fun openApkStream(apkInfo: ApkFileInfo): InputStream {
        // Case 1: Using standard ZipFile (File based)
        val currentZip = zipFile
        if (currentZip != null) {
            var entry: ZipEntry? = currentZip.getEntry(apkInfo.entryPath)
            if (entry == null) {
                // Try a normalized fallback
                entry = currentZip.getEntry(apkInfo.entryPath.replace('\\', '/'))
                if (entry == null) {
                    throw FileNotFoundException("APK entry not found in archive: ${apkInfo.entryPath}")
                }
            }
            return currentZip.getInputStream(entry)
        }

        // Case 2: Using ZipInputStream (Streaming based for pure SAF Uris)
        if (context != null && sourceUri != null) {
            // Since ZipInputStream reads sequentially, we must iterate from the beginning.
            val baseStream = context.contentResolver.openInputStream(sourceUri)
                ?: throw FileNotFoundException("Cannot open stream for URI: $sourceUri")

            val zipIn = ZipInputStream(BufferedInputStream(baseStream))
            var entry: ZipEntry?
            val targetEntryName = apkInfo.entryPath.replace('\\', '/')

            try {
                while (zipIn.nextEntry.also { entry = it } != null) {
                    val currentName = entry!!.name.replace('\\', '/')
                    // Match full entry path or simple filename match
                    if (currentName.equals(targetEntryName, ignoreCase = true) ||
                        File(currentName).name.equals(apkInfo.fileName, ignoreCase = true)
                    ) {
                        // Return wrapping stream that represents current entry
                        return zipIn
                    }
                    zipIn.closeEntry()
                }
            } catch (e: Exception) {
                zipIn.close()
                throw e
            }
            zipIn.close()
            throw FileNotFoundException("Entry not found in stream: ${apkInfo.entryPath}")
        }

        throw IllegalStateException("No valid source available to open APK stream")
    }

    /**
     * Copies the contents of an APK directly to the output stream (e.g. PackageInstaller session)
     */
    fun pipeApkToStream(
        apkInfo: ApkFileInfo,
        destination: OutputStream,
        onProgress: ((bytesWritten: Long, totalSize: Long) -> Unit)? = null
    ): Long {
        val input = openApkStream(apkInfo)
        var totalWritten = 0L
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead: Int

        try {
            while (input.read(buffer).also { bytesRead = it } != -1) {
                destination.write(buffer, 0, bytesRead)
                totalWritten += bytesRead
                onProgress?.invoke(totalWritten, apkInfo.size)
            }
            destination.flush()
        } finally {
            try {
                input.close()
            } catch (e: Exception) {
                // Ignore close issues
            }
        }
        return totalWritten
    }

    /**
     * Extracts the APK from the archive and saves it into a single location in the cache folder.
     */
    fun extractApkToCache(apkInfo: ApkFileInfo, destDir: File): File {
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        val destFile = File(destDir, apkInfo.sessionEntryName)
        val tempFile = File(destDir, "${apkInfo.sessionEntryName}.tmp")

        openApkStream(apkInfo).use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.copyTo(outputStream, BUFFER_SIZE)
                outputStream.flush()
            }
        }

        // Replace the target with the temp file
        if (destFile.exists()) {
            destFile.delete()
        }
        if (!tempFile.renameTo(destFile)) {
            // Fallback copy if rename fails
            tempFile.copyTo(destFile, overwrite = true)
            tempFile.delete()
        }
        return destFile
    }

    /**
     * Extracts all APKs in an archive list into the destination cache folder.
     */
    fun extractAllApksToCache(
        apkList: List<ApkFileInfo>,
        destDir: File,
        onProgress: ((current: Int, total: Int, fileName: String) -> Unit)? = null
    ): List<File> {
        val result = mutableListOf<File>()
        apkList.forEachIndexed { index, apk ->
            onProgress?.invoke(index, apkList.size, apk.fileName)
            val extractedFile = extractApkToCache(apk, destDir)
            result.add(extractedFile)
            onProgress?.invoke(index + 1, apkList.size, apk.fileName)
        }
        return result
    }

    override fun close() {
        try {
            zipFile?.close()
        } catch (e: Exception) {
            // Ignore
        }
        zipFile = null
    }
}
