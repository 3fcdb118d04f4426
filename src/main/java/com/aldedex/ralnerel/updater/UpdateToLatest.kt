/*
 * Checks a server for a newer build of the app, and if one exists, downloads the APK into
 * app-private storage and hands it to the system installer. The flow runs in order.
 * checkLatestVersionAsync compares version codes and opens a prompt on the main thread. The
 * prompt's button starts the download behind a progress dialog, and a finished download launches
 * the install intent. Every step reads the same Activity and response fields, which are filled by
 * the version check, so it must run first.
 */
package com.aldedex.ralnerel.updater

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import ralnerel.agent.myapplication.Utils
import ralnerel.agent.myapplication.updater.LatestVersion
import com.aldedex.ralnerel.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UpdateToLatest {

    /**
     * Set only by checkLatestVersionAsync; every later step dereferences it with !!.
     */
    private var mActivity: Activity? = null
    /**
     * Request code passed with the storage permission request.
     */
    private val PERMISSIONS_REQUEST_STORAGE = 666
    private var packageInfo: PackageInfo? = null
    private var downloadProgress: ProgressBar? = null
    private var downloadUpdate: AppCompatButton? = null
    private var downloadCancel: AppCompatButton? = null
    private var downloadPercent: TextView? = null
    private var downloadRatio: TextView? = null

    private var currentAppVersion: Long? = null
    /**
     * Kept as text because it is both parsed with toLong for the version comparison and spliced
     * into the download folder name.
     */
    private var apkVersion: String? = null
    private var apkUrl: URL? = null
    private var apkName: String? = null

    private var downloadFolder: File? = null
    private var outputFile: File? = null
    /**
     * Built during the download and reused to form the path handed to the installer.
     */
    private var storagePath: String = ""

    fun checkLatestVersionAsync(activity: Activity, appId: String): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.IO) {
            this@UpdateToLatest.mActivity = activity
            // The callback compares versions and prompts only when the installed version code is
            // lower, e.g. installed 41 and latest "42". The latestVersion value must print as an
            // integer for toLong.
            LatestVersion(mActivity!!).getLatestVersion(appId) { response, _ ->
                response?.let {

                    apkUrl = URL(it.apkURL)
                    apkName = it.apkName
                    apkVersion = it.latestVersion.toString()
                    packageInfo = mActivity?.packageManager?.getPackageInfo(mActivity!!.packageName, 0)
                    currentAppVersion = PackageInfoCompat.getLongVersionCode(packageInfo!!)
                    if (currentAppVersion!! < apkVersion!!.toLong()) {
                        createDownloadPrompt()
                    }
                }
            }
        }
    }

    private fun createDownloadPrompt(): Job {
        // Dialogs and views must be built on the main thread, so the prompt is launched there
        // while the check runs on IO.
        return GlobalScope.launch(Dispatchers.Main) {
            val inflater = mActivity?.layoutInflater
            val view = inflater?.inflate(R.layout.download_latest_version, null)
            val dialog = AlertDialog.Builder(mActivity)
            dialog.setView(view)
            // Not cancelable, so only the two buttons close the prompt.
            dialog.setCancelable(false)


            downloadUpdate = view?.findViewById(R.id.downloadLatest)
            downloadCancel = view?.findViewById(R.id.downloadCancel)
            val downloadPrompt = dialog.create()

            downloadPrompt.show()

            downloadUpdate!!.setOnClickListener {
                val PERMISSIONS = arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                // If permissions are missing, this tap only shows a rationale toast or requests
                // them, and the prompt stays open. The user must tap again once access is granted.
                if (!Utils.hasPermissions(mActivity!!, *PERMISSIONS)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Toast.makeText(mActivity!!, mActivity!!.getString(R.string.permission_label), Toast.LENGTH_SHORT).show()
                    } else {

                        ActivityCompat.requestPermissions(mActivity!!, PERMISSIONS, PERMISSIONS_REQUEST_STORAGE)
                    }
                } else {
                    // The progress dialog is shown before the download starts, so the lateinit
                    // downloadDialog exists when the completion handler hides it.
                    downloadPrompt.dismiss()
                    showDownloadProgressBar()
                    downloadLatestVersionAsync().invokeOnCompletion { hideDownloadDialog() }
                }
            }

            downloadCancel!!.setOnClickListener {
                downloadPrompt.dismiss()
            }
        }
    }

    companion object {

        /**
         * Lives in the companion, so it is shared by all instances. Calling hideDownloadDialog
         * before any showDownloadProgressBar throws, because the lateinit is still unset.
         */
        private lateinit var downloadDialog: AlertDialog
    }


    private fun showDownloadProgressBar() {
        val inflater = mActivity?.layoutInflater
        val view = inflater?.inflate(R.layout.downloading, null)
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setTitle(mActivity!!.getString(R.string.downloading))
        dialog.setView(view)
        // Stored in fields so updateProgress can reach these views from the download loop.
        downloadPercent = view?.findViewById(R.id.downloadPercent)
        downloadRatio = view?.findViewById(R.id.progressRatio)
        downloadProgress = view?.findViewById(R.id.downloadProgress)

        downloadDialog = dialog.create()
        downloadDialog.setCancelable(false)
        downloadDialog.show()
    }

    fun hideDownloadDialog() {
        // Both promptUserInstall and the download's completion handler call this, so the isShowing
        // check makes the second call do nothing.
        if (downloadDialog.isShowing)
            downloadDialog.dismiss()
    }

    /**
     * The value is a percentage from 0 to 100, and the same number fills both format strings.
     */
    private fun updateProgress(value: Int) {
        downloadProgress?.progress = value
        downloadRatio?.text = mActivity?.getString(R.string.download_ratio, value)
        downloadPercent?.text = mActivity?.getString(R.string.download_percent, value)
    }

    private fun downloadLatestVersionAsync(): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.IO) {
            val urlConnection: HttpURLConnection = apkUrl?.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.connect()

            // For example, apkVersion "42" gives filesDir + "/Ralnerel_42/".
            storagePath = mActivity?.filesDir.toString() + "/Ralnerel_$apkVersion/"

            downloadFolder = File(storagePath)
            outputFile = File(downloadFolder, apkName!!)

            // An apkName such as "../../x.apk" resolves outside filesDir. The download then stops
            // with no file and no install, and the completion handler still closes the dialog.
            if (!isInsideFolder(File(mActivity?.filesDir.toString()), outputFile!!)) {
                urlConnection.disconnect()
                return@async Unit
            }

            if (!downloadFolder!!.isDirectory) {
                downloadFolder!!.mkdirs()
            }

            // Removes a file left from an earlier attempt so the write starts fresh.
            if (outputFile!!.exists()) {
                outputFile!!.delete()
            }
            val fos = FileOutputStream(outputFile!!)

            val inputStream = urlConnection.inputStream

            // Holds -1 when the server sends no length, and then no progress updates are posted.
            val totalSize = urlConnection.contentLength

            val buffer = ByteArray(1024)
            var progressBuffered: Long = 0

            try {
                while (true) {
                    val bufferLength = inputStream.read(buffer)
                    if (bufferLength == -1) break
                    progressBuffered += bufferLength

                    // Progress is read from the shared counter when the UI update runs
                    if (totalSize > 0) launch(Dispatchers.Main) {
                        // For example, 512000 of 1024000 bytes gives 50.
                        updateProgress((progressBuffered * 100 / totalSize).toInt())
                    }
                    fos.write(buffer, 0, bufferLength)

                }
            } finally {
                fos.close()
                inputStream.close()
                urlConnection.disconnect()
            }
            // Reached only if the copy loop ends without throwing. This path is the same file as
            // outputFile.
            promptUserInstall(storagePath + apkName)
        }
    }


    private fun isInsideFolder(base: File, file: File): Boolean {
        // The trailing separator keeps a sibling such as "files2" from matching a base of "files".
        val basePath = base.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    private fun promptUserInstall(file: String) {
        try {
            hideDownloadDialog()
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match a FileProvider declared for this package whose paths cover
            // filesDir; otherwise getUriForFile throws.
            val uriForProvider = FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", File(file))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(uriForProvider, "application/vnd.android.package-archive")
            // Lets the installer read the content URI, which it could not open without this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mActivity!!.startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Installing_Error", "Installing")
        }
    }
}
