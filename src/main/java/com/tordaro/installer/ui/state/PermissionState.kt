package com.tordaro.installer.ui.state

/**
 * Permission state model
 */
data class PermissionState(
    val canInstallUnknownApps: Boolean = false,
    val hasStorageAccess: Boolean = false,
    val hasNotificationPermission: Boolean = false
)
