package com.tordaro.installer.extractor

import java.io.File

/**
 * Result of an OBB extraction operation.
 */
data class ObbExtractionResult(
    val success: Boolean,
    val extractedFiles: List<File> = emptyList(),
    val bytesExtracted: Long = 0,
    val errorMessage: String? = null
)
