/*
 * Installs an XAPK package from a file path or a content URI as a foreground service, reporting
 * progress through one notification. Each start command launches its own coroutine on the IO
 * scope. That coroutine parses the package metadata with XapkParser, extracts any OBB expansion
 * files with ObbExtractor, and then stages the APKs through PackageInstallerHelper using an
 * ApkStreamProvider opened on the same source. Any exception becomes a failure notification and an
 * InstallEvent.Failed emitted through InstallStatusReceiver. The shared runningInstalls counter
 * decides when the service may leave the foreground and stop.
 */
package com.tordaro.installer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.tordaro.installer.extractor.ApkStreamProvider
import com.tordaro.installer.extractor.ObbExtractor
import com.tordaro.installer.installer.PackageInstallerHelper
import com.tordaro.installer.parser.XapkParser
import com.tordaro.installer.receiver.InstallEvent
import com.tordaro.installer.receiver.InstallStatusReceiver
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XapkInstallService : Service() {

    companion object {
        private const val TAG = "XapkInstallService"
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "xapk_install_channel"
        const val ACTION_INSTALL = "com.tordaro.installer.action.INSTALL"
        const val EXTRA_FILE_URI = "com.tordaro.installer.extra.FILE_URI"
        const val EXTRA_FILE_PATH = "com.tordaro.installer.extra.FILE_PATH"

        /**
         * The URI travels as a string extra and is parsed again in onStartCommand, so it must
         * still be readable through applicationContext when the coroutine runs.
         */
        fun startInstall(context: Context, uri: Uri) {
            val intent = Intent(context, XapkInstallService::class.java).apply {
                action = ACTION_INSTALL
                putExtra(EXTRA_FILE_URI, uri.toString())
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun startInstall(context: Context, file: File) {
            val intent = Intent(context, XapkInstallService::class.java).apply {
                action = ACTION_INSTALL
                putExtra(EXTRA_FILE_PATH, file.absolutePath)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private lateinit var notificationManager: NotificationManager
    private lateinit var parser: XapkParser
    private lateinit var obbExtractor: ObbExtractor
    private lateinit var installerHelper: PackageInstallerHelper
    private val serviceJob = SupervisorJob()
    /**
     * Work runs on the IO dispatcher. The SupervisorJob keeps one failing install from cancelling
     * other installs running in the same service, and onDestroy cancels them all at once.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    /** Installs started and not yet finished; the last one to finish stops the service. */
    private val runningInstalls = AtomicInteger()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NotificationManager::class.java)
        parser = XapkParser()
        obbExtractor = ObbExtractor()
        installerHelper = PackageInstallerHelper(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first because startForegroundService requires the service to enter
        // the foreground promptly. It runs on every command, so a second install resets the shared
        // notification to 0 of 100.
        startForeground(NOTIFICATION_ID, createNotification("Starting installation...", 0, 100, true))

        val filePath = intent?.getStringExtra(EXTRA_FILE_PATH)
        val fileUriStr = intent?.getStringExtra(EXTRA_FILE_URI)

        // The counter is incremented before launch rather than inside the coroutine. Otherwise an
        // earlier install finishing in between could see zero and stop the service while this one
        // is still pending.
        runningInstalls.incrementAndGet()
        serviceScope.launch {
            try {
                // When both extras are present, the file path wins over the URI. With neither
                // extra, the throw lands in the catch below like any other failure.
                val xapkMeta = if (filePath != null) {
                    parser.parse(File(filePath))
                } else if (fileUriStr != null) {
                    parser.parse(applicationContext, Uri.parse(fileUriStr))
                } else {
                    throw IllegalArgumentException("No file path or URI provided to install service")
                }

                updateNotification("Installing ${xapkMeta.appName}", "Processing OBB expansions...", 10, 100, false)

                // 1. Extract OBB
                if (xapkMeta.hasObb) {
                    // A file allows random access through ZipFile with fractional progress. A URI
                    // only gives a forward stream, so progress is shown as indeterminate.
                    if (filePath != null) {
                        ZipFile(File(filePath)).use { zip ->
                            val obbResult = obbExtractor.extractObbFiles(zip, xapkMeta.obbFiles) { _, _, file, progress ->
                                val progInt = (progress * 40).toInt() // Map 0-1.0 to 10-50
                                // Example: progress 0.5 maps to progInt 20, so the bar shows 30 of
                                // 100.
                                updateNotification("Installing ${xapkMeta.appName}", "Extracting OBB: $file", 10 + progInt, 100, false)
                            }
                            if (!obbResult.success) {
                                // Throwing here skips APK staging entirely, so the app is never
                                // installed without its OBB data.
                                throw IllegalStateException("OBB extraction failed: ${obbResult.errorMessage}")
                            }
                        }
                    } else if (fileUriStr != null) {
                        val uri = Uri.parse(fileUriStr)
                        contentResolver.openInputStream(uri)?.use { inputStream ->
                            val obbResult = obbExtractor.extractObbFromStream(inputStream, xapkMeta.packageName) { _, _, file, _ ->
                                updateNotification("Installing ${xapkMeta.appName}", "Extracting OBB: $file", 30, 100, true)
                            }
                            if (!obbResult.success) {
                                throw IllegalStateException("OBB stream extraction failed: ${obbResult.errorMessage}")
                            }
                        }
                    }
                }

                // 2. Install APK(s) via Session
                updateNotification("Installing ${xapkMeta.appName}", "Staging APK packages...", 60, 100, false)

                // The provider is opened on the same source that was parsed, so the file-first
                // order chosen above is kept.
                val streamProvider = when {
                    filePath != null -> ApkStreamProvider(File(filePath))
                    fileUriStr != null -> ApkStreamProvider(applicationContext, Uri.parse(fileUriStr))
                    else -> throw IllegalStateException("Invalid source for APK streams")
                }

                streamProvider.use { provider ->
                    val installResult = installerHelper.installXapk(xapkMeta, provider) { _, _, file, progress ->
                        val progInt = (60 + progress * 35).toInt() // Map 0-1.0 to 60-95
                        updateNotification("Installing ${xapkMeta.appName}", "Staging $file", progInt, 100, false)
                    }
                    if (installResult.isFailure) {
                        // A failed Result is turned into an exception so that it reaches the
                        // single catch path below, with a generic message if the Result carries no
                        // cause.
                        throw installResult.exceptionOrNull() ?: Exception("Unknown session error")
                    }
                }

                // The notification is no longer ongoing at this point. The service does not wait
                // for the package manager's answer, and the coroutine ends here.
                updateNotification("Installing ${xapkMeta.appName}", "Awaiting system package manager...", 95, 100, true, ongoing = false)

            } catch (e: Exception) {
                Log.e(TAG, "Installation failed in background service", e)
                // With max and progress both 0 and indeterminate false, NotificationCompat shows
                // no progress bar, only the error text.
                updateNotification("Installation Failed", e.message ?: "Unknown error", 0, 0, false, ongoing = false)
                // The failure is also emitted as an event, so listeners learn of it through
                // InstallStatusReceiver and not only through the notification.
                InstallStatusReceiver.emitEvent(
                    InstallEvent.Failed(
                        -1,
                        -1,
                        e.message ?: "Installation service failure",
                        null
                    )
                )
            } finally {
                // DETACH leaves the last posted notification, such as the failure message, visible
                // after the service leaves the foreground; it is not ongoing, so it can be dismissed.
                if (runningInstalls.decrementAndGet() == 0) {
                    stopForeground(STOP_FOREGROUND_DETACH)
                    stopSelf()
                }
            }
        }

        // If the process is killed, the service is not restarted with a null intent, and an
        // interrupted install is not retried.
        return START_NOT_STICKY
    }

    /**
     * Builds only the first foreground notification. It is always ongoing and uses fixed body
     * text, which updateNotification replaces later.
     */
    private fun createNotification(title: String, progress: Int, max: Int, indeterminate: Boolean): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Processing package...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(max, progress, indeterminate)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * It reuses NOTIFICATION_ID, so each call replaces the foreground notification in place rather
     * than adding a new one. The ongoing flag defaults to true, and only the final success and
     * failure posts clear it.
     */
    private fun updateNotification(title: String, text: String, progress: Int, max: Int, indeterminate: Boolean, ongoing: Boolean = true) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(max, progress, indeterminate)
            .setOngoing(ongoing)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions, NotificationCompat
        // ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "XAPK Installation Service",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job cancels every install coroutine that is still running when the
        // service is destroyed.
        serviceJob.cancel()
    }
}
