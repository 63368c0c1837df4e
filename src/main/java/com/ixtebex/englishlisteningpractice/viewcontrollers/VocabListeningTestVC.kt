/*
 * Runs a listening spelling game: each round streams a word's pronunciation, lays out the word's
 * letters mixed with random filler letters as buttons, and checks the typed answer after every
 * tap. nextWord drives a round by resetting the UI, rebuilding the buttons and starting playback.
 * onLetterPicked and removeLastLetter keep the answer text and the letterButtons stack in step,
 * and on a case-insensitive match the code awards a point, saves the best score and records the
 * word. playAudio shares the playing flag with the MediaPlayer callbacks, so only one stream runs
 * at a time. A DownloadManager flow fetches a zip archive, tracks progress on a worker thread, and
 * a broadcast receiver unzips it when it finishes. Ads load in onCreate unless they are hidden,
 * and a loaded interstitial is shown between the Next tap and the next word.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.animation.Animator
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.chat.AppSettings
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.Random
import kotlin.math.pow
import kotlin.math.sqrt
import org.apmem.tools.layouts.FlowLayout

class VocabListeningTestVC : AppCompatActivity(), View.OnClickListener {

    /**
     * After a correct answer this button shows a tick and is disabled; nextWord restores it and
     * hides it again.
     */
    private lateinit var clearButton: ImageButton
    private lateinit var answerText: TextView
    private lateinit var nextButton: Button
    private lateinit var scoreText: TextView
    /**
     * Holds only the letter buttons of the current round; nextWord clears it and fills it again
     * every round.
     */
    private lateinit var buttonsLayout: FlowLayout
    private lateinit var listenButton: ImageButton
    /**
     * Nullable because the layout may not contain this view; updateBestScoreText checks for that.
     */
    private var bestScoreText: TextView? = null
    private var definitionButton: Button? = null
    private lateinit var slowButton: Button
    private lateinit var rewardText: TextView
    private var statusText: TextView? = null

    /**
     * Words of the current set, shuffled once on load and again each time the round index wraps.
     * Entries may carry surrounding whitespace, so they are trimmed before being compared or
     * turned into a URL.
     */
    private var words: ArrayList<String>? = null
    /**
     * Comes from the "wordset" intent extra and selects the table to load, the best-score key
     * "vocab_game_listening_<wordSet>" and the set tag stored with learned words.
     */
    private var wordSet = 0

    /**
     * Set to -1 in onCreate and when the list wraps, so that the increment in nextWord lands on
     * index 0.
     */
    private var currentIndex = 0

    private var hintCount: Int = 5
    private var score = 0
    /**
     * Screen diagonal from screenDiagonalInches, read by addLetterButton to size the buttons.
     */
    private var screenInches = 0.0
    /**
     * True from the moment playAudio begins until the completion or error callback runs, or until
     * an exception occurs; while it is true, further play requests are ignored.
     */
    private var playing: Boolean = false
    private var answeredCorrectly: Boolean = false
    /**
     * Stack of pressed buttons in the order their letters were appended, so its last entry always
     * belongs to the last character of the answer text.
     */
    private var letterButtons: ArrayList<Button>? = null
    private var bestScore = 0
    /**
     * Pool of uppercase filler letters that nextWord adds to pad the buttons up to 16.
     */
    private val alphabet = arrayOf(
        "A",
        "B",
        "C",
        "D",
        "E",
        "F",
        "G",
        "H",
        "I",
        "J",
        "K",
        "L",
        "M",
        "N",
        "O",
        "P",
        "Q",
        "R",
        "S",
        "T",
        "U",
        "V",
        "W",
        "X",
        "Y",
        "Z"
    )

    /**
     * Null when no ad is loaded or once an ad has shown; onClick uses a non-null value to send
     * Next through showInterstitialOrNext.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var downloadManager: DownloadManager
    private var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * ID returned by enqueue. The polling thread and the completion receiver both read it, so only
     * the latest download gets tracked.
     */
    private var downloadId: Long = 0
    private lateinit var fileName: String
    private lateinit var downloadUrl: String
    /**
     * Percentage that the polling thread writes and that updateDownloadProgress reads on the UI
     * thread.
     */
    private var downloadProgress: Int = 0

    /**
     * Button side length is 30sp converted to pixels plus 26 on screens of 4.7 inches or less, and
     * plus 50 otherwise. For example, if 30sp comes to 90 px, the buttons are 116 px or 140 px
     * square.
     */
    private fun addLetterButton(letter: String) {
        val extraSize = if (screenInches <= 4.7f) 26 else 50

        val button = Button(this)
        button.text = letter.uppercase(Locale.getDefault())
        button.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.button0)

        val size = AppSettings.spToPixels(30f, this) + extraSize
        val params = FlowLayout.LayoutParams(size, size)
        params.setMargins(10, 10, 0, 0)
        button.layoutParams = params
        button.gravity = Gravity.CENTER
        // Every button routes its clicks through handleLetterClick to onLetterPicked.
        button.setOnClickListener { view -> this.handleLetterClick(view) }
        buttonsLayout.addView(button)
    }

    private fun handleLetterClick(view: View) {
        // The cast holds because this listener is only set on the Buttons created in
        // addLetterButton.
        onLetterPicked(view as Button)
    }

    /**
     * Starts the download task. Checks for internet access, removes any old downloaded file,
     * queries current downloads to avoid duplicates, and then starts a new download request.
     */
    private fun startDownload() {
        try {
            // With no connection it returns before deleting or queuing anything.
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showInfoDialog(
                    this@VocabListeningTestVC,
                    "Network unavailable!",
                    200
                )
                return
            }
            // The old archive is deleted before the queue check, so a leftover zip is removed even
            // when a download with the same name turns out to be running.
            deleteDownloadedFile()
            val query = DownloadManager.Query()
            // The status constants are bit flags, so OR-ing them matches any pending, running or
            // paused download.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
            val cursor = downloadManager.query(query)
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
            cursor.moveToFirst()
            var exists = false
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and exists stays false. Only the file-name part of each queued URI is compared,
            // ignoring case.
            while (!cursor.isAfterLast()) {
                if (!exists) {
                    if (fileName.equals(AppSettings.getFileNameFromUrl(cursor.getString(columnIndex)), true)) {
                        exists = true
                    }
                }
                cursor.moveToNext()
            }
            cursor.close()
            if (!exists) {
                val uri = Uri.parse(downloadUrl)
                // The destination is "<audio prefix>0/<fileName>" inside the app's external files
                // directory, the same path that deleteDownloadedFile and the unzip step use.
                val request =
                    DownloadManager.Request(uri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle("English Vocabulary")
                        .setDescription("Downloading data")
                        .setDestinationInExternalFilesDir(
                            this,
                            null,
                            AppSettings.getAudioPrefix() + "0" + "/" + fileName
                        )
                // The ID is stored before the polling thread starts, because that thread filters
                // its queries by it.
                downloadId = downloadManager.enqueue(request)
                // Polling runs on a plain thread because it loops on blocking cursor queries until
                // the download ends.
                Thread { pollDownloadProgress() }.start()
            } else {
                AppSettings.showInfoDialog(
                    this@VocabListeningTestVC,
                    "The data is being downloaded.",
                    100
                )
            }
        } catch (err: Exception) {
            // Any exception from the query or the enqueue ends in the same retry dialog.
            AppSettings.showInfoDialog(
                this@VocabListeningTestVC,
                "Error. Please download again.",
                110
            )
        }
    }

    /**
     * Polls the DownloadManager for progress and updates on completion.
     */
    private fun pollDownloadProgress() {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        var inProgress = true
        // Each pass re-queries the row, and the loop ends when its status is STATUS_SUCCESSFUL or
        // STATUS_FAILED, when the row is gone, or when the activity is destroyed.
        while (inProgress && !isDestroyed) {
            query.setFilterById(downloadId)
            val cursor = downloadManager.query(query)
            if (cursor.count >= 1) {
                if (cursor.moveToFirst()) {
                    // Progress is read from the byte counters of the single row that matches
                    // downloadId.
                    val downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    inProgress = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED
                    // DownloadManager reports a total of -1 until the size is known, so no
                    // percentage is computed before then.
                    if (total > 0) {
                        // The 100L makes the multiplication run in Long, so large byte counts do
                        // not overflow Int. For example, 1,500,000 of 6,000,000 bytes gives
                        // 150,000,000 / 6,000,000 = 25.
                        downloadProgress = (downloaded * 100L / total).toInt()
                        // View updates have to run on the main thread, while this code runs on the
                        // polling thread.
                        runOnUiThread { this.updateDownloadProgress() }
                    }
                }
            } else {
                inProgress = false
            }
            cursor.close()
        }
    }

    /**
     * BroadcastReceiver that listens for DOWNLOAD_COMPLETE intent.
     */
    private inner class DownloadCompleteReceiver : BroadcastReceiver() {
        /**
         * The completion broadcast fires for any finished download, so the query is filtered by
         * downloadId. If that row no longer exists, moveToFirst fails and nothing happens.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, true)) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    onDownloadStatus(cursor)
                }
                cursor.close()
            }
        }
    }

    /**
     * Handles download status; if the download succeeded, extracts the zipped file.
     *
     * @param cursor the cursor containing download status information.
     */
    private fun onDownloadStatus(cursor: Cursor) {
        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val errorCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        var text = ""
        // Maps the status to a label. Only the success label is checked afterwards; every other
        // status leads to the connection error text.
        when (status) {
            DownloadManager.STATUS_PAUSED -> text = "STATUS_PAUSED"
            DownloadManager.STATUS_PENDING -> text = "PENDING"
            DownloadManager.STATUS_RUNNING -> text = "RUNNING"
            DownloadManager.STATUS_SUCCESSFUL -> text = "Download Complete."
            DownloadManager.STATUS_FAILED -> {
                text = "FAILED"
                when (errorCode) {
                }
            }
        }
        // The comparison ignores case, so it matches the "Download Complete." label set for
        // STATUS_SUCCESSFUL.
        if (!text.equals("download complete.", true)) {
            statusText!!.text = "Error. Please check your internet connection."
        } else {
            // unzipping...
            try {
                // Extraction runs in HandlerAsyncTask's background step. Each status change is
                // posted to the status view so that it runs on the UI thread.
                val task = HandlerAsyncTask({ ->
                    try {
                        statusText?.post(Runnable { statusText?.text = "Unzipping..." })
                        // Passes the archive's relative path and the "<audio prefix>0" folder it
                        // is extracted into; the result reports whether extraction succeeded.
                        val success: Boolean =
                            AppSettings.unzipAssets(
                                this,
                                AppSettings.getAudioPrefix() + "0" + "/" + fileName,
                                AppSettings.getAudioPrefix() + "0"
                            )
                        if (!success) {
                            statusText?.post(Runnable { statusText?.text = "Error" })
                        } else {
                            // The zip is deleted only after a successful extraction. The path is
                            // built under getExternalFilesDir, where the download was written.
                            val zipFile =
                                File(getExternalFilesDir(null), AppSettings.getAudioPrefix() + "0" + "/" + fileName)
                            zipFile.delete()
                            statusText?.post(Runnable { statusText?.text = "Completed" })
                        }
                    } catch (ex: Exception) {
                        statusText?.post(Runnable { statusText?.text = "Error" })
                    }
                })
                // The empty-string argument is ignored by doInBackground.
                task.execute("")
            } catch (ex: Exception) {
            }
        }
    }

    private fun updateDownloadProgress() {
        statusText!!.text = "Downloading... " + downloadProgress + "%"
        // At 100% the percentage is replaced by a warning, because unzipping still follows the
        // download.
        if (downloadProgress >= 100) statusText!!.text = "Loading files... Do NOT quit the app."
    }

    /**
     * Removes the last letter from the answer text and re-enables its corresponding button.
     */
    private fun removeLastLetter() {
        try {
            // An empty answer has nothing to undo.
            if (answerText!!.text.toString().length <= 0) return
            // Each button adds a single character, so dropping the last character and popping the
            // last button keep the text and the stack paired.
            answerText!!.text = "" + answerText!!.text.toString()
                .substring(0, answerText!!.text.toString().length - 1)
            setButtonEnabled(
                letterButtons!!.get(letterButtons!!.size - 1),
                true
            )
            letterButtons!!.removeAt(letterButtons!!.size - 1)
            // The clear button hides once the answer is empty again.
            if (answerText!!.text.toString().length <= 0) clearButton.visibility = View.INVISIBLE
        } catch (ex: Exception) {
            // If the pairing has broken, for example an empty stack while text remains, every
            // letter is re-enabled instead.
            setLettersEnabled(true)
        }
    }

    /**
     * Enables or disables all letter buttons in the FlowLayout.
     *
     * @param enable true to enable, false to disable.
     */
    private fun setLettersEnabled(enable: Boolean) {
        // Only Button children are touched, so any other view in the layout keeps its state.
        for (i in 0..<buttonsLayout.childCount) {
            if (buttonsLayout.getChildAt(i) is Button) {
                val button = buttonsLayout.getChildAt(i) as Button
                setButtonEnabled(button, enable)
            }
        }
    }

    /**
     * Sets a button’s enabled state and updates its background.
     *
     * @param button the Button to update.
     * @param enable true to enable the button; false to disable it.
     */
    private fun setButtonEnabled(button: Button, enable: Boolean) {
        // The background swap is the only visual cue that a button has been used.
        button.isEnabled = enable
        button.setBackgroundResource(
            if (enable) R.drawable.button0 else R.drawable.button0_disabled
        )
    }

    /**
     * Builds the audio URL for a given word.
     *
     * @param audioFileName the audio file name for which to generate a URL.
     * @return a string representing the full URL to the audio file.
     */
    private fun buildAudioUrl(audioFileName: String): String {
        // The first character of the file name becomes a folder, as is, so "apple.mp3" is fetched
        // from the base path plus "a/apple.mp3".
        return ("https://files.example/enwords/" + audioFileName.get(0).toString() + "/" + audioFileName)
    }

    private fun loadBestScore() {
        val settings = getSharedPreferences("vocab_game", MODE_PRIVATE)
        // Returns 0 for a set that has no saved score yet.
        bestScore = settings.getInt("vocab_game_listening_" + wordSet, 0)
    }

    /**
     * Converts pixels to inches per axis using the physical dpi, then applies Pythagoras. For
     * example, 1080×1920 at 420 dpi gives 2.571 and 4.571 inches, which is about a 5.25-inch
     * diagonal.
     */
    private fun screenDiagonalInches(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val wi = width.toDouble() / dm.xdpi
        val hi = height.toDouble() / dm.ydpi
        return sqrt(wi.pow(2.0) + hi.pow(2.0))
    }

    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            // Loading is asynchronous, so interstitialAd stays null until onAdLoaded runs. A
            // failed load also leaves it null, and Next then advances directly.
            InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@VocabListeningTestVC.interstitialAd = interstitialAd
                    }
                })
        } catch (ex: NoClassDefFoundError) {
        } catch (ex: Exception) {
        }
    }

    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            // Any exception, including NoClassDefFoundError, hides the banner so the game goes on
            // without it.
            adView!!.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd, because an AdView needs a size before it can load.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        } catch (ex: Exception) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        }
    }

    private fun loadWords() {
        // Shuffling gives each session its own word order.
        val db = AppSettings.getDynamicDb()!!
        words = db.getWordListByTable(wordSet)
        words!!.shuffle()
    }

    private fun showRewardAnimation() {
        // Shown on a correct answer; the bounce-in takes 700 ms, and nextWord starts the slide-out
        // at the next round.
        rewardText!!.setText("+7 Points")
        rewardText!!.setVisibility(View.VISIBLE)
        val techniques: YoYo.AnimationComposer = YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
        techniques.playOn(rewardText)
    }

    private fun hideRewardAnimation() {
        val techniques: YoYo.AnimationComposer = YoYo.with(Techniques.SlideOutDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The text is cleared only after the 400 ms slide-out ends, so the label does
                    // not vanish mid-animation.
                    Handler().post {
                        rewardText.setText("")
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        techniques.playOn(rewardText)
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.btnDefinition -> {
                // The dialog receives the current word lowercased and trimmed.
                WordMeaningDialog2(this@VocabListeningTestVC, words!!.get(currentIndex).lowercase(Locale.getDefault()).trim()).show()
            }

            R.id.txtDownload -> {
                val dir = getExternalFilesDir(null)
                // This checks for the current word's own mp3 in the folder the shared archive is
                // unzipped into.
                val wordFile = AppSettings.getAudioPrefix() + "0" + "/" + words!![currentIndex].trim { it <= ' ' }.lowercase(Locale.getDefault()) + ".mp3"
                val file = File(dir, wordFile)
                // If the current word's mp3 is missing, the download starts at once. If it exists,
                // the user is asked before the archive is downloaded again.
                if (!file.exists()) {
                    // start downloading
                    startDownload()
                } else {
                    AlertDialog.Builder(this@VocabListeningTestVC, R.style.MyAlertDialogStyle)
                        .setTitle("Vocabulary Listening")
                        .setMessage("The audio was downloaded. Do you want to download again?")
                        .setNegativeButton(
                            "Cancel",
                            { dialog: DialogInterface?, which: Int -> })
                        .setPositiveButton(
                            "Download",
                            { dialog: DialogInterface?, which: Int -> // delete old one, and re-download
                                startDownload()
                            })
                        .setIcon(android.R.drawable.ic_dialog_info).show()
                }
            }

            R.id.btnSlow -> {
                // The tag holds the slow state as "0" or "1". A tap only flips the tag and the
                // background, and playAudio reads the tag the next time it plays.
                var slowValue: String?
                if (slowButton.getTag().toString().equals(("0"), true)) {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_enabled)
                    slowValue = "1"
                } else {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
                    slowValue = "0"
                }
                slowButton.setTag(slowValue)
            }

            R.id.imgClearAnswer -> {
                removeLastLetter()
            }

            // All three listen views replay the current word.
            R.id.imgListen, R.id.imgListenCount, R.id.relListen -> {
                playWordAudio()
            }

            R.id.btnNext -> {
                // With an ad loaded, the next word appears once the ad is dismissed or fails to
                // show.
                if (interstitialAd != null) {
                    // showInterstitialOrNext sets callbacks that call nextWord once the ad is
                    // dismissed or fails to show.
                    showInterstitialOrNext()
                } else {
                    nextWord()
                }
            }

            R.id.relBack -> {
                finish()
            }
        }
    }

    /**
     * Plays the audio for the currently displayed word.
     */
    private fun playWordAudio() {
        try {
            // Taps are ignored while a stream is playing.
            if (playing) return
            val currentWord = words!!.get(currentIndex)
            // currentWord trim
            var start = 0
            var end = currentWord.length - 1
            var startDone = false
            // A hand-written trim that strips characters with code 32 or below from both ends. For
            // example, " cat \n" moves start to 1 and end to 3, giving "cat". An all-whitespace
            // word leaves start past end, which yields an empty string.
            while (start <= end) {
                val c = currentWord[if (!startDone) start else end].code <= 32
                if (!startDone) {
                    if (!c) startDone = true else start += 1
                } else {
                    if (!c) break else end -= 1
                }
            }
            val clearedWord = currentWord.subSequence(start, end + 1).toString()
            val url = buildAudioUrl(clearedWord + ".mp3")
            if (answeredCorrectly) {
                playAudio(url, false)
            } else {
                playAudio(url, true)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Plays a raw audio resource.
     *
     * @param raw the resource ID of the raw audio file.
     */
    private fun playRawSound(raw: Int) {
        // Each sound gets its own player that releases itself on completion. It does not use the
        // mediaPlayer field or the playing flag, so it can overlap the word audio.
        val m = MediaPlayer.create(this, raw)
        m.start()
        m.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp: MediaPlayer -> releasePlayer(mp) })
    }

    /**
     * Releases a MediaPlayer instance.
     *
     * @param mp the MediaPlayer to release.
     */
    private fun releasePlayer(mp: MediaPlayer) {
        mp.release()
    }

    /**
     * Cleans up after audio playback completes.
     */
    private fun onAudioCompleted(mp: MediaPlayer) {
        // Clearing the flag lets the next listen tap or round start a new stream.
        playing = false
        mp.release()
    }

    /**
     * Starts audio playback.
     */
    private fun startPlayer(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * Handles any error during audio playback and cleans up.
     */
    private fun onAudioError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false lets MediaPlayer go on to call the completion listener as well.
        playing = false
        mp.release()
        return false
    }

    private fun deleteDownloadedFile() {
        val dir = getExternalFilesDir(null)
        // This is the same relative path as the download destination; a missing file is left
        // alone.
        val file =
            File(dir, AppSettings.getAudioPrefix() + "0" + "/" + this.fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Sets the MediaPlayer playback speed, if supported.
     */
    private fun setPlaybackSpeed(mp: MediaPlayer, slow: Boolean) {
        try {
            // PlaybackParams needs Android M or later, and onCreate hides the slow button below
            // that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Slow mode uses AppSettings.dimMultiplier as the speed factor; otherwise the
                // speed is reset to normal.
                if (slow) mp.playbackParams = mp.getPlaybackParams().setSpeed(
                    AppSettings.dimMultiplier
                )
                else mp.playbackParams = mp.getPlaybackParams().setSpeed(1f)
            }
        } catch (ex: Exception) {
            // Errors show an alert instead of stopping playback.
            AppSettings.showErrorAlert(
                this@VocabListeningTestVC,
                ex.message ?: ex.toString()
            )
        }
    }

    /**
     * Shows the best score, if its view exists.
     */
    private fun updateBestScoreText() {
        if (bestScoreText != null) {
            bestScoreText!!.text = bestScore.toString()
        }
    }

    private fun showInterstitialOrNext() {
        if (interstitialAd != null) {
            // Callbacks are attached before show. Clearing the field once the ad appears stops a
            // second Next tap from showing the same ad.
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    nextWord()
                }

                // After dismissal a fresh ad is requested and the next word is shown. A failure to
                // show only advances.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                    nextWord()
                }
            })
            if (interstitialAd != null) interstitialAd!!.show(this)
        }
    }

    private fun nextWord() {
        // At the last word the index wraps to -1 and the list is reshuffled, so words cycle. With
        // 10 words, index 9 becomes -1 and the increment below yields 0.
        if (currentIndex >= words!!.size - 1) {
            currentIndex = -1
            words!!.shuffle()
        }
        // This is true for any non-empty list. With an empty list, size - 1 is -1, so -1 < -1
        // fails and no round starts.
        if (currentIndex < words!!.size - 1) {
            hideRewardAnimation()
            definitionButton?.setVisibility(View.INVISIBLE)
            answerText!!.text = ""
            hintCount = 5
            listenButton.setBackgroundResource(R.drawable.pronounce)
            answerText.setTextColor(Color.WHITE)
            clearButton.setBackgroundResource(R.drawable.places_ic_clear)
            clearButton.isEnabled = true
            clearButton.visibility = View.INVISIBLE
            nextButton.setText("NEXT WORD")
            scoreText.text = score.toString()
            playing = false
            answeredCorrectly = false
            // The stack is cleared together with the buttons, so it never refers to buttons from
            // an earlier round.
            if (letterButtons == null) letterButtons = ArrayList()
            else letterButtons!!.clear()
            // Reloading keeps the best-score view in line with what saveBestScore last wrote.
            loadBestScore()
            updateBestScoreText()
            currentIndex++
            var start = 0
            // Same trim as in playWordAudio, applied to the new current word.
            var end = words!!.get(currentIndex).length - 1
            var startDone = false
            while (start <= end) {
                val c = words!!.get(currentIndex)[if (!startDone) start else end].code <= 32
                if (!startDone) {
                    if (!c) startDone = true else start += 1
                } else {
                    if (!c) break else end -= 1
                }
            }
            val trimmedWord: String = words!!.get(currentIndex).subSequence(start, end + 1).toString()
            val letters = ArrayList<String>()
            // One button per character of the trimmed word, so repeated letters each get their own
            // button.
            for (i in 0..<trimmedWord.length) letters.add(trimmedWord[i].toString())
            // pad with random letters up to 16 buttons
            if (letters.size < 16) {
                // A word shorter than 16 characters is padded with random letters, so "apple" gets
                // 11 fillers; a word of 16 or more characters gets none.
                for (i in 0..<16 - letters.size) {
                    val rnd = Random()
                    val n = rnd.nextInt(alphabet.size)
                    letters.add(alphabet[n])
                }
            }
            // Shuffling mixes the word's letters in among the fillers.
            letters.shuffle()
            // Old buttons are removed before the new set is added.
            buttonsLayout.removeAllViews()
            for (i in letters.indices) {
                addLetterButton(letters.get(i))
            }
            // Each round starts by playing the word; here the URL uses String.trim rather than the
            // loop above.
            val url = buildAudioUrl(words!!.get(currentIndex).trim() + ".mp3")
            this.playAudio(url, false)
        }
    }

    private fun saveBestScore() {
        // Writes only when the score is strictly higher. commit writes synchronously under the
        // per-set key that loadBestScore reads.
        if (score > bestScore) {
            bestScore = score
            val settings = getSharedPreferences("vocab_game", MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt("vocab_game_listening_" + wordSet, score)
            editor.commit()
        }
    }

    /**
     * Handles logic when a letter button is clicked.
     *
     * @param button the Button that was clicked.
     */
    private fun onLetterPicked(button: Button) {
        // The answer is capped at 17 characters, and taps beyond that are ignored.
        if (answerText!!.text.toString().length >= 17) {
            return
        }
        // Button text is uppercase, so the answer builds up in uppercase.
        answerText!!.text = "" + answerText!!.text + button.text
        letterButtons!!.add(button)
        clearButton.visibility = View.VISIBLE
        // Disabling the button means each button can be used only once per round.
        setButtonEnabled(button, false)
        val currentGuess = answerText!!.text.toString()
        // Both the guess and the stored word are trimmed with the same character-code loop before
        // comparison.
        var start = 0
        var end = currentGuess.length - 1
        var startDone = false
        while (start <= end) {
            val c = currentGuess[if (!startDone) start else end].code <= 32
            if (!startDone) {
                if (!c) startDone = true else start += 1
            } else {
                if (!c) break else end -= 1
            }
        }
        val currentGuessTrimmed = currentGuess.subSequence(start, end + 1).toString()
        val currentWord = words!!.get(currentIndex)
        // currentWord trim
        start = 0
        end = currentWord.length - 1
        startDone = false
        while (start <= end) {
            val c = currentWord[if (!startDone) start else end].code <= 32
            if (!startDone) {
                if (!c) startDone = true else start += 1
            } else {
                if (!c) break else end -= 1
            }
        }
        val currentWordTrimmed = currentWord.subSequence(start, end + 1).toString()
        // The comparison ignores case, so uppercase button letters match the stored words however
        // they are cased.
        if (currentGuessTrimmed.equals(currentWordTrimmed, true)) {
            definitionButton?.setVisibility(View.VISIBLE)
            answerText!!.setTextColor(Color.rgb(62, 233, 50))
            clearButton.setBackgroundResource(R.drawable.tick)
            clearButton.setEnabled(false)
            // Disabling every letter freezes the answer until nextWord rebuilds the buttons.
            setLettersEnabled(false)
            nextButton.visibility = View.VISIBLE
            // The in-game score rises by one per word. addScore below passes the easy level to a
            // separate tally.
            score++
            scoreText.text = score.toString()
            answeredCorrectly = true
            listenButton.isEnabled = true
            listenButton.setBackgroundResource(R.drawable.pronounce)
            playRawSound(R.raw.coinpickup)
            showRewardAnimation()
            addScore(this, AppSettings.getEasyLevel())
            // Only a new high triggers a save and refresh of the best-score view.
            if (score > bestScore) {
                saveBestScore()
                updateBestScoreText()
            }
            // add to learned words
            val db = AppSettings.getDataDb()!!
            // The answer text is uppercase, so it is lowercased before being stored with the set
            // number and the "Listening Test" label.
            val word = answerText!!.text.toString()
            // trim
            start = 0
            end = word.length - 1
            startDone = false
            while (start <= end) {
                val c = word[if (!startDone) start else end].code <= 32
                if (!startDone) {
                    if (!c) startDone = true else start += 1
                } else {
                    if (!c) break else end -= 1
                }
            }
            val wordTrimmed = word.subSequence(start, end + 1).toString()
            db.addWord(wordTrimmed.lowercase(Locale.getDefault()), wordSet.toString(), "Listening Test")
        } else {
            // A wrong answer changes colour only at the 17-character cap; shorter wrong answers
            // stay white so the user can keep editing.
            if (answerText!!.text.toString().length >= 17) answerText!!.setTextColor(
                Color.rgb(233, 61, 5)
            )
        }
    }

    /**
     * Streams audio from the given URL. The slow button's tag selects the playback speed;
     * the flag is not used.
     *
     * @param urlOrPath the audio URL.
     * @param startAtBeginning unused.
     */
    fun playAudio(urlOrPath: String, startAtBeginning: Boolean) {
        try {
            // With no connection it alerts and returns without touching the playing flag.
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(
                    this,
                    "Internet unavailable."
                )
                return
            }
            if (playing) return
            // The flag is set before the asynchronous prepare, so rapid taps cannot start a second
            // stream.
            playing = true
            // A new player is created on every call; earlier players are released in their own
            // completion or error callbacks, and onDestroy releases only the current one.
            mediaPlayer = MediaPlayer()
            val uri = Uri.parse(urlOrPath)
            // The setDataSource(Context, Uri, Map) overload is looked up by reflection and called
            // with a User-Agent header.
            val setDataSourceMethod = mediaPlayer!!.javaClass.getMethod(
                "setDataSource",
                Context::class.java,
                Uri::class.java,
                Map::class.java
            )
            val headersMap: MutableMap<String, String> =
                HashMap()
            headersMap.put("User-Agent", "Mozilla/5.0")
            setDataSourceMethod.invoke(mediaPlayer, this, uri, headersMap)
            // The slow button's tag is "1" when slow mode is on.
            if (slowButton.getTag().toString().equals(("1"), true))
                setPlaybackSpeed(mediaPlayer!!, true)
            else
                setPlaybackSpeed(mediaPlayer!!, false)
            mediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp: MediaPlayer ->
                onAudioCompleted(
                    mp
                )
            })
            // Playback begins only once preparation finishes, in startPlayer.
            mediaPlayer!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp: MediaPlayer ->
                startPlayer(
                    mp
                )
            })
            mediaPlayer!!.setOnErrorListener(MediaPlayer.OnErrorListener { mp: MediaPlayer, what: Int, extra: Int ->
                onAudioError(
                    mp,
                    what,
                    extra
                )
            })
            // Preparation runs asynchronously, and an exception before this point resets the flag
            // in the catch block.
            mediaPlayer!!.prepareAsync()
        } catch (ignored: Exception) {
            playing = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_vocablisteningtest)
        val sdk = Build.VERSION.SDK_INT
        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).setText("Vocab Pronunciation Game")
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // getExtras()!! throws when the activity starts without extras; a missing "wordset" key
        // gives set 0.
        wordSet = intent.getExtras()!!.getInt("wordset")

        // download
        statusText = findViewById<TextView>(R.id.txtDownload)
        findViewById<View>(R.id.txtDownload).setOnClickListener(this)

        // definition
        definitionButton = findViewById<Button>(R.id.btnDefinition)
        definitionButton?.setOnClickListener(this)

        // answer reward text
        rewardText = findViewById<TextView>(R.id.text_reward)
        rewardText.setTypeface(TypefaceCache.loadTypeface(AppSettings.mediumFont, this))

        // initialize databases
        AppSettings.initWordsDb(this)
        // Both databases are initialised before loadWords and before any learned word is saved.
        AppSettings.initDataDb(this)

        // screen
        screenInches = screenDiagonalInches()

        // screenInches is computed before nextWord builds the first buttons, because
        // addLetterButton reads it.
        scoreText = findViewById<TextView>(R.id.score)
        buttonsLayout = findViewById<FlowLayout>(R.id.flowButtons)
        clearButton = findViewById<ImageButton>(R.id.imgClearAnswer)
        answerText = findViewById<TextView>(R.id.txtAnswer)
        nextButton = findViewById<Button>(R.id.btnNext)
        listenButton = findViewById<ImageButton>(R.id.imgListen)
        bestScoreText = findViewById<TextView>(R.id.txtBestScore)
        slowButton = findViewById<Button>(R.id.btnSlow)
        // The tag is set on every API level, because playAudio reads it even when the slow button
        // is hidden.
        slowButton.setTag("0")
        // slow button
        if (sdk >= Build.VERSION_CODES.M) {
            slowButton.visibility = View.VISIBLE
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
            slowButton.setTag("0")
            slowButton.setOnClickListener(this)
        } else {
            slowButton.visibility = View.INVISIBLE
            // A zero width collapses the hidden button so it takes no space.
            slowButton.layoutParams.width = 0
        }
        // typefaces
        answerText.setTypeface(TypefaceCache.loadTypeface(AppSettings.mediumFont, this))
        nextButton.setTypeface(TypefaceCache.loadTypeface(AppSettings.regularFont, this))
        scoreText.setTypeface(
            TypefaceCache.loadTypeface(
                AppSettings.semiBoldFont,
                this
            )
        )
        // listeners
        clearButton.setOnClickListener(this)
        clearButton.visibility = View.INVISIBLE
        nextButton.setOnClickListener(this)
        findViewById<View>(R.id.relListen).setOnClickListener(this)
        findViewById<View>(R.id.imgListen).setOnClickListener(this)
        findViewById<View>(R.id.imgListenCount).setOnClickListener(this)
        // -1 makes the first nextWord call show index 0.
        currentIndex = -1
        answerText.setText("")
        // load words and display first word
        loadWords()
        // The first round, including its audio, starts before the download manager is set up;
        // nextWord does not use it.
        nextWord()

        // download manager
        downloadUrl = "https://files.example/vocab2/"
        // startDownload, deleteDownloadedFile and onDownloadStatus all build their paths from this
        // file name.
        fileName = "ielts_common_toeic_toefl_kid.zip"
        downloadUrl = downloadUrl + fileName
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val receiver = DownloadCompleteReceiver()
        downloadReceiver = receiver
        // From Android 13 a dynamically registered receiver needs an export flag. The completion
        // broadcast comes from the system download service.
        if (sdk >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        else
            registerReceiver(receiver, filter)
        // admob
        if (getHideAds(this).toInt() == 0) {
            // Ads load only when getHideAds returns 0.
            loadInterstitialAd()
            loadBannerAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered here, the current player is released, and the polling loop
        // stops on its isDestroyed check.
        unregisterReceiver(downloadReceiver)
        mediaPlayer?.release()
        mediaPlayer = null
        adView?.destroy()
    }

    /**
     * Runs the given lambda in doInBackground on a background thread. The string parameters and
     * the "ok" result are not used by the caller.
     */
    class HandlerAsyncTask(private val handler: () -> Unit) :
        AsyncTask<String?, Void?, String>() {

        override fun doInBackground(vararg params: String?): String {
            this.handler()
            return "ok"
        }
    }

}
