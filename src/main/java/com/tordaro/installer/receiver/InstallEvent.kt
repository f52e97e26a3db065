/*
 * Defines the closed set of installation outcomes the status receiver emits. Each outcome carries
 * the session id and a package name that may be null, so collectors can match events to sessions.
 */
package com.tordaro.installer.receiver

import android.content.Intent

/**
 * Model representing an installation session state change.
 */
sealed class InstallEvent {
    abstract val sessionId: Int
    abstract val packageName: String?

    data class Success(
        override val sessionId: Int,
        override val packageName: String?
    ) : InstallEvent()

    data class Failed(
        override val sessionId: Int,
        val statusCode: Int,
        val message: String,
        override val packageName: String?
    ) : InstallEvent()

    data class Cancelled(
        override val sessionId: Int,
        override val packageName: String?
    ) : InstallEvent()

    /**
     * Holds the same confirmation intent the receiver passed to startActivity, with
     * FLAG_ACTIVITY_NEW_TASK already added.
     */
    data class PendingUserAction(
        override val sessionId: Int,
        val confirmIntent: Intent,
        override val packageName: String?
    ) : InstallEvent()
}
