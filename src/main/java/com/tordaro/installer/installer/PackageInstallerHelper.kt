/*
 * Hands one or more APKs to the Android PackageInstaller as a single session, either from a parsed
 * XAPK bundle read through a stream provider or from APK files on disk. Both paths do the same
 * steps. They build session params (package name, label, size and version-gated options), create
 * and open a session, and stream each APK into a named session entry while reporting cumulative
 * progress. They then commit with a broadcast PendingIntent aimed at InstallStatusReceiver. The
 * suspend entry points only move the blocking sync variants onto Dispatchers.IO. Any exception
 * abandons the session, the session is always closed, and success returns the session id, whose
 * final outcome arrives later at the receiver.
 */
package com.tordaro.installer.installer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.tordaro.installer.extractor.ApkStreamProvider
import com.tordaro.installer.model.ParsedXapk
import com.tordaro.installer.receiver.InstallStatusReceiver
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no per-install state; each session, byte counter and buffer is local to a single call.
 */
class PackageInstallerHelper(private val context: Context) {

    companion object {
        private const val TAG = "PackageInstallerHelper"
        /**
         * A 64 KiB copy buffer, so progress fires once per read: a 10 MB APK gives at least 160
         * callbacks.
         */
        private const val BUFFER_SIZE = 65536
    }

    /**
     * Re-read from the PackageManager on every access rather than cached.
     */
    private val packageInstaller: PackageInstaller
        get() = context.packageManager.packageInstaller

    /**
     * Check if the app has permission to install packages (required on Oreo+)
     */
    fun canRequestPackageInstalls(): Boolean {
        // Before Oreo there is no per-app check for this permission, so the method simply reports
        // true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Get intent to request install permission from user
     */
    fun getManageUnknownAppSourcesIntent(): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The package: URI opens the settings page for this app itself, and NEW_TASK lets
                // the intent start from a non-Activity context.
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            // Older versions have no per-app screen and fall back to the general security
            // settings.
            Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Install APKs from ParsedXapk using PackageInstaller session.
     * Must be called from a coroutine (suspend) because it streams files in IO context.
     */
    suspend fun installXapk(
        parsedXapk: ParsedXapk,
        streamProvider: ApkStreamProvider,
        onProgress: ((bytesWritten: Long, totalBytes: Long, currentApk: String, progress: Float) -> Unit)? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Only switches to the IO dispatcher; all the work and error handling live in the sync
        // variant.
        installXapkSync(parsedXapk, streamProvider, onProgress)
    }

    /**
     * Synchronous variant of [installXapk] for callers running off the main thread.
     * Do not call from the main thread.
     */
    fun installXapkSync(
        parsedXapk: ParsedXapk,
        streamProvider: ApkStreamProvider,
        onProgress: ((bytesWritten: Long, totalBytes: Long, currentApk: String, progress: Float) -> Unit)? = null
    ): Result<Int> {
        val apkFiles = parsedXapk.apkFiles
        if (apkFiles.isEmpty()) {
            return Result.failure(IllegalArgumentException("No APK files found to install"))
        }

        // Used both as the session size hint and as the denominator for every progress fraction.
        val totalBytes = parsedXapk.getTotalApkSize()
        // Stays -1 in the error log when createSession itself throws.
        var sessionId = -1
        var session: PackageInstaller.Session? = null

        return try {
            val params = createSessionParams(parsedXapk)
            sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            var overallWritten = 0L

            // Write each APK to the session
            for (apk in apkFiles) {
                val entryName = apk.sessionEntryName
                Log.d(TAG, "Writing APK $entryName (${apk.size} bytes) to session $sessionId")

                // Each APK's input and output streams are closed by use before the next APK
                // starts, and openWrite declares apk.size as the entry length.
                streamProvider.openApkStream(apk).use { input ->
                    session.openWrite(entryName, 0, apk.size).use { output ->
                        overallWritten = copyStreamWithProgress(
                            input, output, session, overallWritten, totalBytes, entryName, onProgress
                        )
                        // Syncs the entry's bytes to storage before its stream is closed and
                        // before any commit.
                        session.fsync(output)
                    }
                }
            }

            // Reached only if every APK was written without throwing; otherwise the catch abandons
            // the session and nothing is committed.
            commitSession(session, sessionId, parsedXapk.packageName)

            // Success means the commit was handed to the system, not that the install finished;
            // the result comes through the broadcast.
            Result.success(sessionId)
        } catch (e: Exception) {
            Log.e(TAG, "Error during package installation session $sessionId", e)
            // Abandon has its own try so an error there cannot replace the original exception in
            // the returned failure.
            try {
                session?.abandon()
            } catch (_: Exception) { }
            Result.failure(e)
        } finally {
            // Runs after both success and failure; close errors are swallowed so they never change
            // the returned Result.
            try {
                session?.close()
            } catch (_: Exception) { }
        }
    }

    /**
     * Install APK files directly from disk
     */
    suspend fun installApkFiles(
        packageName: String,
        apkFiles: List<File>,
        appLabel: String? = null,
        onProgress: ((bytesWritten: Long, totalBytes: Long, currentApk: String, progress: Float) -> Unit)? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        installApkFilesSync(packageName, apkFiles, appLabel, onProgress)
    }

    /**
     * Synchronous variant of [installApkFiles] for callers on a worker thread.
     */
    fun installApkFilesSync(
        packageName: String,
        apkFiles: List<File>,
        appLabel: String? = null,
        onProgress: ((bytesWritten: Long, totalBytes: Long, currentApk: String, progress: Float) -> Unit)? = null
    ): Result<Int> {
        if (apkFiles.isEmpty()) {
            return Result.failure(IllegalArgumentException("No APK files provided"))
        }

        // The sum of file lengths drives both setSize and progress; a missing file counts as 0
        // bytes here and then fails when opened below.
        val totalBytes = apkFiles.sumOf { it.length() }
        var session: PackageInstaller.Session? = null

        return try {
            // Built like createSessionParams, but the label comes from the argument and no icon is
            // set.
            @Suppress("DEPRECATION")
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                if (packageName.isNotEmpty()) {
                    setAppPackageName(packageName)
                }
                if (!appLabel.isNullOrEmpty()) {
                    setAppLabel(appLabel)
                }
                if (totalBytes > 0) {
                    setSize(totalBytes)
                }
            }
            configureModernParams(params)

            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            var overallWritten = 0L
            for (file in apkFiles) {
                // Files named like "base", or a lone file, go in as the base APK
                val entryName = if (file.name.contains("base", ignoreCase = true) || apkFiles.size == 1) {
                    "base.apk"
                } else {
                    file.name
                }
                FileInputStream(file).use { input ->
                    session.openWrite(entryName, 0, file.length()).use { output ->
                        overallWritten = copyStreamWithProgress(
                            input, output, session, overallWritten, totalBytes, entryName, onProgress
                        )
                        session.fsync(output)
                    }
                }
            }

            commitSession(session, sessionId, packageName)

            Result.success(sessionId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to install APK files", e)
            try { session?.abandon() } catch (_: Exception) { }
            Result.failure(e)
        } finally {
            try { session?.close() } catch (_: Exception) { }
        }
    }

    /**
     * Empty name or label and a non-positive size are left unset rather than passed through.
     */
    private fun createSessionParams(parsedXapk: ParsedXapk): PackageInstaller.SessionParams {
        @Suppress("DEPRECATION")
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (parsedXapk.packageName.isNotEmpty()) {
                setAppPackageName(parsedXapk.packageName)
            }
            if (parsedXapk.appName.isNotEmpty()) {
                setAppLabel(parsedXapk.appName)
            }
            parsedXapk.iconBitmap?.let { setAppIcon(it) }
            if (parsedXapk.getTotalApkSize() > 0) {
                setSize(parsedXapk.getTotalApkSize())
            }
        }
        configureModernParams(params)
        return params
    }

    /**
     * Each option is tried separately, so a rejection of one still lets the other apply and never
     * stops the install.
     */
    private fun configureModernParams(params: PackageInstaller.SessionParams) {
        // Ask to skip the user confirmation where the system allows it (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                @Suppress("DEPRECATION")
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            } catch (e: Exception) {
                // Not fatal, user action will just be displayed
                Log.d(TAG, "USER_ACTION_NOT_REQUIRED not accepted: ${e.message}")
            }
        }

        // Declare the package source (Android 14+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER)
            } catch (e: Exception) {
                Log.d(TAG, "Package source setting skipped: ${e.message}")
            }
        }
    }

    /**
     * Copy from input stream to output, reporting progress after every buffer via
     * [session.setStagingProgress] and the [onProgress] callback.
     */
    private fun copyStreamWithProgress(
        input: InputStream,
        output: OutputStream,
        session: PackageInstaller.Session,
        overallWritten: Long,
        totalBytes: Long,
        currentApk: String,
        onProgress: ((Long, Long, String, Float) -> Unit)?
    ): Long {
        // Starts from the bytes already written for earlier APKs so the returned count stays
        // cumulative.
        var writtenSoFar = overallWritten
        val buffer = ByteArray(BUFFER_SIZE)
        var read: Int
        while (input.read(buffer).also { read = it } != -1) {
            output.write(buffer, 0, read)
            writtenSoFar += read
            // With 32768 of 131072 bytes written the fraction is 0.25; an unknown total of 0 gives
            // a fixed 0.5, and overshoot is clamped to 1.
            val fraction = if (totalBytes > 0) (writtenSoFar.toFloat() / totalBytes).coerceIn(0f, 1f) else 0.5f
            try {
                // Staging-progress errors are ignored so they never interrupt the copy.
                session.setStagingProgress(fraction)
            } catch (_: Exception) { }
            onProgress?.invoke(writtenSoFar, totalBytes, currentApk, fraction)
        }
        // Flushed here so the caller's fsync sees every buffered byte.
        output.flush()
        return writtenSoFar
    }

    private fun commitSession(session: PackageInstaller.Session, sessionId: Int, packageName: String) {
        // An explicit component intent, so only InstallStatusReceiver in this app gets the status
        // broadcast.
        val callbackIntent = Intent(context, InstallStatusReceiver::class.java).apply {
            action = InstallStatusReceiver.ACTION_INSTALL_STATUS
            putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, sessionId)
            putExtra(InstallStatusReceiver.EXTRA_PACKAGE_NAME, packageName)
            // Also under the platform's session extra keys
            putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
        }

        // Mutable on Android 12+ so the system can add its status extras
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)

        // Using sessionId as the request code gives each session its own PendingIntent; with
        // FLAG_UPDATE_CURRENT a reused id would overwrite the earlier extras.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            sessionId,
            callbackIntent,
            flags
        )

        Log.i(TAG, "Committing installation session $sessionId for $packageName")
        // Returns at once; the system later fires the PendingIntent with the install status.
        session.commit(pendingIntent.intentSender)
    }
}
