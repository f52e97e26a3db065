/*
 * Runs the app's user flows through MainActivity under Robolectric. Packages are handed in as
 * document uris, through ACTION_VIEW intents or picker results, and screens are checked by their
 * visible text. RecordingSession shadows the installer session so the APK bytes written can be
 * checked, and its sendStatus delivers an install status broadcast, which drives the Installing,
 * Success and Failure screens. Each test starts from resetPhone, and the w411dp-h891dp qualifiers
 * give every test the same screen size. Because nodes are found by exact text, changing a label in
 * the screens breaks these tests.
 */
package com.tordaro.installer

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tordaro.installer.receiver.InstallStatusReceiver
import com.tordaro.installer.ui.util.FileUtils
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The jobs as a person does them, from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingSession::class], qualifiers = "w411dp-h891dp")
class AppFlowTest {
    /**
     * The empty rule launches nothing; it works with the activity that launch starts through
     * Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The home button's text, which is also clicked to open the picker.
     */
    private val home = "Select XAPK or APK file"
    /**
     * The Installing detail shown while an install waits for its status; tests wait for it before
     * sending one.
     */
    private val waiting = "Waiting for system confirmation..."

    @Before
    fun setUp() = resetPhone()

    /**
     * setup brings the activity to resumed, so its compose content exists before the first node
     * query. A null intent starts on the home screen.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Hands the file in as another app would, by a VIEW intent on its document uri.
     */
    private fun view(file: File) = Intent(Intent.ACTION_VIEW, documentUri(file))

    /** Opens [file] as another app hands it in and waits for its Inspection screen. */
    private fun inspect(file: File, appName: String): ActivityController<MainActivity> =
        launch(view(file)).also { compose.waitForText(appName) }

    /**
     * Makes the shadow package manager report that this app may request package installs.
     */
    private fun allowInstalls() = shadowOf(context.packageManager).setCanRequestPackageInstalls(true)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun assertShown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    @Test
    fun homeOffersPickerAndInstallSettingsUntilAllowed() {
        val controller = launch()
        assertShown(home, "Permission to install unknown apps is required")
        click("Allow installs")
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.tordaro.installer", settings.dataString)

        allowInstalls()
        // The card goes away only after a pause and a resume, which shows that the permission
        // state is read again when the activity resumes.
        controller.pause().resume()
        compose.onNodeWithText("Permission to install unknown apps is required").assertDoesNotExist()
    }

    @Test
    fun pickedXapkIsInspected() {
        val activity = launch().get()
        click(home)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(4, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.size)
        // A cancelled picker result leaves the home screen in place.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertShown(home)

        click(home)
        val xapk = gameXapk(obb = true)
        // A result whose data is the document uri is what loads the package.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(documentUri(xapk)))
        compose.waitForText("Space Game")
        assertShown(
            "com.example.game", "Version 2.5 (42)", "game.xapk · ${FileUtils.formatFileSize(xapk.length())}",
            "com.example.game.apk (base) · 2.9 KB", "config.arm64_v8a.apk (split) · 1.5 KB",
            "main.42.com.example.game.obb · 4.9 KB"
        )
        // The package has an icon, so AppHeader draws the image with its "App icon" description.
        compose.onNodeWithContentDescription("App icon").assertExists()
        click("Cancel")
        assertShown(home)
    }

    @Test
    fun packageHandedInAtLaunchAndWhileRunning() {
        val controller = inspect(gameXapk(), "Space Game")
        // A minimal XAPK with only a manifest and a 10-byte base.apk is handed in while the first
        // package is inspected, and newIntent replaces that inspection.
        val tools = zipFile("tools.xapk", "manifest.json" to """{"package_name":"com.example.tools","name":"Tool Box"}""".toByteArray(), "base.apk" to ByteArray(10))
        controller.newIntent(view(tools))
        compose.waitForText("Tool Box")
        assertShown("com.example.tools")
    }

    @Test
    fun plainApkIsReadByPackageManagerAndXapkNamedApkByParser() {
        val apk = helloApk()
        val controller = inspect(apk, "Hello App")
        assertShown("com.example.hello", "Version 7.0.1 (7)", "hello.apk (base) · ${FileUtils.formatFileSize(apk.length())}")
        // An XAPK named .apk still shows its manifest name, so the choice between the package
        // manager and the parser does not rest on the extension alone.
        controller.newIntent(view(gameXapk("game.apk")))
        compose.waitForText("Space Game")
    }

    @Test
    fun fileThatIsNoPackageFails() {
        val notZip = sharedFile("notes.xapk").apply { writeText("just text") }
        launch(view(notZip))
        // A text file named .xapk fails in parsing, and that parse failure offers no Retry.
        compose.waitForText("Failed to read and parse package: ", substring = true)
        compose.onNodeWithText("Retry").assertDoesNotExist()
        click("Exit")
        assertShown(home)
    }

    @Test
    fun splitXapkIsWrittenToOneSessionAndCommitted() {
        allowInstalls()
        inspect(gameXapk(), "Space Game")
        click("Install")
        compose.waitForText(waiting)
        // Both APKs land in one session, in order, under base.apk and their split name.
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), RecordingSession.written.keys.toList())
        assertArrayEquals(ByteArray(1500) { 2 }, RecordingSession.written["config.arm64_v8a.apk"]!!.toByteArray())

        // Only the status broadcast moves the screen on from waiting to Success.
        RecordingSession.sendStatus(PackageInstaller.STATUS_SUCCESS)
        compose.waitForText("Installed successfully")
        assertShown("Space Game", "com.example.game")
        click("Done")
        assertShown(home)
    }

    @Test
    fun statusBroadcastsShowConfirmCancelAndFailureWithRetry() {
        allowInstalls()
        val activity = inspect(gameXapk(), "Space Game").get()
        click("Install")
        compose.waitForText(waiting)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        RecordingSession.sendStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        compose.waitForText("Please confirm installation on the system prompt.")
        // The confirm intent from the status extra is started from the application, not from the
        // activity.
        assertEquals(confirm.action, shadowOf(activity.application).nextStartedActivity.action)

        RecordingSession.sendStatus(PackageInstaller.STATUS_FAILURE_ABORTED)
        compose.waitForText("Installation was cancelled by the user.")

        RecordingSession.reset()
        click("Retry")
        compose.waitForText(waiting)
        // The system's status message is added in parentheses after the app's text for the status
        // code, and a conflict keeps Retry available.
        RecordingSession.sendStatus(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ") }
        compose.waitForText("Conflicting package already installed with differing signature or version (signatures differ).")
        assertShown("Retry")
    }

    @Test
    fun obbFilesNeedAllFilesAccessThenLandInAndroidObb() {
        allowInstalls()
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED denies all-files access, so Install stops at the storage dialog, whose text
        // carries the OBB size: 5000 bytes shown as "4.9 KB".
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_IGNORED)
        val activity = inspect(gameXapk(obb = true), "Space Game").get()
        click("Install")
        compose.waitForText("(4.9 KB)", substring = true)
        click("Open settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:com.tordaro.installer"), settings.data)

        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        // Install must be pressed again after access is granted. The OBB then lands under
        // Android/obb/<package>/ with its bytes intact, and the APKs still go to the session.
        click("Install")
        compose.waitForText(waiting)
        val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.42.com.example.game.obb")
        assertArrayEquals(ByteArray(5000) { 3 }, obb.readBytes())
        assertEquals(listOf("base.apk", "config.arm64_v8a.apk"), RecordingSession.written.keys.toList())
    }

    @Test
    fun installWithoutPermissionAsksForIt() {
        val activity = inspect(gameXapk(), "Space Game").get()
        click("Install")
        compose.waitForText("Allow app installs")
        click("Not now")
        compose.onNodeWithText("Allow app installs").assertDoesNotExist()

        click("Install")
        click("Open settings")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Open settings also clears the dialog, and without the permission nothing is written to a
        // session.
        compose.onNodeWithText("Allow app installs").assertDoesNotExist()
        assertTrue(RecordingSession.written.isEmpty())
    }

    @Test
    fun plainApkGoesIntoSessionAsBaseApk() {
        allowInstalls()
        val apk = helloApk()
        inspect(apk, "Hello App")
        click("Install")
        compose.waitForText(waiting)
        assertEquals(listOf("base.apk"), RecordingSession.written.keys.toList())
        // A plain APK is written as base.apk with exactly its file's bytes.
        assertArrayEquals(apk.readBytes(), RecordingSession.written["base.apk"]!!.toByteArray())
        RecordingSession.sendStatus(PackageInstaller.STATUS_SUCCESS)
        compose.waitForText("Installed successfully")
        assertShown("com.example.hello")
    }

    @Test
    fun openAppStartsItsLaunchIntentOrSaysItHasNone() {
        val activity = launch().get()
        // The status broadcast is sent straight to InstallStatusReceiver with no install run, and
        // it still leads to the Success screen for com.example.game.
        context.sendBroadcast(
            Intent(context, InstallStatusReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.game")
        )
        compose.waitForText("Installed successfully")
        click("Open app")
        // When no launcher activity is known for the package, Open app only shows this toast.
        assertEquals("Application installed successfully, but has no launchable Activity.", ShadowToast.getTextOfLatestToast())

        val main = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(main)
        // Registering a MAIN/LAUNCHER filter for an activity of the package makes Open app start
        // that component.
        shadowOf(context.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        click("Open app")
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun backGoesHomeExceptWhileInstallingAndLeavesFromHome() {
        allowInstalls()
        val controller = inspect(gameXapk(), "Space Game")
        val back = controller.get().onBackPressedDispatcher
        back.onBackPressed()
        assertShown(home)

        controller.newIntent(view(gameXapk()))
        compose.waitForText("Space Game")
        click("Install")
        compose.waitForText(waiting)
        back.onBackPressed()
        // Back during the install is swallowed, and the waiting text stays.
        assertShown(waiting)

        RecordingSession.sendStatus(PackageInstaller.STATUS_FAILURE)
        compose.waitForText("Installation failed.")
        back.onBackPressed()
        // After a failure, back goes home. A second back on home is left to the activity, which
        // finishes.
        assertShown(home)
        back.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
