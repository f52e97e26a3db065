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
     * appIcon is nullable, so a package without an icon can still be shown installing.
     */
    data class Installing(
        val appName: String,
        val appIcon: Bitmap?,
        val stage: InstallStage,
        val overallProgress: Float,
        val statusMessage: String
    ) : UiScreenState
    data class Success(val appName: String, val packageName: String, val iconBitmap: Bitmap?) : UiScreenState
    /**
     * canRetry defaults to true, so a failure that cannot be retried must pass false explicitly.
     */
    data class Failure(val appName: String, val message: String, val canRetry: Boolean = true) : UiScreenState
}
