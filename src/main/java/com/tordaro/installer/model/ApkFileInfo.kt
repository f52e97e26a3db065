package com.tordaro.installer.model

/**
 * Information about an APK file within the XAPK archive.
 */
data class ApkFileInfo(
    val fileName: String,
    val entryPath: String,
    val size: Long = 0,
    val isBase: Boolean = false,
    val splitName: String? = null
) {
    /**
     * Gets the filename to use when adding to PackageInstaller session.
     * Uses the split config ID for split APKs, base.apk for base APK.
     */
    val sessionEntryName: String get() {
        // isBase is tested before splitName, so a base entry that also has a splitName is still named
        // "base.apk".
        return when {
            isBase -> "base.apk"
            splitName != null -> "$splitName.apk"
            else -> fileName
        }
    }
}
