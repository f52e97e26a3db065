/*
 * Lists the installation stages, each with a fixed title string; UiScreenState.Installing holds
 * the current one.
 */
package com.tordaro.installer.ui.state

/**
 * Installation pipeline stages
 */
enum class InstallStage(val title: String) {
    PREPARING("Preparing package..."),
    EXTRACTING_OBB("Extracting OBB expansion files..."),
    STREAMING_APKS("Installing APK packages..."),
    COMMITTING_SESSION("Committing installation session..."),
    WAITING_CONFIRMATION("Waiting for system confirmation...")
}
