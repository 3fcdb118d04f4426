/*
 * Gson target for a successful latest-version reply's JSON body.
 */
package ralnerel.agent.myapplication.updater

data class GetLatestVersionResponse (
    val apkName:String,
    val apkURL:String,
    val latestVersion:Int,
    val success:Boolean
        )
