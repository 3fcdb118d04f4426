/*
 * Gson target for a failed request's body; both fields optional.
 */
package ralnerel.agent.myapplication.updater

data class ErrorResponse(
        val errorMessage : String?= null,
        val errorCode : String? = null
)
