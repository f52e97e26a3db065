package com.tordaro.installer.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Represents a fully parsed XAPK file with all metadata and file references.
 */
data class ParsedXapk(
    val manifest: XapkManifest,
    val packageName: String,
    val appName: String,
    val versionName: String,
    val versionCode: Long,
    val iconBytes: ByteArray? = null,
    val apkFiles: List<ApkFileInfo> = emptyList(),
    val obbFiles: List<ObbFileInfo> = emptyList(),
    val totalSize: Long = 0
) {
    /**
     * Checks if this is a split-APK XAPK.
     */
    val isSplitApk: Boolean 
        get() = apkFiles.size > 1 || apkFiles.any { !it.isBase }
    
    /**
     * Gets the base APK file.
     */
    val baseApk: ApkFileInfo? 
        get() = apkFiles.find { it.isBase } ?: apkFiles.firstOrNull()
    
    /**
     * Gets all split APK files (excluding base).
     */
    val splitApks: List<ApkFileInfo> 
        get() = apkFiles.filter { !it.isBase }
    
    /**
     * Checks if this XAPK has OBB files.
     */
    val hasObb: Boolean 
        get() = obbFiles.isNotEmpty()
    
    /**
     * Gets total size of all APK files.
     */
    fun getTotalApkSize(): Long =
        apkFiles.sumOf { it.size }
    
    /**
     * Gets total size of all OBB files.
     */
    val totalObbSize: Long 
        get() = obbFiles.sumOf { it.size }
    
    /**
     * Gets the icon bitmap from the icon bytes.
     */
    val iconBitmap: Bitmap? get() {
        // Null iconBytes gives null without attempting a decode.
        return iconBytes?.let { bytes ->
            try {
                // Decodes the whole array; data that is not a recognizable image makes this return
                // null rather than throw.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                // Any exception during decoding is also turned into null, so callers only need a
                // null check for "no usable icon".
                null
            }
        }
    }
}
