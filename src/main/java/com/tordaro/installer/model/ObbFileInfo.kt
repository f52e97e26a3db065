package com.tordaro.installer.model

/**
 * Information about an OBB file within the XAPK archive.
 */
data class ObbFileInfo(
    val fileName: String,
    val zipEntryName: String,
    val targetPath: String,
    val size: Long = 0,
    val packageName: String
) {
    /**
     * Checks if this is a main OBB file.
     */
    fun isMain(): Boolean = fileName.startsWith("main.", ignoreCase = true)
    
    /**
     * Checks if this is a patch OBB file.
     */
    fun isPatch(): Boolean = fileName.startsWith("patch.", ignoreCase = true)
}
