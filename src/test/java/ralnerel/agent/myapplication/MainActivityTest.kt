package ralnerel.agent.myapplication

import UpdateServer
import android.app.Dialog
import android.os.Looper
import android.view.View
import com.aldedex.ralnerel.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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
import ralnerel.agent.myapplication.updater.ErrorResponse
import ralnerel.agent.myapplication.updater.LatestVersion

/** MainActivity, as Robolectric launches it, against the stub update server serving [folder]. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = UpdateServer.start(folder.root, 0)
        System.setProperty("updater.url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() = server.stop(0)

    private fun serve(version: Int, apk: ByteArray = byteArrayOf(1)): ByteArray {
        File(folder.root, "com.aldedex.ralnerel/$version").mkdirs()
        File(folder.root, "com.aldedex.ralnerel/$version/app.apk").writeBytes(apk)
        return apk
    }

    /** Runs the main looper until [done] or the time is up. */
    private fun idle(seconds: Int = 20, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun prompt(): Dialog {
        launch()
        idle { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog()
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
        serve(9)
        launch()
        idle(3)
        assertNull(ShadowDialog.getLatestDialog())
        folder.root.deleteRecursively()
        launch()
        idle(3)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun latestVersionHandsBackTheServerError() {
        var error: ErrorResponse? = null
        LatestVersion(RuntimeEnvironment.getApplication()).getLatestVersion("unknown.app") { response, e ->
            assertNull(response)
            error = e
        }
        idle { error != null }
        assertEquals(ErrorResponse("No version of unknown.app", "404"), error)
    }
}
