/*
 * Sends one Volley JSON request built from an ApiRoute and reports the outcome through a callback.
 * The route supplies the method, URL, headers and timeout, and each call builds and starts its own
 * RequestQueue. On success the parsed JSON object is passed with true. On an HTTP error with a
 * body, that body, decoded as UTF-8, is passed with false. parseNetworkError and the error
 * listener share the errorMessage field.
 */
package ralnerel.agent.myapplication.updater

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack

class ApiClient(
    private val context: Context
) {
    private var errorMessage: String? = null

    fun apiGetRequest(
        route: ApiRoute,
        completion: (success: Boolean, response: Any?) -> Unit
    ) {
        appContext = context

        val jsonObjectRequest = object : JsonObjectRequest(
            route.httpMethod,
            route.url, null, Response.Listener {
                completion.invoke(true, it)
            }, Response.ErrorListener {
                // Without a network response, the listener only records a message in errorMessage.
                if (it.networkResponse != null) {
                    val errorString = String(it.networkResponse.data, Charsets.UTF_8)
                    completion(false, errorString)
                } else {
                    if (errorMessage.isNullOrEmpty()) {
                        errorMessage = it.message
                    }
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return route.headers
            }

            // Stores the error text; the error listener only overwrites errorMessage while it
            // is null or empty.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                errorMessage = volleyError.toString()
                return super.parseNetworkError(volleyError)
            }
        }

        // Uses the route's timeout in milliseconds with zero retries, so each request is tried
        // once; caching is also off for this request.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(route.timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.setShouldCache(false)
        getRequestQueue().add(jsonObjectRequest)
    }


    private fun getRequestQueue(): RequestQueue {
        // A 20 MB disk cache under the app's cache directory.
        val cache = DiskBasedCache(context.cacheDir, 20 * 1024 * 1024)
        val network = BasicNetwork(HurlStack())

        return RequestQueue(cache, network).apply {
            start()
            System.setProperty("http.keepAlive", "false")
        }
    }

    companion object {
        private var appContext: Context? = null
    }
}
