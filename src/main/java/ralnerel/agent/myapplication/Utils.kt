/*
 * Stateless helpers: one checks that every listed runtime permission is granted, one ensures a URL
 * has a scheme and uses the app_name string resource as the host for anything that is not a valid
 * URL, and one reads a single cookie value from the WebView CookieManager.
 */
package ralnerel.agent.myapplication

import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat

class Utils {
    companion object {
        /**
         * Returns true for an empty list and stops at the first permission that is not granted.
         */
        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        fun getFullUrl(
            context: Context,
            url: String
        ) =
            if (URLUtil.isValidUrl(url))
                addHttpsToUrl(url)
            else
                addHttpsToUrl("${context.getString(R.string.app_name)}/$url")

        private fun addHttpsToUrl(url: String): String {
            var tmp = url

            if (!URLUtil.isHttpsUrl(tmp) && !URLUtil.isHttpUrl(tmp)) {
                tmp = "https://$url"
            }

            return tmp
        }

        /**
         * Returns an empty string when nothing matches, and if the name repeats, the last pair
         * wins; for "a=1; b=x=y" and name b, only the first '=' splits, giving "x=y".
         */
        fun getCookie(siteName: String, CookieName: String): String? {
            var CookieValue = ""
            val cookieManager = CookieManager.getInstance()
            val cookies = cookieManager.getCookie(siteName)
            if (cookies != null) {
                val pairs = cookies.split(";").dropLastWhile { it.isEmpty() }
                for (pair in pairs) {
                    if (pair.trim().startsWith("$CookieName=")) {
                        CookieValue = pair.split("=", limit = 2)[1]
                    }
                }
            }

            return CookieValue
        }
    }
}
