/*
 * Drives the flow that installs an Android package from a user-picked document, from file
 * selection through parsing, inspection and installation to a final result, publishing each step
 * as a UiScreenState in uiState. loadUri copies the picked Uri into a local temp file and parses
 * it either as a plain APK or as an XAPK archive, storing the result in currentInspectionData,
 * cachedSourceFile and standaloneApk. startInstall reads that shared state, so it only does work
 * after a successful loadUri. It checks permissions, extracts OBB files and streams the APKs into
 * an installer session on the IO dispatcher. The final outcome arrives separately as
 * InstallStatusReceiver events, which observeInstallEvents turns into Success or Failure screens.
 */
package com.tordaro.installer.viewmodel

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tordaro.installer.extractor.ApkStreamProvider
import com.tordaro.installer.extractor.ObbExtractor
import com.tordaro.installer.installer.PackageInstallerHelper
import com.tordaro.installer.parser.XapkParser
import com.tordaro.installer.receiver.InstallEvent
import com.tordaro.installer.receiver.InstallStatusReceiver
import com.tordaro.installer.ui.state.InspectionData
import com.tordaro.installer.ui.state.InstallStage
import com.tordaro.installer.ui.state.PermissionState
import com.tordaro.installer.ui.state.UiScreenState
import com.tordaro.installer.ui.util.FileUtils
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Resolved from the Application on every access, so it is application-scoped and never tied to
     * an Activity.
     */
    private val context: Context get() = getApplication<Application>().applicationContext

    private val packageInstallerHelper = PackageInstallerHelper(context)
    private val xapkParser = XapkParser()
    private val obbExtractor = ObbExtractor()

    /**
     * Starts at FileSelection and moves through Parsing, Inspection, Installing, and then Success
     * or Failure; resetToHome returns it to FileSelection.
     */
    private val _uiState = MutableStateFlow<UiScreenState>(UiScreenState.FileSelection)
    val uiState: StateFlow<UiScreenState> = _uiState.asStateFlow()

    private val _permissionState = MutableStateFlow(PermissionState())
    val permissionState: StateFlow<PermissionState> = _permissionState.asStateFlow()

    private val _showUnknownSourcesDialog = MutableStateFlow(false)
    val showUnknownSourcesDialog: StateFlow<Boolean> = _showUnknownSourcesDialog.asStateFlow()

    private val _showStorageDialog = MutableStateFlow(false)
    val showStorageDialog: StateFlow<Boolean> = _showStorageDialog.asStateFlow()

    /**
     * Set only after a successful parse in loadUri and cleared by resetToHome; startInstall does
     * nothing while it is null, and the event observer reads it for the app name and icon.
     */
    private var currentInspectionData: InspectionData? = null

    // Local copy of the selected file, reused for parsing and installation
    private var cachedSourceFile: File? = null
    // True when the inspected package is a plain APK, which is installed from the file itself
    private var standaloneApk = false
    /**
     * Kept so that observeInstallEvents can cancel an earlier collector before starting a new one,
     * and so that onCleared can stop it.
     */
    private var installObserverJob: Job? = null

    /**
     * Property initializers run in declaration order before this block, so packageInstallerHelper
     * already exists when refreshPermissions calls it.
     */
    init {
        refreshPermissions()
        observeInstallEvents()
    }

    /**
     * Builds a fresh snapshot rather than patching the old one; it is called again by
     * startInstall, so a permission granted in system settings shows up on the next attempt.
     */
    fun refreshPermissions() {
        val canInstall = packageInstallerHelper.canRequestPackageInstalls()
        val storageGranted = checkStorageAccess()
        // Notification permission is only requested on Android 13+
        val notifyGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        _permissionState.value = PermissionState(
            canInstallUnknownApps = canInstall,
            hasStorageAccess = storageGranted,
            hasNotificationPermission = notifyGranted
        )
    }

    /**
     * On Android 11 (R) and later this checks all-files access, and on older versions the
     * WRITE_EXTERNAL_STORAGE runtime permission; startInstall only requires it when the package
     * has OBB files.
     */
    fun checkStorageAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun loadUri(uri: Uri) {
        viewModelScope.launch {
            // Get file name and size
            val fileName = FileUtils.queryFileName(context, uri)
            val fileSize = FileUtils.queryFileSize(context, uri)

            // The Parsing state is shown before the copy and parse start on the IO dispatcher, so
            // the screen updates while the slow work runs.
            _uiState.value = UiScreenState.Parsing(fileName)

            try {
                val parsed = withContext(Dispatchers.IO) {
                    // Copy file to local temp storage before parsing
                    val tempFile = FileUtils.copyUriToTempFile(context, uri, fileName)
                    cachedSourceFile = tempFile

                    // Reset before each parse so that a flag left by an earlier APK does not carry
                    // over. For a name ending in .apk, a null result from parseStandaloneApk falls
                    // through to XapkParser, so an archive named .apk is still read; any other
                    // extension goes straight to XapkParser.
                    standaloneApk = false
                    if (fileName.endsWith(".apk", ignoreCase = true)) {
                        FileUtils.parseStandaloneApk(context, tempFile)?.also { standaloneApk = true } ?: xapkParser.parse(tempFile)
                    } else {
                        xapkParser.parse(tempFile)
                    }
                }

                // If the provider reports no usable size (0 or less), the size summed by the
                // parser is used instead; for example, a Uri with an unknown length shows
                // parsed.totalSize.
                val inspectionData = InspectionData(
                    parsedXapk = parsed,
                    uri = uri,
                    fileName = fileName,
                    fileSize = if (fileSize > 0) fileSize else parsed.totalSize
                )
                currentInspectionData = inspectionData
                _uiState.value = UiScreenState.Inspection(inspectionData)

            } catch (e: Exception) {
                // Any exception from the copy or the parse ends here with canRetry false, because
                // no parsed data exists to retry an install with.
                Log.e(TAG, "Failed to parse package at $uri", e)
                _uiState.value = UiScreenState.Failure(
                    appName = fileName,
                    message = "Failed to read and parse package: ${e.localizedMessage ?: e.message}",
                    canRetry = false
                )
            }
        }
    }

    fun startInstall() {
        // A missing inspection returns silently, without any state change.
        val data = currentInspectionData ?: return
        val xapk = data.parsedXapk

        // Pre-flight permissions check
        refreshPermissions()
        // When the permission is missing, the method only raises the dialog flag and returns; the
        // user has to call startInstall again after granting it.
        if (!packageInstallerHelper.canRequestPackageInstalls()) {
            _showUnknownSourcesDialog.value = true
            return
        }

        // Storage access is needed only when OBB files must be extracted, so a package without OBB
        // files skips this check.
        if (xapk.hasObb && !checkStorageAccess()) {
            _showStorageDialog.value = true
            return
        }

        val iconBitmap = xapk.iconBitmap
        _uiState.value = UiScreenState.Installing(
            appName = xapk.appName,
            appIcon = iconBitmap,
            stage = InstallStage.PREPARING,
            overallProgress = 0f,
            statusMessage = "Preparing archive..."
        )

        // Runs on the IO dispatcher; StateFlow value assignments are safe from any thread, so
        // progress callbacks can publish state directly.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Copies from the Uri again only when no cached file exists; otherwise the copy
                // made during parsing is reused.
                val file = cachedSourceFile ?: FileUtils.copyUriToTempFile(context, data.uri, data.fileName)
                cachedSourceFile = file

                // --- Step 1: Extract OBB files ---
                if (xapk.hasObb) {
                    _uiState.value = UiScreenState.Installing(
                        appName = xapk.appName,
                        appIcon = iconBitmap,
                        stage = InstallStage.EXTRACTING_OBB,
                        overallProgress = 0f,
                        statusMessage = "Preparing OBB expansion extraction..."
                    )
                    // The zip is opened on the same local copy, and use closes it even when the
                    // failure branch returns early.
                    ZipFile(file).use { zipFile ->
                        val extractionResult = obbExtractor.extractObbFiles(
                            zipFile = zipFile,
                            obbFiles = xapk.obbFiles,
                            onProgress = { bytes, total, currentFile, progress ->
                                _uiState.value = UiScreenState.Installing(
                                    appName = xapk.appName,
                                    appIcon = iconBitmap,
                                    stage = InstallStage.EXTRACTING_OBB,
                                    overallProgress = progress * 0.4f, // 0% to 40%
                                    statusMessage = "Extracting $currentFile (${FileUtils.formatFileSize(bytes)} / ${FileUtils.formatFileSize(total)})"
                                )
                            }
                        )
                        if (!extractionResult.success) {
                            _uiState.value = UiScreenState.Failure(
                                appName = xapk.appName,
                                message = "OBB Extraction Failed: ${extractionResult.errorMessage}",
                                canRetry = true
                            )
                            return@launch
                        }
                    }
                }

                // --- Step 2: Stream APKs via Session Writer ---
                _uiState.value = UiScreenState.Installing(
                    appName = xapk.appName,
                    appIcon = iconBitmap,
                    stage = InstallStage.STREAMING_APKS,
                    overallProgress = if (xapk.hasObb) 0.4f else 0.05f,
                    statusMessage = "Opening package installer session..."
                )

                // use closes the provider on every exit from the block, including the
                // return@launch after a failed session.
                ApkStreamProvider(file).use { provider ->
                    val baseProgress = if (xapk.hasObb) 0.4f else 0.05f
                    // The APK stage spans from baseProgress to 0.9. With OBB files the base is 0.4
                    // and the delta is 0.5, and without them the base is 0.05 and the delta is
                    // 0.85, which leaves room for the 0.95 waiting stage and the 1.0 set on
                    // PendingUserAction.
                    val maxProgressDelta = 1f - baseProgress - 0.1f

                    // One callback is shared by both install paths, so progress scaling stays the
                    // same whichever path runs.
                    val onProgress = { written: Long, total: Long, currentFile: String, progress: Float ->
                            _uiState.value = UiScreenState.Installing(
                                appName = xapk.appName,
                                appIcon = iconBitmap,
                                stage = InstallStage.STREAMING_APKS,
                                overallProgress = progress * maxProgressDelta + baseProgress,
                                statusMessage = "Writing $currentFile (${FileUtils.formatFileSize(written)} / ${FileUtils.formatFileSize(total)})"
                            )
                        }
                    // A plain APK is the package itself: the file goes into the session as base.apk.
                    val streamingResult = if (standaloneApk) {
                        packageInstallerHelper.installApkFilesSync(xapk.packageName, listOf(file), xapk.appName, onProgress)
                    } else {
                        packageInstallerHelper.installXapkSync(parsedXapk = xapk, streamProvider = provider, onProgress = onProgress)
                    }

                    // A failed Result ends the coroutine with a retryable Failure, so the waiting
                    // state below is never shown for a session that did not commit.
                    if (streamingResult.isFailure) {
                        val err = streamingResult.exceptionOrNull()
                        _uiState.value = UiScreenState.Failure(
                            appName = xapk.appName,
                            message = "Installation Session Failed: ${err?.localizedMessage ?: err?.message}",
                            canRetry = true
                        )
                        return@launch
                    }
                }

                // --- Step 3: Installation Session committed, UI switches to waiting user confirmation ---
                _uiState.value = UiScreenState.Installing(
                    appName = xapk.appName,
                    appIcon = iconBitmap,
                    stage = InstallStage.WAITING_CONFIRMATION,
                    overallProgress = 0.95f,
                    statusMessage = "Awaiting system package manager verification..."
                )

            } catch (e: Exception) {
                // Catches exceptions from the copy, zip opening, extraction and streaming; all of
                // them are treated as retryable.
                Log.e(TAG, "Error executing installation", e)
                _uiState.value = UiScreenState.Failure(
                    appName = xapk.appName,
                    message = e.localizedMessage ?: "Unknown installation error occurred",
                    canRetry = true
                )
            }
        }
    }

    private fun observeInstallEvents() {
        installObserverJob?.cancel()
        installObserverJob = viewModelScope.launch {
            // collectLatest cancels handling of an older event when a newer one arrives; each
            // branch only assigns state, so the last event received decides the screen.
            InstallStatusReceiver.events.collectLatest { event ->
                val app = currentInspectionData?.parsedXapk
                // The name falls back from the parsed app name to the event's package name and
                // then to a fixed label, so events still display after resetToHome has cleared the
                // inspection.
                val name = app?.appName ?: event.packageName ?: "Application"
                val icon = app?.iconBitmap

                when (event) {
                    is InstallEvent.PendingUserAction -> {
                        _uiState.value = UiScreenState.Installing(
                            appName = name,
                            appIcon = icon,
                            stage = InstallStage.WAITING_CONFIRMATION,
                            overallProgress = 1f,
                            statusMessage = "Please confirm installation on the system prompt."
                        )
                    }
                    is InstallEvent.Success -> {
                        _uiState.value = UiScreenState.Success(
                            appName = name,
                            packageName = event.packageName ?: (app?.packageName ?: ""),
                            iconBitmap = icon
                        )
                    }
                    is InstallEvent.Failed -> {
                        _uiState.value = UiScreenState.Failure(
                            appName = name,
                            message = event.message,
                            canRetry = true
                        )
                    }
                    is InstallEvent.Cancelled -> {
                        // A cancellation is shown as a retryable failure with a fixed message
                        // rather than as a separate screen.
                        _uiState.value = UiScreenState.Failure(
                            appName = name,
                            message = "Installation was cancelled by the user.",
                            canRetry = true
                        )
                    }
                }
            }
        }
    }

    /**
     * The dialog flags are only cleared here; startInstall sets them but never resets them.
     */
    fun dismissUnknownSourcesDialog() {
        _showUnknownSourcesDialog.value = false
    }

    fun dismissStorageDialog() {
        _showStorageDialog.value = false
    }

    /**
     * After this call startInstall returns immediately until loadUri succeeds again; standaloneApk
     * is left as is but is reset at the start of the next parse.
     */
    fun resetToHome() {
        _uiState.value = UiScreenState.FileSelection
        currentInspectionData = null
        
        // Clean up cached file
        try {
            // Exceptions from deleting the temp copy are ignored, so cleanup can never block the
            // return to the home screen.
            cachedSourceFile?.delete()
        } catch (e: Exception) {}
        cachedSourceFile = null
    }

    /**
     * Cancels the event collector and removes the temp copy when the ViewModel is destroyed; the
     * reference is not cleared because the instance is no longer used.
     */
    override fun onCleared() {
        super.onCleared()
        installObserverJob?.cancel()
        try {
            cachedSourceFile?.delete()
        } catch (e: Exception) {}
    }

    companion object {
        /**
         * Tag used for the error logs in loadUri and startInstall.
         */
        private const val TAG = "MainViewModel"
    }
}
