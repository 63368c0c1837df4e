/*
 * Downloads a zip archive of name audio through the system DownloadManager and unpacks it into the
 * app's external files folder. A tap on the download button either asks whether to download again,
 * when ALLISON.MP3 is already there, or calls startDownload. startDownload checks the network and
 * permission, skips the request if a file with the same name is already queued, enqueues the
 * request and starts a thread that polls progress onto the button label. A receiver registered in
 * onCreate catches the completion broadcast and hands the row to handleDownloadStatus. On success,
 * that method unzips on a background task and relabels the button. downloadId, progress and
 * downloadButton are shared between the UI thread, the polling thread and the background task.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.chat.AppSettings
import com.ixtebex.englishlisteningpractice.R
import java.io.File

class GetNamesAudioVC : AppCompatActivity(), View.OnClickListener {

    /**
     * Obtained in onCreate; the receiver, the duplicate check and the polling thread all query it.
     */
    private var downloadManager: DownloadManager? = null
    private var completeReceiver: DownloadCompleteReceiver? = null
    /**
     * Set from enqueue in startDownload and used by both the receiver and the polling thread to
     * pick out this screen's download. It stays 0 until the first enqueue.
     */
    private var downloadId: Long = 0
    private var downloadButton: Button? = null
    /**
     * Percent complete, written by the polling thread and read on the UI thread by
     * updateProgressText.
     */
    private var progress = 0

    private val audioUrl =
        "http://downloads.example/names/n.zip"

    private fun requestAudioPermission() {
        val permissions = arrayOf(
            Manifest.permission.RECORD_AUDIO
        )

        // Asks only when the permission is not yet granted, using request code 1.
        if (!AppSettings.hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    // ------------------------------------------------------------
    // LIFECYCLE
    // ------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_getnamesaudio)

        window.statusBarColor = Color.parseColor("#65B7F5")

        (findViewById<TextView>(R.id.txtNavTitle)).text =
            "Get Names Audio"

        (findViewById<RelativeLayout>(R.id.relBack))
            .setOnClickListener(this)

        // The apply block's receiver is the Button, so the listener is named as
        // this@GetNamesAudioVC to pass the activity.
        downloadButton =
            findViewById<Button>(R.id.cmdDownload).apply {
                setOnClickListener(this@GetNamesAudioVC)
            }

        downloadManager =
            getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        val filter =
            IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
            )

        completeReceiver =
            DownloadCompleteReceiver()

        // From API 33 (TIRAMISU) on, the registration takes an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                completeReceiver,
                filter,
                RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(
                completeReceiver,
                filter
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Exceptions are ignored so that a receiver which is not registered does not break
            // teardown.
            unregisterReceiver(completeReceiver)
        } catch (_: Exception) {}
    }

    // ------------------------------------------------------------
    // CLICKS
    // ------------------------------------------------------------
    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack -> finish()
            R.id.cmdDownload -> onDownloadClicked()
        }
    }

    // ------------------------------------------------------------
    // DOWNLOAD ENTRY POINT
    // ------------------------------------------------------------
    private inner class DownloadCompleteReceiver :
        BroadcastReceiver() {

        public override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Ignores any broadcast other than download completion.
            if (!intent.action.equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE,
                    ignoreCase = true
                )
            ) return

            // The button is re-enabled for every completion broadcast, before the status is known.
            downloadButton!!.isEnabled = true

            // Only the row for downloadId is read, so completions of unrelated downloads find no
            // row here. When no row is found, the handler does nothing.
            val query =
                DownloadManager.Query()
                    .setFilterById(downloadId)

            val cursor =
                downloadManager!!.query(query)

            if (cursor.moveToFirst()) {
                handleDownloadStatus(cursor)
            }
            cursor.close()
        }
    }

    private fun handleDownloadStatus(
        cursor: Cursor
    ) {
        // Both values are read from the DownloadManager row. The reason column is only given a
        // name below for the failed and paused states.
        val status =
            cursor.getInt(
                cursor.getColumnIndex(
                    DownloadManager.COLUMN_STATUS
                )
            )

        val reason =
            cursor.getInt(
                cursor.getColumnIndex(
                    DownloadManager.COLUMN_REASON
                )
            )

        val statusText: String
        val reasonText: String

        // Turns the status into a label. Example: STATUS_FAILED with ERROR_INSUFFICIENT_SPACE
        // gives "FAILED" and "ERROR_INSUFFICIENT_SPACE", which the alert below shows as "FAILED:
        // ERROR_INSUFFICIENT_SPACE".
        when (status) {
            DownloadManager.STATUS_FAILED -> {
                statusText = "FAILED"
                reasonText = when (reason) {
                    DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
                    DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                    DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                    else -> ""
                }
            }

            DownloadManager.STATUS_PAUSED -> {
                statusText = "STATUS_PAUSED"
                reasonText = when (reason) {
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> "PAUSED_WAITING_TO_RETRY"
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "PAUSED_WAITING_FOR_NETWORK"
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "PAUSED_QUEUED_FOR_WIFI"
                    DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                    else -> ""
                }
            }

            DownloadManager.STATUS_PENDING -> {
                statusText = "PENDING"
                reasonText = ""
            }

            DownloadManager.STATUS_RUNNING -> {
                statusText = "RUNNING"
                reasonText = ""
            }

            DownloadManager.STATUS_SUCCESSFUL -> {
                statusText = "Download Complete."
                reasonText = ""
            }

            else -> {
                statusText = ""
                reasonText = ""
            }
        }

        // Only STATUS_SUCCESSFUL produces this text, so every other status ends in an error alert
        // instead of extraction.
        if (!statusText.equals("download complete.", ignoreCase = true)) {
            AppSettings.showErrorAlert(this, statusText + ": " + reasonText)
        } else {
            try {
                // The body runs in doInBackground, so the unzip and the file check run off the UI
                // thread. Every button change is posted back to the view. The last label comes
                // from whether ALLISON.MP3 exists after extraction.
                DownloadTask {
                    fun showLoading() {
                        downloadButton?.isEnabled = false
                        downloadButton?.text = "Loading..."
                    }
                    fun showDownloaded() {
                        downloadButton?.isEnabled = true
                        downloadButton?.text = "Audios Downloaded"
                    }
                    fun showFailed() {
                        downloadButton?.isEnabled = true
                        downloadButton?.text = "Error. Please download again."
                    }

                    downloadButton?.post {
                        showLoading()
                    }
                    processDownloadedFile("n.zip")
                    val extracted = isAudioDownloaded()
                    downloadButton?.post {
                        if (extracted) showDownloaded() else showFailed()
                    }
                }.execute()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs the supplied lambda on the AsyncTask background thread. The returned string is not
     * read.
     */
    class DownloadTask(private val handler: () -> Unit) : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String?): String {
            this.handler()
            return "ok"
        }
    }

    // ------------------------------------------------------------
    // DOWNLOAD
    // ------------------------------------------------------------
    private fun startDownload(
        downloadUrl: String
    ) {
        try {
            // Stops with an alert when there is no connection.
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(
                    this,
                    "Network unavailable!"
                )
                return
            }

            // When permission is missing, this call only asks for it and returns without
            // downloading. Nothing in this class restarts the download after the answer, so the
            // user has to tap again.
            if (!AppSettings.hasPermissions(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                requestAudioPermission()
                return
            }

            // The status filter is a bit mask, so this one query returns every paused, pending and
            // running download at once.
            val query =
                DownloadManager.Query()
                    .setFilterByStatus(
                        DownloadManager.STATUS_PAUSED or
                                DownloadManager.STATUS_PENDING or
                                DownloadManager.STATUS_RUNNING
                    )

            val cursor =
                downloadManager!!.query(query)

            val uriColumn =
                cursor.getColumnIndex(
                    DownloadManager.COLUMN_URI
                )

            var downloading = false

            // A download counts as already in progress when the file name taken from its URI
            // matches the target file name, ignoring case. Once one match is found, the
            // !downloading guard skips further comparisons, but the loop still walks to the end of
            // the cursor.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if (!downloading &&
                    AppSettings.getFileNameFromUrl(
                        downloadUrl
                    ).equals(
                        AppSettings.getFileNameFromUrl(
                            cursor.getString(uriColumn)
                        ),
                        ignoreCase = true
                    )
                ) {
                    downloading = true
                }
                cursor.moveToNext()
            }
            cursor.close()

            if (!downloading) {

                // The button is disabled first so that a second tap cannot enqueue a duplicate
                // while this request is being set up.
                downloadButton!!.isEnabled = false
                downloadButton!!.text = "Downloading..."

                val request =
                    DownloadManager.Request(
                        Uri.parse(downloadUrl)
                    ).apply {
                        // Mobile data or Wi-Fi are allowed, but not roaming.
                        setAllowedNetworkTypes(
                            DownloadManager.Request.NETWORK_MOBILE or
                                    DownloadManager.Request.NETWORK_WIFI
                        )
                        setAllowedOverRoaming(false)
                        setTitle("Name Audios")
                        setDescription(
                            "English Listening & Speaking"
                        )
                        // Saves into the names folder under the app's external files dir.
                        // processDownloadedFile looks for its zip in this same folder, and
                        // isAudioDownloaded checks for the extracted file there.
                        setDestinationInExternalFilesDir(
                            this@GetNamesAudioVC,
                            "/" +
                                    AppSettings.namesFolder,
                            AppSettings.getFileNameFromUrl(
                                downloadUrl
                            )
                        )
                    }

                downloadId =
                    downloadManager!!.enqueue(
                        request
                    )

                // Polling blocks on DownloadManager queries, so it runs on its own thread and
                // passes UI changes back through runOnUiThread.
                Thread {
                    pollDownloadProgress()
                }.start()

            } else {
                // A download with the same file name is already active, so the user is told
                // instead of a second request being queued.
                AppSettings.showInfoDialog(
                    this,
                    "The data is being downloaded.",
                    110
                )
            }

        } catch (e: Exception) {
            AppSettings.showInfoDialog(
                this,
                "Error. Please download again.",
                110
            )
        }
    }

    /**
     * The loop runs until the row for downloadId reports success or failure, or until the row can
     * no longer be found, for example after the download is removed.
     */
    private fun pollDownloadProgress() {
        var downloading = true

        while (downloading) {
            val q =
                DownloadManager.Query()
                    .setFilterById(downloadId)

            val cursor =
                downloadManager!!.query(q)

            // An empty cursor means the download is gone, so the loop ends.
            if (cursor.count < 1 ||
                !cursor.moveToFirst()
            ) {
                cursor.close()
                break
            }

            val bytesDownloaded =
                cursor.getInt(
                    cursor.getColumnIndex(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                    )
                )

            val bytesTotal =
                cursor.getInt(
                    cursor.getColumnIndex(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                    )
                )

            // A final status ends the loop after this pass. Progress is still published once more,
            // so the label can reach 100%.
            if (cursor.getInt(
                    cursor.getColumnIndex(
                        DownloadManager.COLUMN_STATUS
                    )
                ).let {
                    it == DownloadManager.STATUS_SUCCESSFUL ||
                            it == DownloadManager.STATUS_FAILED
                }
            ) {
                downloading = false
            }

            // The total is not reported until the server gives a size, so nothing is published
            // while it is 0 or less. The 100L makes the multiplication use Long arithmetic.
            // Example: 30,000,000 of 120,000,000 bytes becomes 3,000,000,000 / 120,000,000 = 25,
            // and that product is larger than an Int can hold.
            if (bytesTotal > 0) {
                progress =
                    (bytesDownloaded * 100L / bytesTotal).toInt()

                runOnUiThread(::updateProgressText)
            }

            cursor.close()
        }
    }

    private fun updateProgressText() {
        downloadButton!!.text =
            "Downloading..." +
                    progress +
                    "%"

        // At 100% the label switches to a warning, because extraction of the zip follows the
        // completion broadcast.
        if (progress >= 100) {
            downloadButton!!.text =
                "Saving files...DO NOT QUIT."
        }
    }

    // ------------------------------------------------------------
    // AUDIO RE-DOWNLOAD FLOW
    // ------------------------------------------------------------
    private fun onDownloadClicked() {
        try {
            // ALLISON.MP3 in the names folder serves as the marker that an earlier extraction
            // finished.
            if (isAudioDownloaded()) {

                val listener =
                    DialogInterface
                        .OnClickListener { dialog, which ->
                            onRedownloadChoice(
                                dialog,
                                which
                            )
                        }

                // Both buttons share one listener, and onRedownloadChoice tells them apart by the
                // button code.
                AlertDialog
                    .Builder(
                        this,
                        R.style.MyAlertDialogStyle
                    )
                    .setMessage(
                        "The audio was downloaded. Do you want to download again?"
                    )
                    .setPositiveButton(
                        "Yes",
                        listener
                    )
                    .setNegativeButton(
                        "No",
                        listener
                    )
                    .show()

            } else {
                startDownload(audioUrl)
            }
        } catch (_: Exception) {}
    }

    private fun onRedownloadChoice(
        dialog: DialogInterface,
        choice: Int
    ) {
        // "No" only closes the dialog, while "Yes" starts a fresh download of the same URL.
        if (choice == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss()
        } else if (choice ==
            DialogInterface.BUTTON_POSITIVE
        ) {
            startDownload(audioUrl)
        }
    }

    private fun isAudioDownloaded():
            Boolean {

        // Uses the same base directory as the download destination and the unzip step, so all
        // three resolve the same names folder.
        val storageDir =
            getExternalFilesDir(null)!!

        val filePath =
            storageDir.path +
                    "/" +
                    AppSettings
                        .namesFolder +
                    "/" +
                    "ALLISON.MP3"

        return File(filePath).exists()
    }

    // ------------------------------------------------------------
    // FILE PROCESSING
    // ------------------------------------------------------------
    private fun processDownloadedFile(
        zipFileName: String
    ) {
        // Any exception is ignored, which leaves the zip in place and the label unchanged here.
        // The caller then shows its failure text when ALLISON.MP3 is still missing.
        try {
            val storageDir =
                getExternalFilesDir(null)!!

            val zipFile =
                File(
                    storageDir.path +
                            "/" +
                            AppSettings
                                .namesFolder +
                            "/" +
                            zipFileName
                )

            if (zipFile.exists()) {
                // The source and destination are given to AppSettings.unzipAssets as paths
                // relative to the names folder, so the archive is extracted beside itself.
                val success =
                    AppSettings.unzipAssets(
                        this,
                        AppSettings
                            .namesFolder +
                                "/" +
                                zipFileName,
                        AppSettings
                            .namesFolder
                    )

                // The zip is deleted only after a successful extraction, so a failed extraction
                // leaves it on disk.
                if (success) {
                    zipFile.delete()
                    runOnUiThread(::showDownloadComplete)
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Posted from the background task through runOnUiThread, because it touches the button.
     */
    private fun showDownloadComplete() {
        downloadButton!!.isEnabled = true
        downloadButton!!.text = "Completed."
    }
}
