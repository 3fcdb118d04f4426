/*
 * Describes each updater endpoint as a sealed subclass and derives its URL, headers, HTTP method
 * and timeout through exhaustive when branches, so adding a subclass forces every branch to handle
 * it.
 */
package ralnerel.agent.myapplication.updater

import com.android.volley.Request

sealed class ApiRoute() {
    /**
     * The base URL can be overridden with the updater.url system property.
     */
    private fun getBaseUrl(): String {
        return when (this) {
            is GetLatestVersion -> System.getProperty("updater.url", "https://getlatestversion.com/api/app/GetAppUpdateByAppId")
        }
    }

    data class GetLatestVersion(
        val appId: String
    ) : ApiRoute()


    /**
     * For appId "42", this gives the base URL, a slash, then "?appid=42".
     */
    val url: String
        get() = StringBuilder().apply {
            append("${getBaseUrl()}/")
            when (this@ApiRoute) {
                is GetLatestVersion -> {
                    append("?${getQuery()}")
                }
            }
        }.toString()


    private fun getQuery(): String {
        return when (this) {
            is GetLatestVersion -> "appid=$appId"
        }
    }


    /**
     * Builds a new map on each access, so callers may change it.
     */
    val headers: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {

            put(
                "Accept",
                "application/json"
            )

            put(
                "Content-Type",
                "application/json"
            )


        }

    val httpMethod: Int
        get() = when (this@ApiRoute) {
            is GetLatestVersion -> Request.Method.GET
        }

    val timeOut: Int
        get() = when (this@ApiRoute) {
            is GetLatestVersion -> 0

        }
}
