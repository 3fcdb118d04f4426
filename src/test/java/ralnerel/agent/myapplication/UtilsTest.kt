/*
 * Checks three static helpers of Utils against Robolectric's application context: whether every
 * given permission is granted, how a link becomes a full URL, and how one named value is picked
 * out of the cookies stored for a URL.
 */
package ralnerel.agent.myapplication

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun hasPermissionsIsFalseWhileOneIsMissing() {
        // With no permissions asked for, the answer is true.
        assertTrue(Utils.hasPermissions(context))
        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // One of two granted still gives false; all must be held.
        assertFalse(Utils.hasPermissions(context, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE))
        shadowOf(context).grantPermissions(READ_EXTERNAL_STORAGE)
        assertTrue(Utils.hasPermissions(context, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE))
    }

    @Test
    fun getFullUrlKeepsUrlsAndPrefixesPathsWithAppName() {
        assertEquals("https://example.com/a", Utils.getFullUrl(context, "https://example.com/a"))
        assertEquals("https://Ralnerel/news/1", Utils.getFullUrl(context, "news/1"))
    }

    @Test
    fun getCookieFindsTheMatchingPair() {
        // With no cookie stored for the URL, the result is an empty string, not null.
        assertEquals("", Utils.getCookie("https://site.test", "token"))
        CookieManager.getInstance().setCookie("https://site.test", "a=1")
        CookieManager.getInstance().setCookie("https://site.test", "token=xyz")
        // mytoken must not match token, so the name has to match whole.
        CookieManager.getInstance().setCookie("https://site.test", "mytoken=abc")
        CookieManager.getInstance().setCookie("https://site.test", "b64=eHk=")
        CookieManager.getInstance().setCookie("https://site.test", "empty=")
        assertEquals("xyz", Utils.getCookie("https://site.test", "token"))
        // The value keeps everything after the first equals sign, including a trailing one.
        assertEquals("eHk=", Utils.getCookie("https://site.test", "b64"))
        // A name present with an empty value also gives an empty string.
        assertEquals("", Utils.getCookie("https://site.test", "empty"))
    }
}
