/*
 * Runs a word-building listening quiz: each sentence is shown with one word hidden, and that
 * word's letters appear shuffled as buttons that fill the gap when tapped until the guess is
 * judged. quizType, read from the launch intent, chooses between a shuffled database sentence set
 * (0) and a lesson transcript (1). It also steers audio paths, download URLs and the background
 * cleanup tasks. The single MediaPlayer mp1 and the stopped flag carry play state between click
 * handlers, completion listeners and AudioPrepareTask. Downloads go through DownloadManager: a
 * polling thread reports progress, and MyDownloadReceiver passes the finished zip to a task that
 * unzips it and then deletes it.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.TextViewCompat

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.chat.AppSettings
import app.chat.Sentence as SentenceItem
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

import org.apmem.tools.layouts.FlowLayout

class SentenceQuizVC : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared by every play path and by AudioPrepareTask; preparePlayer and createMediaPlayer swap
     * in a new instance, and onDestroy releases it and sets it to null.
     */
    private var mp1: MediaPlayer? = null
    private var seekBar1: SeekBar? = null
    /**
     * Milliseconds reported by MediaPlayer, kept as Double and cast back to Int for the seek bar.
     */
    private var playPosition = 0.0
    private var duration = 0.0
    /**
     * 0 makes startPlayer set the seek bar max and attach its listener; playClick resets it to 0
     * on every tap, so the max follows the clip being played.
     */
    private var mIsSetListener = 0
    private var imgPlay: ImageButton? = null
    /**
     * Internal so ClearInfoRunnable can empty it after the slide-out animation.
     */
    internal lateinit var infoText: TextView
    internal lateinit var rewardText: TextView
    private lateinit var clearButton: Button

    private var audioTask: AsyncTask<String, String, String>? = null
    /**
     * True until the first play tap in the branch where AppSettings.isShowingTip() is false; that
     * tap goes through playCachedAudio instead of startPlayer.
     */
    private var firstPlay: Boolean = true
    private var initialized: Boolean = false

    /**
     * 0 loads sentences from the words database, 1 loads the lesson transcript; read once in
     * onCreate from the "quiz_type" extra.
     */
    private var quizType: Int = 0
    /**
     * The current sentence as split by AppSettings.splitWords; wordIndex selects the hidden entry.
     */
    private lateinit var words: Array<String>
    private lateinit var wLetters: FlowLayout

    /**
     * The hidden word with its punctuation stripped; one letter button is built per character.
     */
    private var answer: String = ""

    /**
     * Diagonal from getScreenSizeInches; 4.7 or less selects the smaller letter buttons.
     */
    private var screenInches = 0.0

    /**
     * Set once the guess reaches full length; while true, the Clear button does nothing.
     */
    private var _correctAnswer: Boolean = false

    /**
     * Letters tapped so far, in tap order; compared with answer once the lengths match.
     */
    private var userAnswer: String = ""

    private var wordIndex = -1

    /**
     * Percent from 0 to 100, written by the polling thread and shown on the UI thread.
     */
    private var _dowloadProgress = 0
    private var _typefaceRegular: Typeface? = null

    /**
     * Last path segment of audio_url, joined to the sentences or db folder by the path helpers.
     */
    private var audio_file_name: String = ""
    private lateinit var downloadReceiver: MyDownloadReceiver
    /**
     * Returned by enqueue; both the polling thread and MyDownloadReceiver query the manager by
     * this id.
     */
    private var downloadId: Long = 0

    private var _adView: AdView? = null
    private var slowButton1: Button? = null

    /**
     * Created during construction on the main thread, so the seek bar updates it posts run on the
     * UI thread.
     */
    private val mHandler = Handler()

    /**
     * The current sentence's audioUrl; type 1 turns it into the lesson zip URL and zip path.
     */
    private var downloadLink: String = ""

    /**
     * The side length is AppSettings.spToPixels(30f) plus 26 px on screens of 4.7 inches or less,
     * and plus 50 px otherwise. For example, if that call returns 90, the side is 116 or 140.
     */
    private fun addLetterButton(letter: String) {
        val extraSize = if (screenInches <= 4.7f) 26 else 50
        val button = Button(this)
        button.text = letter
        button.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.button0)
        val sz = AppSettings.spToPixels(30f, this) + extraSize
        val params = FlowLayout.LayoutParams(sz, sz)
        params.setMargins(10, 10, 0, 0)
        button.layoutParams = params
        button.gravity = Gravity.CENTER
        button.setOnClickListener { v -> wordClick(v as Button) }
        wLetters.addView(button)
    }

    /**
     * Runs on the UI thread through runOnUiThread; at 100% the zip still has to be unpacked, so
     * the text warns the user not to quit.
     */
    private fun reportDownloadProgress() {
        downloadButton!!.text = "Downloading.... " + this._dowloadProgress + "%"
        if (this._dowloadProgress >= 100) {
            downloadButton!!.text = "Saving files... Do NOT quit."
        }
    }

    /**
     * Each letter button can be used once: it is disabled, its letter is appended, and the display
     * is rebuilt. Once userAnswer is as long as answer, the guess is judged ignoring case. For
     * example, answer "cat" with taps c, t, a gives "cta" and shows WRONG.
     */
    private fun wordClick(vt: Button) {
        setButtonEnabled(vt, false)
        userAnswer += vt.text
        updateQuestion()
        txtSentence.text = getDisplayText()
        if (userAnswer.length == answer.length) {
            _correctAnswer = userAnswer.equals(answer, ignoreCase = true)

            showResult(_correctAnswer)
        } else txtSentence.setTextColor(Color.rgb(57, 59, 59))
    }

    /**
     * The tag holds the slow mode as "0" or "1", and startPlayer reads it. Below API 23 the button
     * keeps zero width and gets no click listener, because setPlaybackSpeed only acts from that
     * level up.
     */
    private fun loadSlowButton() {
        slowButton1 = findViewById<Button>(R.id.btnSlow)

        slowButton1!!.tag = "0"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slowButton1!!.visibility = View.VISIBLE

            slowButton1!!.setBackgroundResource(R.drawable.slowbutton_disabled)

            slowButton1!!.tag = "0"

            slowButton1!!.setOnClickListener(this)
        } else {
            slowButton1!!.visibility = View.VISIBLE

            slowButton1!!.layoutParams.width = 0
        }
    }

    private lateinit var txtSentence: TextView
    private var downloadButton: TextView? = null

    private var questionDisplay = ""

    private val PERMISSION_REQUEST_CODE = 1

    // Joins the words of the sentence, showing the partly filled word in place of the hidden one.
    private fun getDisplayText(): String {
        var sQText = ""
        for (i in words.indices) {
            sQText += (if (i != wordIndex) words[i] else questionDisplay) + " "
        }
        return sQText.trim()
    }

    /**
     * startDownload returns right after asking, so a download starts only on a later tap once the
     * permission has been granted.
     */
    private fun requestRecordPermission() {

        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!AppSettings.hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(this,
                    permissions, PERMISSION_REQUEST_CODE)
        }
    }

    private val allSentencesUrl: String = "http://files.example/myconversations/sentences/sentences.zip"
    private var downloadManager: DownloadManager? = null

    /**
     * Turns the finished download's status and reason into text. Any result but success shows both
     * in an error alert, e.g. "FAILED: ERROR_INSUFFICIENT_SPACE". On success the zip is unpacked
     * in the background by ZipDownloadTask for type 0 or LessonAudioCleanupTask for type 1.
     */
    private fun listenDownloadStatus(cursor: Cursor) {
        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        var statusText = ""
        var reasonText = ""

        when (status) {
            DownloadManager.STATUS_FAILED -> {
                statusText = "FAILED"
                when (reason) {
                    DownloadManager.ERROR_CANNOT_RESUME -> reasonText = "ERROR_CANNOT_RESUME"
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> reasonText = "ERROR_DEVICE_NOT_FOUND"
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> reasonText = "ERROR_FILE_ALREADY_EXISTS"
                    DownloadManager.ERROR_FILE_ERROR -> reasonText = "ERROR_FILE_ERROR"
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> reasonText = "ERROR_HTTP_DATA_ERROR"
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> reasonText = "ERROR_INSUFFICIENT_SPACE"
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> reasonText = "ERROR_TOO_MANY_REDIRECTS"
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> reasonText = "ERROR_UNHANDLED_HTTP_CODE"
                    DownloadManager.ERROR_UNKNOWN -> reasonText = "ERROR_UNKNOWN"
                }
            }
            DownloadManager.STATUS_PAUSED -> {
                statusText = "STATUS_PAUSED"
                when (reason) {
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> reasonText = "PAUSED_QUEUED_FOR_WIFI"
                    DownloadManager.PAUSED_UNKNOWN -> reasonText = "PAUSED_UNKNOWN"
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> reasonText = "PAUSED_WAITING_FOR_NETWORK"
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> reasonText = "PAUSED_WAITING_TO_RETRY"
                }
            }
            DownloadManager.STATUS_PENDING -> {
                statusText = "PENDING"
            }
            DownloadManager.STATUS_RUNNING -> {
                statusText = "RUNNING"
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                statusText = "Download Complete."
            }
        }

        // Success is detected by the label set above, compared ignoring case, so this string and
        // that label must change together.
        if (!statusText.equals("download complete.", ignoreCase = true)) {
            AppSettings.showErrorAlert(this, "$statusText: $reasonText")
        } else {
            if (quizType == 0)
                ZipDownloadTask(this).execute()
            else if (quizType == 1) {
                LessonAudioCleanupTask(this).execute()
            }
        }
    }

    /**
     * Makes sure the sentences folder exists under the app's external files directory; mkdirs also
     * creates any missing parents.
     */
    private fun createAudioDirectory() {
        val audioPath = "${getExternalFilesDir(null)!!.path}/${AppSettings.sentencesFolder}"

        val dirs = File(audioPath)
        if (!dirs.exists())
            dirs.mkdirs()
    }

    /**
     * Checks the network and the RECORD_AUDIO permission first. It then enqueues the download
     * unless one with the same file name is already pending, running or paused. Any exception ends
     * in the "download again" dialog.
     */
    private fun startDownload(downloadLink: String) {
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Network unavailable!")
                return
            }
            if (!AppSettings.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                requestRecordPermission()
                return
            }

            var found: Boolean = false
            AppSettings.createDownloadFolder(this)
            // Looks for a pending, running or paused download of the same file.
            val query = DownloadManager.Query()
            query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
            val cursor = downloadManager!!.query(query)
            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
            // After a match is found, the remaining rows are only stepped over.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if (!found) {
                    // Only file names are compared, so the same file name from another URL counts
                    // as the same download.
                    val linkurl = AppSettings.getFileNameFromUrl(downloadLink)
                    var downloadUrl = cursor.getString(uriIndex)
                    downloadUrl = AppSettings.getFileNameFromUrl(downloadUrl)
                    if (linkurl.equals(downloadUrl, ignoreCase = true))
                        found = true
                }
                cursor.moveToNext()
            }

            cursor.close()

            if (!found) {
                // Removes a leftover zip so the later unzip and delete act on the fresh file at
                // the expected path.
                deleteSentencesZip()
                downloadButton!!.isEnabled = false
                downloadButton!!.text = "Downloading..."

                var fullDownload = Uri.parse(downloadLink)
                if (quizType == 1)
                    // Type 1 fetches the .zip that sits beside the lesson .mp3, e.g. lesson3.mp3
                    // becomes lesson3.zip.
                    fullDownload = Uri.parse(toZipFileName(downloadLink))

                val request = DownloadManager.Request(fullDownload)
                // Allow types of Network to download files.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                request.setAllowedOverRoaming(false)
                request.setTitle("Sentence Audios")
                request.setDescription("English Listening & Speaking")
                // Type 0 saves under the URL's file name in the sentences folder. Type 1 saves the
                // .zip in the db folder, the same path that deleteLessonFile and
                // deleteSentencesZip build.
                var filename = AppSettings.getFileNameFromUrl(downloadLink)
                var savePath = "/" + AppSettings.sentencesFolder
                if (quizType == 1) {
                    savePath = "/" + AppSettings.dbFolder
                }
                if (quizType == 0) {
                    request.setDestinationInExternalFilesDir(this, savePath, filename)
                } else if (quizType == 1) {
                    filename = toZipFileName(filename)
                    request.setDestinationInExternalFilesDir(this, savePath, filename)

                }
                downloadId = downloadManager!!.enqueue(request)

                // Queries this download by id in a loop until it succeeds, fails, disappears from
                // the manager, or a query throws.
                val thread = Thread {
                    var polling = true

                    while (polling) {
                        try {
                            val query = DownloadManager.Query()
                            query.setFilterById(downloadId)
                            val progressCursor = downloadManager!!.query(query)

                            if (progressCursor.count >= 1 && progressCursor.moveToFirst()) {
                                val downloaded = progressCursor.getInt(progressCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                val totalSize = progressCursor.getInt(progressCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                val status = progressCursor.getInt(progressCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                    polling = false
                                }
                                if (totalSize > 0) {
                                    // Long arithmetic keeps bytes × 100 from overflowing Int; e.g.
                                    // 5,000,000 of 20,000,000 bytes gives 25.
                                    _dowloadProgress = (downloaded * 100L / totalSize).toInt()
                                    runOnUiThread { reportDownloadProgress() }
                                }
                            } else {
                                polling = false
                            }
                            progressCursor.close()
                        } catch (ex: Exception) {
                            break
                        }
                    }
                }

                thread.start()
            } else {
                // A matching download is already active, so no second one is enqueued.
                AppSettings.showInfoDialog(this, "The data is being downloaded.", 110)
            }
        } catch (ex: Exception) {
            AppSettings.showInfoDialog(this, "Error. Please download again.", 110)
        }
    }

    private fun showDownloadDialog() {
        try {
            val message = if (quizType == 1) "Download audios of this lesson?" else "Download all sentence audios?"
            // Either button listener handles both button codes; the Download button starts the
            // download and Cancel dismisses.
            AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(message)
                    .setPositiveButton("Download") { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                // Type 0 always fetches the whole sentences archive; type 1
                                // fetches the current sentence's lesson link.
                                val dnlink = if (quizType == 0) allSentencesUrl else downloadLink
                                startDownload(dnlink)
                            }

                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                val dnlink = if (quizType == 0) allSentencesUrl else downloadLink
                                startDownload(dnlink)
                            }
                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    }
                    .show()
        } catch (e: Exception) {
        }

    }

    private var audio_url: String = ""

    /**
     * Uses audio_file_name as last set by prepareAudioPlay or playCachedAudio, so it points at the
     * current sentence only after showCurrentSentence has run.
     */
    private fun getSentenceAudioPath(): String {
        val audioPath = "${getExternalFilesDir(null)!!.path}/${AppSettings.sentencesFolder}"

        return "$audioPath/$audio_file_name"
    }

    /**
     * Same as getSentenceAudioPath, but in the db folder where lesson clips are unpacked.
     */
    private fun getLessonAudioPath(): String {
        val audioPath = "${getExternalFilesDir(null)!!.path}/${AppSettings.dbFolder}"

        return "$audioPath/$audio_file_name"
    }

    /**
     * Converts width and height to inches (pixels / dpi) and takes the diagonal. For example,
     * 1080×1920 at 440 dpi gives about 2.45 and 4.36 inches, for a diagonal of about 5.0.
     */
    private fun getScreenSizeInches(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val wi = width.toDouble() / dm.xdpi.toDouble()
        val hi = height.toDouble() / dm.ydpi.toDouble()
        val x = Math.pow(wi, 2.0)
        val y = Math.pow(hi, 2.0)
        return Math.sqrt(x + y)
    }

    private fun toZipFileName(filename: String): String {
        // Every ".mp3" in the string is replaced, not only a trailing extension.
        return filename.replace(".mp3", ".zip")
    }

    /**
     * Unpacks the named archive into the sentences folder and deletes it only when
     * AppSettings.unzipAssets reports success. A failed unzip therefore leaves the zip for the
     * next ZipCleanupTask run; exceptions are swallowed.
     */
    private fun deleteSentenceFile(audio_file_name: String) {
        try {
            val audioPath = "${getExternalFilesDir(null)!!.path}/${AppSettings.sentencesFolder}/$audio_file_name"

            val f = File(audioPath)

            if (f.exists()) {
                val unzipped = AppSettings.unzipAssets(this, AppSettings.sentencesFolder + "/" + audio_file_name, AppSettings.sentencesFolder)
                if (unzipped) {
                    f.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same as deleteSentenceFile, but for the lesson zip named from downloadLink, which
     * showCurrentSentence must have set.
     */
    private fun deleteLessonFile() {
        try {
            val audioPath = "${getExternalFilesDir(null)!!.path}/${AppSettings.dbFolder}/${AppSettings.getFileNameFromUrl(toZipFileName(downloadLink))}"

            val f = File(audioPath)

            if (f.exists()) {
                val unzipped = AppSettings.unzipAssets(this, AppSettings.dbFolder + "/" + AppSettings.getFileNameFromUrl(toZipFileName(downloadLink)), AppSettings.dbFolder)
                if (unzipped) {
                    f.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // The background changes with the state so a used letter looks greyed out.
        val res: Int = if (enabled) R.drawable.button0 else R.drawable.button0_disabled
        button.setBackgroundResource(res)
    }

    /**
     * Set by AudioPrepareTask once the stream is prepared; fetchAndPlayAudio then starts playback
     * instead of fetching again.
     */
    private var remoteAudioReady: Boolean = false

    /**
     * The banner hides itself when loading fails and shows itself on success. NoClassDefFoundError
     * is caught on its own because it is an Error, not an Exception.
     */
    private fun loadAdBanner() {
        try {
            val layout = findViewById<LinearLayout>(R.id.adViewContainer)
            this._adView = AdView(this)
            this._adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            this._adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    _adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    _adView!!.visibility = View.VISIBLE
                }
            })
            this._adView!!.visibility = View.VISIBLE
            layout.addView(this._adView)

            val adRequest = AdRequest.Builder()
                    .build()

            this._adView!!.setAdSize(AppSettings.getAdSize(this))
            this._adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            _adView?.visibility = View.GONE
        } catch (ex: Exception) {
            _adView?.visibility = View.GONE
        }

    }

    /**
     * Runs for each new sentence. It replaces the player, points it at the local clip for the quiz
     * type and prepares it, so a later start plays at once. Without the file it clears
     * remoteAudioReady so fetchAndPlayAudio will stream. The seek bar stays disabled until
     * startPlayer.
     */
    private fun prepareAudioPlay() {
        preparePlayer()
        seekBar1!!.isEnabled = false
        audio_file_name = AppSettings.getFileNameFromUrl(audio_url)
        var audiopath = getSentenceAudioPath()
        if (quizType == 1)
            audiopath = getLessonAudioPath()
        val f = File(audiopath)

        try {
            if (f.exists()) {
                mp1!!.setDataSource(audiopath)
                mp1!!.prepare()
                imgPlay!!.setImageResource(R.drawable.play)
            } else {
                remoteAudioReady = false

            }

        } catch (ex: Exception) {
        }

    }

    fun dict_click(v: View) {
        WordMeaningDialog2(this, "").show()
    }

    /**
     * Handles the first play tap when no tip is showing. It returns quietly if a tip is showing or
     * the file is missing; otherwise it loads a fresh player and starts it. It does not set up the
     * seek bar the way startPlayer does.
     */
    private fun playCachedAudio() {

        audio_file_name = AppSettings.getFileNameFromUrl(audio_url)

        val audioPath = if (quizType == 1) getLessonAudioPath() else getSentenceAudioPath()

        val f = File(audioPath)

        if (AppSettings.isShowingTip())
            return

        if (!f.exists() && !f.isFile)
            return
        try {
            preparePlayer()
            mp1!!.setDataSource(audioPath)
            mp1!!.prepare()
            mp1!!.start()
        } catch (e: IOException) {
        }

    }

    private fun pausePlayer() {
        mp1!!.pause()
    }

    /**
     * True while not playing; playClick flips it on each tap, and the completion listeners set it
     * back to true.
     */
    private var stopped = true
    private var waitingLayout1: RelativeLayout? = null

    /**
     * Starts mp1 at the speed the slow button selects, syncs the seek bar to the clip's duration
     * and position, and begins the 100 ms position updates. ensurePlayer creates a looping player
     * only if mp1 is null; otherwise the already prepared player is used.
     */
    private fun startPlayer() {
        imgPlay!!.setImageResource(R.drawable.pause)
        ensurePlayer()
        // Restores the play icon and stopped at the end of the clip, so the next tap plays again.
        mp1!!.setOnCompletionListener {
            stopped = true
            imgPlay!!.setImageResource(R.drawable.play)
            imgPlay!!.isEnabled = true

        }
        if (slowButton1!!.tag.toString().equals("1", ignoreCase = true))
            setPlaybackSpeed(mp1!!, true)
        else
            setPlaybackSpeed(mp1!!, false)

        mp1!!.start()
        duration = mp1!!.duration.toDouble()
        playPosition = mp1!!.currentPosition.toDouble()
        // For example, with mIsSetListener at 0 and a 4,200 ms clip, the max becomes 4200 and
        // seeking by the user jumps the player there.
        if (mIsSetListener == 0) {
            seekBar1!!.max = duration.toInt()
            seekBar1!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (mp1 != null && fromUser) {
                        mp1!!.seekTo(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            mIsSetListener = 1
        }
        seekBar1!!.isEnabled = true
        seekBar1!!.progress = playPosition.toInt()
        mHandler.postDelayed(UpdateSongTime, 100)
    }

    /**
     * Reposts itself every 100 ms while mp1 is non-null, so it stops once onDestroy nulls the
     * player.
     */
    private val UpdateSongTime = object : Runnable {
        override fun run() {
            if (mp1 != null) {
                playPosition = mp1!!.currentPosition.toDouble()
                seekBar1!!.progress = playPosition.toInt()
                mHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Acts only on API 23 and above, where PlaybackParams exist. Slow mode uses
     * AppSettings.dimMultiplier as the rate, and any exception is shown in an alert.
     */
    private fun setPlaybackSpeed(player: MediaPlayer, slow: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (slow)
                    player.playbackParams = player.playbackParams.setSpeed(AppSettings.dimMultiplier)
                else
                    player.playbackParams = player.playbackParams.setSpeed(1f)
            }

        } catch (e: Exception) {
            AppSettings.showErrorAlert(this, e.message ?: e.toString())

        }

    }

    private var sentenceIndex = 0

    /**
     * Wraps after the last sentence; with 5 sentences, index 4 goes back to 0.
     */
    private fun advanceToNextSentence() {
        sentenceIndex++

        if (sentenceIndex > sentences!!.size - 1) {
            sentenceIndex = 0
        }
        showCurrentSentence()
    }

    /**
     * Resets the round for sentences[sentenceIndex]: it hides the previous result, sets the audio
     * source, picks the hidden word and rebuilds the letter buttons.
     */
    private fun showCurrentSentence() {
        stopped = true
        _correctAnswer = false
        this.animateInfoOut()
        this.animateRewardOut()
        val sentences_ = this.sentences!!
        txtSentence.setText(sentences_[this.sentenceIndex].text)
        txtSentence.setTextColor(Color.rgb(57, 59, 59))
        downloadLink = sentences_[this.sentenceIndex].audioUrl

        if (this.quizType == 0)
            this.audio_url = sentences_[this.sentenceIndex].audioUrl
        else if (this.quizType == 1)
            // Type 1 plays the lesson clip for this line; e.g. "lesson.mp3" with index 7 becomes
            // "lesson_07.mp3".
            this.audio_url = this.buildAudioFileName(sentences_[this.sentenceIndex].audioUrl, sentences_[this.sentenceIndex].index.toString())

        this.prepareAudioPlay()
        this.questionDisplay = ""
        this.words = AppSettings.splitWords(sentences_[this.sentenceIndex].text)

        // Picks a random word to hide, retrying a few times to find one long enough.
        val minlen = if (quizType == 1) 3 else 2
        var attempts = 0
        do {
            // Type 1 needs at least 3 letters, so a pick like "am" is redrawn. After 10 picks the
            // last one is kept even if it is too short.
            this.wordIndex = AppSettings.randomInRange(0, this.words.size - 1)
            this.answer = this.stripPunctuation(this.words[this.wordIndex])
        } while (++attempts < 10 && this.answer.length < minlen)

        // One button per character, duplicates included, shuffled so their order does not give the
        // word away.
        val letters = ArrayList<String>()
        for (i in 0 until this.answer.length)
        {
            letters.add(this.answer[i].toString())
        }
        letters.shuffle()
        wLetters.removeAllViews()
        for (letter in letters) {
            addLetterButton(letter)
        }
        this.questionDisplay = ""
        userAnswer = ""
        // With userAnswer empty, the hidden word shows as underscores plus any of ?.,!.
        updateQuestion()
        txtSentence.text = getDisplayText()

    }

    private var sentences: ArrayList<SentenceItem>? = null

    private fun stripPunctuation(str: String): String {
        return str.replace("?", "").replace(".", "").replace(",", "").replace("!", "").replace(";", "")
    }

    /**
     * A correct guess adds score for the current hard level and shows the reward label; a wrong
     * one only shows the info label.
     */
    private fun showResult(correctAnswer: Boolean) {
        infoText.visibility = View.VISIBLE

        if (correctAnswer) {
            infoText.setTextColor(Color.rgb(32, 251, 47))
            infoText.setText("CORRECT")
            txtSentence.setTextColor(Color.rgb(28, 140, 48))

            animateInfoIn()
            animateRewardIn()

            addScore(this, AppSettings.getHardLevel())
        } else {
            infoText.setTextColor(Color.rgb(255, 150, 151))
            infoText.setText("WRONG")
            txtSentence.setTextColor(Color.rgb(176, 0, 37))
            animateInfoIn()

        }
    }

    /**
     * Only acts when a player exists: it stops it, releases it and puts a new non-looping one in
     * its place. If mp1 is null, nothing is created.
     */
    private fun preparePlayer() {
        if (mp1 != null) {
            if (mp1!!.isPlaying()) {
                mp1!!.stop()
            }
            mp1!!.release()
            mp1 = MediaPlayer()
            mp1!!.setLooping(false)
            if (AppSettings.isShowingTip())
                setAudioAttributes()

            mp1!!.setOnCompletionListener {
                stopped = true
                imgPlay!!.setImageResource(R.drawable.play)
                imgPlay!!.isEnabled = true
            }
        }

    }

    /**
     * Slides the info label out left over 400 ms, then clears its text.
     */
    private fun animateInfoOut() {

        val composer = YoYo.with(Techniques.SlideOutLeft)
                .pivot(Float.MAX_VALUE,
                        Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L)
                .duration(400)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {

                        // The listener runs on the UI thread, so this Handler posts to the main
                        // looper.
                        Handler().post(ClearInfoRunnable(this@SentenceQuizVC))
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
        composer.playOn(infoText)
    }

    /**
     * Bounces the label in from the left over 700 ms; the label text is set by showResult
     * beforehand.
     */
    private fun animateInfoIn() {

        this.infoText.visibility = View.VISIBLE
        val composer = YoYo.with(Techniques.BounceInLeft)
            .pivot(
                Float.MAX_VALUE,
                Float.MAX_VALUE
            )
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
        composer.playOn(this.infoText)

    }

    /**
     * Slides the reward label down over 400 ms, then clears it through ClearRewardRunnable.
     */
    private fun animateRewardOut() {
        val composer = YoYo.with(Techniques.SlideOutDown)
                .pivot(
                        Float.MAX_VALUE,
                        Float.MAX_VALUE
                )
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {

                        Handler().post(ClearRewardRunnable(this@SentenceQuizVC))
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
        composer.playOn(rewardText)
    }

    private fun animateRewardIn() {
        rewardText.setText("+5 Points")
        rewardText.visibility = View.VISIBLE
        val composer = YoYo.with(Techniques.BounceInUp)
                .pivot(Float.MAX_VALUE,
                        Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L)
                .duration(700)
                .repeat(0)
        composer.playOn(rewardText)
    }

    /**
     * Creates a player only when none exists; this one loops, unlike those built by the other
     * factories.
     */
    private fun ensurePlayer() {
        if (mp1 == null) {
            mp1 = MediaPlayer()
            mp1!!.isLooping = true
            if (AppSettings.isShowingTip())
                setAudioAttributes()
        }
    }

    // Builds the hidden word: punctuation is shown, typed letters fill the rest, "_" marks the gaps.
    private fun updateQuestion() {
        questionDisplay = ""
        // For example, word "cat?" with userAnswer "ca" gives "ca_?", since punctuation keeps its
        // own position.
        for (i in 0 until words[wordIndex].length) {
            questionDisplay += if ("?.,!".contains(words[wordIndex][i]))
                words[wordIndex][i]
            else if (i < userAnswer.length)
                userAnswer[i]
            else
                '_'
        }
    }

    /**
     * Single handler for every view that onCreate registers with this activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdDownload -> {
                showDownloadDialog()

            }

            R.id.imgDict -> {

                dict_click(v)
            }
            R.id.relBack -> finish()


            R.id.imgPlay -> {
                playClick(v)
            }

            R.id.btnSlow -> {
                // Toggles the tag between "0" and "1"; the new speed applies on the next
                // startPlayer.
                if (slowButton1!!.tag.toString().equals("0", ignoreCase = true)) {
                    slowButton1!!.setBackgroundResource(R.drawable.slowbutton_enabled)
                    slowButton1!!.tag = "1"
                } else {
                    slowButton1!!.setBackgroundResource(R.drawable.slowbutton_disabled)
                    slowButton1!!.tag = "0"
                }

            }
            R.id.btn_clear -> {
                // Clearing works only until the word is solved. A complete wrong guess first
                // slides out its WRONG label, and then every letter button is enabled again.
                if (!_correctAnswer) {
                    if (userAnswer.length == answer.length) animateInfoOut()
                    userAnswer = ""
                    questionDisplay = ""
                    updateQuestion()
                    txtSentence.text = getDisplayText()
                    txtSentence.setTextColor(Color.rgb(57, 59, 59))
                    val childCount = wLetters.childCount
                    for (i in 0 until childCount) {
                        val child = wLetters.getChildAt(i)
                        if (child is Button) {
                            setButtonEnabled(child, true)
                        }
                    }
                }
            }

            R.id.relWaiting -> {
                waitingLayout1?.visibility = View.INVISIBLE
            }

            R.id.btn_next -> {
                advanceToNextSentence()
            }
        }
    }

    /**
     * Pads one-digit indexes to two digits: "talk.mp3" with "3" gives "talk_03.mp3", and with "12"
     * gives "talk_12.mp3".
     */
    private fun buildAudioFileName(audio_url: String, index: String): String {
        var paddedIndex = index
        if (Integer.parseInt(index) < 10) {
            paddedIndex = "0$index"
        }
        return audio_url.replace(".mp3", "") + "_" + paddedIndex + ".mp3"
    }

    /**
     * Each tap flips stopped, where false means play and true means pause. Type 1 requires the
     * downloaded lesson clip before anything else happens.
     */
    fun playClick(v: View) {

        if (quizType == 1) {
            if (!File(getLessonAudioPath()).exists()) {
                AppSettings.showErrorAlert(this, "Please download audio for listening.")
                return
            }
        }

        // Forces startPlayer to reset the seek bar max for the clip about to play.
        mIsSetListener = 0
        stopped = !stopped
        // With no tip showing, the first tap plays through playCachedAudio and later taps resume
        // the prepared player through startPlayer.
        if (!AppSettings.isShowingTip()) {
            if (!stopped) {
                imgPlay!!.setImageResource(R.drawable.pause)
                if (firstPlay) {
                    firstPlay = false
                    playCachedAudio()
                    return
                }
                startPlayer()
                return
            }
        } else if (!stopped) {
            var audiopath = getSentenceAudioPath()
            if (quizType == 1)
                audiopath = getLessonAudioPath()
            val f = File(audiopath)

            if (f.exists()) {
                try {
                    mp1?.release()
                    createMediaPlayer()
                    mp1!!.setDataSource(audiopath)
                    mp1!!.prepare()
                    imgPlay!!.setImageResource(R.drawable.pause)
                    startPlayer()
                } catch (ex: Exception) { }
                return
            }

            if (quizType == 0) {
                setAudioAttributes()
                fetchAndPlayAudio()
            } else if (quizType == 1) {
                AppSettings.showErrorAlert(this, "Please download audio for listening.")
            }
            return
        }

        // Reached whenever this tap made stopped true.
        imgPlay!!.setImageResource(R.drawable.play)
        pausePlayer()
    }

    /**
     * Runs in onCreate before showCurrentSentence, so preparePlayer has a player to replace.
     */
    private fun initAudioPlayer() {
        mp1 = MediaPlayer()
        mp1!!.setLooping(false)
        if (AppSettings.isShowingTip())
            setAudioAttributes()
        initialized = true
    }

    /**
     * Must run before the player is prepared for the attributes to apply.
     */
    private fun setAudioAttributes() {
        val attrib =
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(
                    AudioAttributes.CONTENT_TYPE_MUSIC
                )
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
        mp1!!.setAudioAttributes(attrib)
    }

    /**
     * Handles every download-complete broadcast: it re-enables the download button and looks up
     * this activity's last downloadId, not the id carried by the intent.
     */
    private inner class MyDownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, ignoreCase = true)) {
                downloadButton!!.isEnabled = true
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager!!.query(query)

                if (cursor.moveToFirst()) {
                    listenDownloadStatus(cursor)
                }
                cursor.close()
            }
        }
    }

    /**
     * Puts a new non-looping player in mp1 without touching the old one.
     */
    private fun createMediaPlayer() {
        this.mp1 = MediaPlayer()
        this.mp1!!.setLooping(false)
        if (AppSettings.isShowingTip())
            this.setAudioAttributes()

    }

    /**
     * Streams through AudioPrepareTask the first time; once the stream is ready, later calls just
     * start the player.
     */
    private fun fetchAndPlayAudio() {
        try {
            if (!remoteAudioReady) {
                audioTask = AudioPrepareTask(this)
                audioTask!!.execute(audio_url)
            } else {
                startPlayer()
            }

        } catch (e: Exception) {
        }

    }

    /**
     * Deletes the type's zip before a new download: sentences.zip for type 0, or the lesson's zip
     * for type 1.
     */
    private fun deleteSentencesZip() {
        var zipFile = File("${getExternalFilesDir(null)!!.path}/${AppSettings.sentencesFolder}/sentences.zip")
        if (quizType == 1)
            zipFile = File("${getExternalFilesDir(null)!!.path}/${AppSettings.dbFolder}/${AppSettings.getFileNameFromUrl(toZipFileName(downloadLink))}")
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    /**
     * Prepares the remote audio_url on mp1 off the UI thread. The activity is taken from the weak
     * reference in onPreExecute, and doInBackground uses that copy, so the activity must still be
     * alive when execute is called.
     */
    class AudioPrepareTask : AsyncTask<String, String, String> {
        private var loadFailed = false
        @SuppressLint("StaticFieldLeak")
        private var activity: SentenceQuizVC? = null
        private var activityRef: WeakReference<SentenceQuizVC>? = null

        constructor (context: SentenceQuizVC) : super() {
            activityRef = WeakReference(context)
        }

        override fun doInBackground(vararg f_url: String): String? {
            try {
                if (!this.isCancelled) {
                    // Sets the remote source with a browser user agent header.
                    val audioUrl = Uri.parse(f_url[0])
                    // Calls the setDataSource overload that takes headers, by reflection, so the
                    // request carries a User-Agent.
                    val setDataSourceMethod = activity!!.mp1!!.javaClass.getMethod("setDataSource", Context::class.java, Uri::class.java, MutableMap::class.java)
                    val map = HashMap<String, String>()
                    map.put("User-Agent", "Mozilla/5.0")
                    setDataSourceMethod.invoke(activity!!.mp1!!, activity!!, audioUrl, map)

                    activity?.mp1!!.prepare()
                }
            } catch (ei: Exception) {
                // A failed prepare leaves the player unusable, so a fresh one is put in its place.
                loadFailed = true
                try {
                    activity?.createMediaPlayer()
                } catch (ex: Exception) {
                }

            }

            return null
        }

        /**
         * Hides the waiting overlay. On failure it resets the play state and shows an alert;
         * otherwise it marks the stream ready and starts playback.
         */
        override fun onPostExecute(unused: String?) {
            try {
                activity?.waitingLayout1?.visibility = View.INVISIBLE
                if (loadFailed) {
                    activity?.let {
                        it.stopped = true
                        it.imgPlay!!.setImageResource(R.drawable.play)
                        AppSettings.showErrorAlert(it, "Unable to load audio.")
                    }
                    return
                }
                activity?.remoteAudioReady = true
                activity?.startPlayer()
            } catch (ei: Exception) {
            }
        }

        override fun onProgressUpdate(vararg progress: String) {

        }

        /**
         * Undoes the tap's flip of stopped and replaces the player.
         */
        override fun onCancelled() {
            try {
                activity?.waitingLayout1?.visibility = View.INVISIBLE
                activity?.remoteAudioReady = false
                activity?.let { it.stopped = !it.stopped }
                activity?.createMediaPlayer()
            } catch (ei: Exception) {
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            activity = activityRef!!.get()
            activity?.waitingLayout1?.visibility = View.VISIBLE
        }
    }

    /**
     * Order matters: views, the player and the sentences must be ready before showCurrentSentence,
     * and the receiver is registered here so onDestroy can unregister it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_sentencequiz)

        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Word Builder"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        createAudioDirectory()
        screenInches = getScreenSizeInches()
        _typefaceRegular = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        val extras = intent.extras

        // The "quiz_type" extra is required; launching without extras throws here.
        quizType = extras!!.getInt("quiz_type")

        seekBar1 = findViewById(R.id.seekBar1)
        imgPlay = findViewById(R.id.imgPlay)

        downloadButton = findViewById(R.id.cmdDownload)
        downloadButton!!.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)

        txtSentence = findViewById(R.id.text_sentence)
        txtSentence.typeface = _typefaceRegular
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtSentence, 6, 20, 1, TypedValue.COMPLEX_UNIT_SP)

        this.wLetters = findViewById(R.id.flowButtons)

        infoText = findViewById(R.id.text_info)
        infoText.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)

        rewardText = findViewById(R.id.text_reward)
        rewardText.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        clearButton = findViewById(R.id.btn_clear)
        clearButton.setOnClickListener(this)

        waitingLayout1 = findViewById(R.id.relWaiting)
        waitingLayout1?.visibility = View.INVISIBLE

        waitingLayout1?.setOnClickListener(this)

        findViewById<View>(R.id.btn_next).setOnClickListener(this)

        this.imgPlay!!.setOnClickListener(this)
        this.downloadButton!!.setOnClickListener(this)
        findViewById<View>(R.id.imgDict).setOnClickListener(this)
        this.firstPlay = true
        this.remoteAudioReady = false

        initAudioPlayer()

        if (quizType == 0) {
            AppSettings.initFixedDb(this)
            val wdb = AppSettings.getWordsDb()
            // Type 0 loads the sentences for topic "@" and shuffles them, so each visit starts in
            // a new order.
            sentences = wdb!!.getSentencesByTopic("@")
            if (sentences != null)
                sentences!!.shuffle()
        } else if (quizType == 1) {
            sentences = lessonSentences(this)
        }
        sentenceIndex = 0
        showCurrentSentence()

        this.loadSlowButton()
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        this.downloadReceiver = MyDownloadReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 a runtime receiver must declare whether it is exported; this one is
            // marked exported so it receives the system download manager's broadcast.
            registerReceiver(this.downloadReceiver, filter, RECEIVER_EXPORTED)
        else registerReceiver(this.downloadReceiver, filter)

        if (getHideAds(this) == 0) {
            loadAdBanner()
        }

        // At startup, any zip left from an earlier download is unpacked and removed.
        if (quizType == 0) {
            ZipCleanupTask(this).execute("")
        } else if (quizType == 1) {
            AudioCleanupTask(this).execute("")
        }
    }

    /**
     * Stops and releases the player, unregisters the receiver registered in onCreate, and destroys
     * the banner.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.seekBar1 != null) {
            this.seekBar1 = null
        }
        if (this.mp1 != null) {
            if (this.mp1!!.isPlaying) {
                this.mp1!!.stop()
            }
            this.mp1!!.release()
            this.mp1 = null
        }
        unregisterReceiver(this.downloadReceiver)
        this._adView?.destroy()
    }

    /**
     * Type 1 startup cleanup: unpacks and removes the lesson zip if present. The activity is taken
     * from the weak reference in onPreExecute.
     */
    class AudioCleanupTask : AsyncTask<String, Void, String> {
        @SuppressLint("StaticFieldLeak")
        private var activity: SentenceQuizVC? = null
        private var activityRef: WeakReference<SentenceQuizVC>? = null

        constructor (context: SentenceQuizVC) : super() {
            activityRef = WeakReference(context)
        }

        override fun doInBackground(vararg params: String): String? {
            try {
                activity?.deleteLessonFile()
            } catch (ex: Exception) {
            }

            return "ok"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }

        override fun onProgressUpdate(vararg values: Void) {

        }


        override fun onPreExecute() {
            super.onPreExecute()
            activity = activityRef!!.get()

        }
    }

    /**
     * Type 0 startup cleanup: shows the waiting overlay while sentences.zip is unpacked and
     * removed.
     */
    class ZipCleanupTask : AsyncTask<String, Void, String> {
        private var activity: SentenceQuizVC? = null
        private var activityRef: WeakReference<SentenceQuizVC>? = null

        constructor (context: SentenceQuizVC) : super() {
            activityRef = WeakReference(context)
        }

        override fun doInBackground(vararg params: String): String? {
            activity?.deleteSentenceFile("sentences.zip")

            return "ok"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            activity?.waitingLayout1?.visibility = View.INVISIBLE
        }


        override fun onProgressUpdate(vararg values: Void) {

        }


        override fun onPreExecute() {
            activity = activityRef!!.get()
            activity?.waitingLayout1?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs after a type-0 download succeeds. The button stays disabled while the archive is
     * unpacked, then reads "Downloaded".
     */
    class ZipDownloadTask : AsyncTask<String, Void, String> {
        private var activity: SentenceQuizVC? = null
        private var activityRef: WeakReference<SentenceQuizVC>? = null

        constructor (context: SentenceQuizVC) : super() {
            activityRef = WeakReference(context)
        }

        override fun doInBackground(vararg params: String): String? {
            activity?.deleteSentenceFile("sentences.zip")

            return "ok"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            activity?.downloadButton!!.isEnabled = true
            activity?.downloadButton!!.text = "Downloaded"
        }


        override fun onProgressUpdate(vararg values: Void) {

        }


        override fun onPreExecute() {
            super.onPreExecute()
            activity = activityRef!!.get()

            activity?.downloadButton!!.isEnabled = false
        }
    }

    /**
     * Type-1 counterpart of ZipDownloadTask; it unpacks the lesson zip after a successful
     * download.
     */
    class LessonAudioCleanupTask : AsyncTask<String, Void, String> {
        @SuppressLint("StaticFieldLeak")
        private var activity: SentenceQuizVC? = null
        private var activityRef: WeakReference<SentenceQuizVC>? = null

        constructor (context: SentenceQuizVC) : super() {
            activityRef = WeakReference(context)
        }

        override fun doInBackground(vararg params: String): String? {
            activity?.deleteLessonFile()

            return "ok"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            activity?.downloadButton!!.isEnabled = true
            activity?.downloadButton!!.text = "Downloaded"
        }


        override fun onProgressUpdate(vararg values: Void) {

        }


        override fun onPreExecute() {
            super.onPreExecute()
            activity = activityRef!!.get()

            activity?.downloadButton!!.isEnabled = false
        }
    }

    companion object {
        /** The lesson's transcript lines (extras file_path and audio_url), numbered from 1 as their clips are. */
        fun lessonSentences(activity: Activity): ArrayList<SentenceItem> {
            // Strips braces and turns straight apostrophes into typographic ones before splitting
            // into lines.
            val transcript = AppSettings.readAssetText(activity, "transcripts/" + activity.intent.extras!!.getString("file_path"))
                .replace("{", "")
                .replace("}", "")
                    .replace("'", "\u2019")
            val sentenceArray = transcript.split("\n").toTypedArray()
            var index = 0
            val sentences = ArrayList<SentenceItem>()
            for (sen in sentenceArray) {
                if (sen.trim().length > 0) {
                    // Counts only non-blank lines, so a blank line in the transcript does not
                    // shift the clip numbers used by buildAudioFileName.
                    index++
                    var sText = sen
                    if (sen.indexOf(":") >= 0)
                        // Text up to the first colon is dropped, e.g. "A: Hi there" becomes "Hi
                        // there".
                        sText = sen.substring(sen.indexOf(":") + 1).trim()

                    sText = sText.replace("<br>", "")
                    // Every line carries the same lesson audio_url; showCurrentSentence adds the
                    // index to pick the line's clip.
                    sentences.add(SentenceItem(index, sText, activity.intent.extras!!.getString("audio_url")!!, ""))
                }
            }
            return sentences
        }
    }
}
