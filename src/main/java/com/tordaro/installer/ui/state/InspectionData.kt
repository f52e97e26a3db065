package com.tordaro.installer.ui.state

import android.net.Uri
import com.tordaro.installer.model.ParsedXapk

/**
 * Data representation combining file metadata with parsed manifest fields
 */
data class InspectionData(
    val parsedXapk: ParsedXapk,
    val uri: Uri,
    val fileName: String,
    val fileSize: Long
)
