package com.tordaro.installer.ui.state

import android.graphics.Bitmap

/**
 * Sealed interface hierarchy defining the UI screen states
 */
sealed interface UiScreenState {
    data object FileSelection : UiScreenState
    data class Parsing(val fileName: String) : UiScreenState
    data class Inspection(val data: InspectionData) : UiScreenState
    /**
     * iconBitmap is nullable, so a package without an icon can still be shown installing.
     */
    data class Installing(
        val appName: String,
        val iconBitmap: Bitmap?,
        val stage: InstallStage,
        val progress: Float,
        val currentDetail: String
    ) : UiScreenState
    data class Success(val appName: String, val packageName: String, val iconBitmap: Bitmap?) : UiScreenState
    /**
     * canRetry defaults to true, so a failure that cannot be retried must pass false explicitly.
     */
    data class Failure(val appName: String, val errorMessage: String, val canRetry: Boolean = true) : UiScreenState
}
