/*
 * Asks the updater endpoint for an app's latest version and converts the reply with Gson. On
 * success, the JSON object's text becomes a GetLatestVersionResponse. On failure, the error body's
 * text becomes an ErrorResponse. The callback gets the parsed value in one slot and null in the
 * other.
 */
package ralnerel.agent.myapplication.updater

import android.content.Context
import com.google.gson.Gson

class LatestVersion(
    private var appContext: Context
)

{

    fun getLatestVersion(appId: String,
        completion: (response: GetLatestVersionResponse?, error: ErrorResponse?) -> Unit) {
        val route = ApiRoute.GetLatestVersion(
            appId = appId
        )

        ApiClient(appContext).apiGetRequest(route) { success, response ->
            if (success) {
                val latestVersionResponse = Gson().fromJson(
                    response.toString(),
                    GetLatestVersionResponse::class.java
                )
                completion.invoke(latestVersionResponse, null)
            } else {
                val errorResponse = Gson().fromJson(
                    response.toString(),
                    ErrorResponse::class.java
                )

                completion.invoke(null, errorResponse)
            }
        }

    }

}
