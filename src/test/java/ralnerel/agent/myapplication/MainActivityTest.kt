/*
 * Runs the update flow end to end: before each test, UpdateServer starts on a free local port over
 * a fresh temporary folder, and the updater.url property points at it, so every later launch talks
 * to that server. serve lays out versions for the server to find, prompt launches the activity and
 * waits for the update dialog, and download grants storage permissions and clicks its download
 * button. Answers and downloads arrive while the test thread waits, so each step that expects them
 * first pumps the main looper through idle. The property must be set before a launch; the escape
 * test overrides it before calling prompt.
 */
package ralnerel.agent.myapplication

import UpdateServer
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.aldedex.ralnerel.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ralnerel.agent.myapplication.updater.ErrorResponse
import ralnerel.agent.myapplication.updater.LatestVersion

/** MainActivity, as Robolectric launches it, against the stub update server serving [folder]. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A new root per test, so versions served by one test never reach another.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var activity: Activity
    /**
     * Read from the bound address because port 0 lets the system pick the port.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        server = UpdateServer.start(folder.root, 0)
        System.setProperty("updater.url", base)
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Writes the apk under com.aldedex.ralnerel/<version>/app.apk, the layout UpdateServer
     * searches, and returns the bytes so a test can compare them with the downloaded copy; the
     * default apk is one byte.
     */
    private fun serve(version: Int, apk: ByteArray = byteArrayOf(1)): ByteArray {
        File(folder.root, "com.aldedex.ralnerel/$version").mkdirs()
        File(folder.root, "com.aldedex.ralnerel/$version/app.apk").writeBytes(apk)
        return apk
    }

    /** Runs the main looper until [done] or the time is up. */
    private fun idle(seconds: Int = 20, done: () -> Boolean = { false }) {
        // With the default of 20 seconds, the deadline is 20000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background work time to post its results before the next pass.
            Thread.sleep(20)
        }
        // One last pass runs anything posted at the deadline, and still runs once when done is
        // already true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup takes the activity through create, start and resume, so the update check in onCreate
     * has run.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun prompt(): Dialog {
        activity = launch()
        idle { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog()
    }

    private fun download(prompt: Dialog) {
        // Both permissions are granted first so the click starts the download instead of a
        // permission request.
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        prompt.requireViewById<View>(R.id.downloadLatest).performClick()
    }

    @Test
    fun newerVersionCodeShowsThePrompt() {
        serve(10) // installed: 9, which is less than 10 as a number, not as text
        val prompt = prompt()
        assertTrue(prompt.isShowing)
        assertNotNull(prompt.findViewById<View>(R.id.downloadLatest))
        assertNotNull(prompt.findViewById<View>(R.id.downloadCancel))
    }

    @Test
    fun installedVersionOrServerErrorShowsNoPrompt() {
        // The served version equals the installed one, so no prompt may appear.
        serve(9)
        launch()
        idle(3)
        assertNull(ShadowDialog.getLatestDialog())
        // With the folder gone, the server answers 404 for the app, so the error path must also
        // show no dialog.
        folder.root.deleteRecursively()
        launch()
        idle(3)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun latestVersionHandsBackTheServerError() {
        var error: ErrorResponse? = null
        // Calls LatestVersion directly; the callback gets either a response or an error, and here
        // it must be the error.
        LatestVersion(RuntimeEnvironment.getApplication()).getLatestVersion("unknown.app") { response, e ->
            assertNull(response)
            error = e
        }
        idle { error != null }
        // unknown.app has no folder, so the server sends errorMessage "No version of unknown.app"
        // and errorCode "404".
        assertEquals(ErrorResponse("No version of unknown.app", "404"), error)
    }

    @Test
    fun downloadSavesTheApkAndStartsTheInstaller() {
        // 5000 bytes counting 0, 1, 2 and wrapping past 127 (200 becomes -56), so a truncated or
        // reordered copy fails the comparison.
        val apk = serve(10, ByteArray(5000) { it.toByte() })
        val prompt = prompt()
        download(prompt)
        // The download replaces the prompt with a progress dialog, which is now the latest one.
        val progress = ShadowDialog.getLatestDialog()
        assertFalse(prompt.isShowing)
        // The installer starting marks the end of the download.
        idle { shadowOf(activity).peekNextStartedActivity() != null }

        assertArrayEquals(apk, File(activity.filesDir, "Ralnerel_10/app.apk").readBytes())
        assertFalse(progress.isShowing)
        assertEquals("100%", progress.requireViewById<TextView>(R.id.downloadPercent).text.toString())
        // The ratio counts to 100, not to the 5000 bytes served.
        assertEquals("100/100", progress.requireViewById<TextView>(R.id.progressRatio).text.toString())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.aldedex.ralnerel.provider/files/Ralnerel_10/app.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer needs the read grant to open the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadThatFailsClosesTheProgressDialog() {
        serve(10)
        val prompt = prompt()
        // Stopping the server after the prompt shows makes the apk request fail; the progress
        // dialog must still close within 5 seconds.
        server.stop(0)
        download(prompt)
        val progress = ShadowDialog.getLatestDialog()
        idle(5) { !progress.isShowing }
        assertFalse(progress.isShowing)
    }

    @Test
    fun downloadWithoutPermissionsAsksForThem() {
        serve(10)
        val prompt = prompt()
        // Without permissions, the first click asks for both storage permissions.
        prompt.requireViewById<View>(R.id.downloadLatest).performClick()
        assertArrayEquals(
            arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // Once a rationale should be shown, a second click shows the permission_label toast, keeps
        // the prompt open and creates no folder.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        prompt.requireViewById<View>(R.id.downloadLatest).performClick()
        assertEquals(activity.getString(R.string.permission_label), ShadowToast.getTextOfLatestToast())
        assertTrue(prompt.isShowing)
        assertFalse(File(activity.filesDir, "Ralnerel_10").exists())
    }

    @Test
    fun apkNameLeavingFilesDirIsNotDownloaded() {
        // HttpServer picks the longest matching context, so the version query goes to /escape
        // while the apk itself is still served from the root context.
        server.createContext("/escape") {
            // Only the name is bad: apkURL points at a real apk, so refusing the name is what
            // stops the download.
            val answer = """{"apkName":"../../x.apk","apkURL":"$base/com.aldedex.ralnerel/10/app.apk","latestVersion":10,"success":true}"""
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(answer.toByteArray()) }
        }
        System.setProperty("updater.url", "$base/escape")
        serve(10)
        download(prompt())
        idle(3)
        // Joined under filesDir/Ralnerel_10, ../../x.apk would land beside filesDir, which is
        // where this looks.
        assertFalse(File(activity.filesDir.parentFile, "x.apk").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cancelClosesThePrompt() {
        serve(10)
        val prompt = prompt()
        // Cancel must close the prompt without any server call being awaited.
        prompt.requireViewById<View>(R.id.downloadCancel).performClick()
        assertFalse(prompt.isShowing)
    }
}
