/*
 * Turns PackageInstaller status broadcasts into InstallEvent values on one process-wide shared
 * flow. onReceive reads the status, message, session id and package name, maps the status to a
 * single event, and passes it to emitEvent. The platform's extras are preferred over this app's
 * own extras. The flow replays the latest event, so a collector that subscribes after a broadcast
 * still receives the last outcome. A pending-user-action status also launches the system
 * confirmation screen before its event is emitted.
 */
package com.tordaro.installer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Receiver for package installation status updates from PackageInstaller API.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "InstallStatusReceiver"
        const val ACTION_INSTALL_STATUS = "com.tordaro.installer.ACTION_INSTALL_STATUS"
        const val EXTRA_SESSION_ID = "com.tordaro.installer.EXTRA_SESSION_ID"
        const val EXTRA_PACKAGE_NAME = "com.tordaro.installer.EXTRA_PACKAGE_NAME"

        // Shared flow of installation events
        private val _events = MutableSharedFlow<InstallEvent>(replay = 1, extraBufferCapacity = 32)
        /**
         * With replay of 1, each new subscriber first receives the most recent event, which may
         * belong to an earlier session, so collectors that care about one session must compare
         * sessionId.
         */
        val events: SharedFlow<InstallEvent> = _events.asSharedFlow()

        /**
         * This scope is never cancelled and lives for the process; only emitEvent uses it, when
         * the buffer cannot take an event at once.
         */
        private val scope = CoroutineScope(Dispatchers.Main.immediate)

        fun emitEvent(event: InstallEvent) {
            // The suspending emit runs only when the buffer is full and tryEmit has not emitted.
            if (!_events.tryEmit(event)) scope.launch {
                _events.emit(event)
            }
        }

        /**
         * Returns a user-friendly status description based on PackageInstaller status code.
         */
        fun getStatusMessage(status: Int, rawMessage: String?): String {
            // For example, STATUS_FAILURE_STORAGE with raw message "x" yields "...insufficient
            // storage space (x)."; a null or empty raw message drops the parentheses.
            val detail = if (rawMessage.isNullOrEmpty()) "" else " (${rawMessage})"
            return when (status) {
                PackageInstaller.STATUS_SUCCESS -> "Installation completed successfully."
                PackageInstaller.STATUS_FAILURE -> "Installation failed${detail}."
                PackageInstaller.STATUS_FAILURE_BLOCKED -> "Installation was blocked by device security policy or administrator${detail}."
                PackageInstaller.STATUS_FAILURE_CONFLICT -> "Conflicting package already installed with differing signature or version${detail}."
                PackageInstaller.STATUS_FAILURE_INVALID -> "The package is invalid, corrupt, or unsupported${detail}."
                PackageInstaller.STATUS_FAILURE_STORAGE -> "Installation failed due to insufficient storage space${detail}."
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "The app is incompatible with this device or ABI architecture${detail}."
                PackageInstaller.STATUS_FAILURE_ABORTED -> "Installation was cancelled by the user${detail}."
                else -> "Installation failed with code $status${detail}."
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no status defaults to STATUS_FAILURE, so it reaches the else branch and
        // becomes a Failed event.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // The platform session id wins; the app's own extra is the fallback, and -1 means neither
        // extra was present.
        val sessionId = intent.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            intent.getIntExtra(EXTRA_SESSION_ID, -1)
        )
        // The package name follows the same order and stays null when neither extra is set.
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            ?: intent.getStringExtra(EXTRA_PACKAGE_NAME)

        Log.i(TAG, "Received installation callback: status=$status, sessionId=$sessionId, package=$packageName, message=$message")

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // User action required to confirm installation
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later use the typed getter; older versions need the deprecated
                    // untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }

                if (confirmIntent != null) {
                    // NEW_TASK is needed to start an activity from a receiver context.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // A launch failure is only logged, and PendingUserAction is still emitted
                        // afterwards, so collectors hear about the waiting session even if no
                        // screen appeared.
                        context.startActivity(confirmIntent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to launch user confirmation activity", e)
                    }
                    emitEvent(InstallEvent.PendingUserAction(sessionId, confirmIntent, packageName))
                } else {
                    // A pending status with no intent becomes Failed while still carrying the
                    // pending status code.
                    emitEvent(InstallEvent.Failed(sessionId, status, "Missing user confirmation intent", packageName))
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Package $packageName installed successfully!")
                emitEvent(InstallEvent.Success(sessionId, packageName))
            }

            // Aborted is routed to Cancelled ahead of the else branch, so getStatusMessage's
            // aborted text is never produced here.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.w(TAG, "Installation cancelled by user for package $packageName")
                emitEvent(InstallEvent.Cancelled(sessionId, packageName))
            }

            else -> {
                // This covers STATUS_FAILURE, the other listed failure codes and any unknown code.
                val formattedMessage = getStatusMessage(status, message)
                Log.e(TAG, "Installation failed: $formattedMessage")
                emitEvent(InstallEvent.Failed(sessionId, status, formattedMessage, packageName))
            }
        }
    }
}
