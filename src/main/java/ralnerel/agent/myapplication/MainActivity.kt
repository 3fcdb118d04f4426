/*
 * On creation, asks UpdateToLatest to check for a newer version of this app, passing its own
 * package name.
 */
package ralnerel.agent.myapplication

import android.app.Activity
import android.os.Bundle
import com.aldedex.ralnerel.updater.UpdateToLatest

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateToLatest().checkLatestVersionAsync(this, packageName)
    }
}
