/*
 * Shows the sentences of one topic as a searchable list and plays their audio with a seek bar, an
 * optional slow speed and a speech check. A single MediaPlayer in `player` is shared by every
 * path. Row clicks go through playSentence, and the play button goes through playClick; both end
 * in startPlayback, which starts the player, wires the seek bar and starts the 100 ms progress
 * loop. AppSettings.isShowingTip() picks the source: when false, files come from dbFolder (or its
 * slow100 subfolder); when true, a copy in sentencesFolder is used, or else the URL is streamed.
 * Speech results come back through onActivityResult, and a receiver reports DownloadManager status
 * for `downloadId`.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.Sentence
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Activity that is also the click listener for the back, waiting, slow, dictionary and play views,
 * dispatched by view id in onClick.
 */
class WordPlayVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var searchInput: EditText
    private var sentenceList: ListView? = null
    private var sentences: ArrayList<Sentence>? = null
    /**
     * Holds an audio URL, not sentence text: onCreate and the listen button both store a
     * sentence's audioUrl here, and file names are derived from it.
     */
    private var currentSentence: String = ""
    private val handler = Handler()
    private var player: MediaPlayer? = null
    /**
     * Derived from currentSentence by AppSettings.getFileNameFromUrl in playSentence and
     * playDownloadedAudio; localAudioPath reads whatever value was last stored here.
     */
    private var fileName: String? = null
    private var seekBar: SeekBar? = null
    /**
     * Milliseconds, as reported by MediaPlayer; the seek bar's progress uses the same unit.
     */
    private var currentPosition: Double = 0.0
    private var duration: Double = 0.0
    /**
     * 0 means the seek bar still needs its max and listener set by startPlayback, which then sets
     * it to 1. The listen button resets it to 0, so the next clip's duration becomes the new max.
     */
    private var seekListenerAttached: Int = 0
    /**
     * Starts true; playClick flips it on every press and then decides between playing and pausing.
     */
    private var paused: Boolean = true
    private var playButton: ImageButton? = null
    private var waitingLayout: RelativeLayout? = null
    /**
     * True only after an async stream has finished preparing; while true, streamAudio skips
     * preparing and just calls startPlayback.
     */
    private var prepared: Boolean = false
    /**
     * The first play press goes through playDownloadedAudio; later presses resume through
     * startPlayback.
     */
    private var firstPlay: Boolean = true
    /**
     * Selects between the dbFolder file and the same name under dbFolder/slow100 in playSentence.
     */
    private var normalSpeed: Boolean = true
    /**
     * Matched in onActivityResult to recognise the speech recogniser's result.
     */
    private val speechRequestCode: Int = 1234
    /**
     * Text of the row whose speak button was pressed, kept because the recogniser's answer arrives
     * later in onActivityResult.
     */
    private var lastSentence: String = ""
    private val audioUrl: String = "http://audio-host.example/myconversations/sentences/sentences.zip"
    private var downloadManager: DownloadManager? = null
    private var downloadReceiver: DownloadReceiver? = null
    /**
     * Id the DownloadReceiver filters its query by.
     */
    private var downloadId: Long = 0
    private var adView: AdView? = null
    private var typeface: Typeface? = null
    /**
     * Its tag holds the slow state as the string "0" or "1", toggled in onClick and read by
     * startPlayback.
     */
    private var slowButton: Button? = null

    /**
     * Turns a DownloadManager row into "status: reason" text and shows it in an alert. For
     * example, STATUS_PAUSED with PAUSED_WAITING_FOR_NETWORK gives "STATUS_PAUSED:
     * PAUSED_WAITING_FOR_NETWORK". PENDING and RUNNING give an empty reason. A status not matched
     * by any branch leaves both texts empty, which shows ": ".
     */
    private fun logDownloadStatus(cursor: Cursor) {
        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        var reasonText = ""
        var statusText = ""
        if (status != DownloadManager.STATUS_PENDING) {
            if (status != DownloadManager.STATUS_RUNNING) {
                if (status == DownloadManager.STATUS_PAUSED) {
                    if (reason != DownloadManager.PAUSED_WAITING_TO_RETRY) {
                        if (reason != DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
                            if (reason != DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
                                if (reason == DownloadManager.PAUSED_UNKNOWN) {
                                    reasonText = "PAUSED_UNKNOWN"
                                }
                            } else {
                                reasonText = "PAUSED_QUEUED_FOR_WIFI"
                            }
                        } else {
                            reasonText = "PAUSED_WAITING_FOR_NETWORK"
                        }
                    } else {
                        reasonText = "PAUSED_WAITING_TO_RETRY"
                    }
                    statusText = "STATUS_PAUSED"
                } else if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    if (status != DownloadManager.STATUS_FAILED) {
                        reasonText = ""
                    } else {
                        statusText = "FAILED"
                        if (reason != DownloadManager.ERROR_UNKNOWN) {
                            when (reason) {
                                DownloadManager.ERROR_FILE_ERROR -> reasonText = "ERROR_FILE_ERROR"
                                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> reasonText = "ERROR_UNHANDLED_HTTP_CODE"
                                DownloadManager.ERROR_HTTP_DATA_ERROR -> reasonText = "ERROR_HTTP_DATA_ERROR"
                                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> reasonText = "ERROR_TOO_MANY_REDIRECTS"
                                DownloadManager.ERROR_INSUFFICIENT_SPACE -> reasonText = "ERROR_INSUFFICIENT_SPACE"
                                DownloadManager.ERROR_DEVICE_NOT_FOUND -> reasonText = "ERROR_DEVICE_NOT_FOUND"
                                DownloadManager.ERROR_CANNOT_RESUME -> reasonText = "ERROR_CANNOT_RESUME"
                                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> reasonText = "ERROR_FILE_ALREADY_EXISTS"
                                else -> reasonText = ""
                            }
                        } else {
                            reasonText = "ERROR_UNKNOWN"
                        }
                    }
                } else {
                    statusText = "Download Complete."
                    reasonText = ""
                }
            } else {
                statusText = "RUNNING"
            }
        } else {
            statusText = "PENDING"
        }
        // Compared case-insensitively with the success text set above, so only a successful
        // download shows no alert.
        if (!statusText.equals("download complete.", ignoreCase = true)) {
            AppSettings.showErrorAlert(this@WordPlayVC, "$statusText: $reasonText")
        }
    }

    /**
     * The listen button's tag is the row's audio URL, set in SentenceAdapter.getView. Speed is
     * reset to normal and the seek bar is rewired for the new clip.
     */
    private val listenClickListener =
            View.OnClickListener { v ->
                normalSpeed = true
                currentSentence = v.tag.toString()

                seekListenerAttached = 0

                playSentence()
            }

    /**
     * The speak button's tag is the row's sentence text, which is also shown as the recogniser's
     * prompt.
     */
    private val speakClickListener =
            View.OnClickListener { v ->
                lastSentence = v.tag.toString()
                startSpeechRecognition(v.tag.toString())
            }

    /**
     * Strips ? . ! and commas, lowercases and trims both strings, then compares them for equality.
     * For example, "Hello, world!" and "hello world" both become "hello world" and pass. Other
     * punctuation, such as apostrophes, and inner spacing must still match exactly.
     */
    private fun evaluateSpeech(spoken: String, toSpeak: String): String {
        val spokenClean =
                spoken.replace("?", "", false)
                        .replace(".", "", false)
                        .replace("!", "", false)
                        .replace(",", "", false)
                        .lowercase(Locale.getDefault())
                        .trim { it <= ' ' }

        val toSpeakClean =
                toSpeak.replace("?", "", false)
                        .replace(".", "", false)
                        .replace("!", "", false)
                        .replace(",", "", false)
                        .lowercase(Locale.getDefault())
                        .trim { it <= ' ' }

        return if (spokenClean.equals(toSpeakClean, ignoreCase = true)) {
            "AWESOME!\n\nYour pronunciation is absolutely correct."
        } else {
            "TRY AGAIN"
        }
    }

    /**
     * Reacts only to the download-complete action and looks up the single download with id
     * downloadId.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action.equals(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE,
                            ignoreCase = true
                    )
            ) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager!!.query(query)
                // Logs only when the query returned a row for that id.
                if (cursor.moveToFirst()) {
                    logDownloadStatus(cursor)
                }
                // The cursor is closed whether or not a row was found.
                cursor.close()
            }
        }
    }

    /**
     * Creates sentencesFolder under the app's external files directory, including any missing
     * parents; the mkdirs result is not checked.
     */
    private fun ensureDownloadDirectory() {
        val sentencesDir =
                File(
                        getExternalFilesDir(null)!!.path +
                                "/" +
                                AppSettings.sentencesFolder
                )
        if (!sentencesDir.exists()) {
            sentencesDir.mkdirs()
        }
    }

    /**
     * An empty query returns the same list instance as `sentences`. Otherwise the match is a
     * case-insensitive substring check on the sentence text: "HELLO" matches "Say hello there".
     * `sentences` must already be set, or the !! throws.
     */
    private fun filterSentences(query: String): ArrayList<Sentence>? {
        if (query.isEmpty()) return sentences
        return sentences!!.filter {
            it.text.lowercase(Locale.getDefault()).contains(
                    query.lowercase(Locale.getDefault()),
                    false
            )
        } as
                ArrayList<Sentence>
    }

    /**
     * Path of the local copy of the current clip in sentencesFolder, built from the fileName
     * field, so the result depends on the last clip that set it.
     */
    private fun localAudioPath(): String {
        return "${getExternalFilesDir(null)!!.path}/${AppSettings.sentencesFolder}/$fileName"
    }

    /**
     * Adds a banner to adViewContainer; the listener shows it when an ad loads and hides it when
     * loading fails.
     */
    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener =
                    object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            adView!!.visibility = View.GONE
                        }
                        override fun onAdLoaded() {
                            adView!!.visibility = View.VISIBLE
                        }
                    }

            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd is called.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Plays the clip named by currentSentence from scratch. resetPlayer first puts a fresh idle
     * player in place, so setDataSource can be called on it.
     */
    private fun playSentence() {
        resetPlayer()

        // Kept disabled until startPlayback re-enables it once a clip is actually running.
        seekBar!!.isEnabled = false

        fileName = AppSettings.getFileNameFromUrl(currentSentence)

        val fileToPlay: File
        if (normalSpeed) {
            fileToPlay =
                    File(
                            getExternalFilesDir(null)!!.path +
                                    "/" +
                                    AppSettings.dbFolder +
                                    "/" +
                                    fileName
                    )
        } else {
            fileToPlay =
                    File(
                            getExternalFilesDir(null)!!.path +
                                    "/" +
                                    AppSettings.dbFolder +
                                    "/slow100/" +
                                    fileName
                    )
        }

        // Offline branch: the clip must already exist in dbFolder. If it is missing, the play
        // button is disabled and nothing plays.
        if (!AppSettings.isShowingTip()) {
            if (!fileToPlay.exists() && !fileToPlay.isFile) {
                playButton!!.isEnabled = false
                return
            }
            try {
                if (normalSpeed) {
                    player!!.setDataSource(
                            getExternalFilesDir(null)!!.path +
                                    "/" +
                                    AppSettings.dbFolder +
                                    "/" +
                                    fileName
                    )
                } else {
                    player!!.setDataSource(
                            getExternalFilesDir(null)!!.path +
                                    "/" +
                                    AppSettings.dbFolder +
                                    "/slow100/" +
                                    fileName
                    )
                }
                player!!.prepare()
                // Playback starts here, so paused is cleared.
                paused = false
                startPlayback()
            } catch (e: IOException) {
                AppSettings.showErrorAlert(this, e.toString())
            } catch (e: IllegalStateException) {
                AppSettings.showErrorAlert(this, e.toString())
            }
            return
        }

        // Tip branch: prefers a local copy in sentencesFolder and otherwise streams the URL,
        // marking the player as not prepared so streamAudio prepares it again.
        val localPath = localAudioPath()
        val exists = File(localPath).exists()

        try {
            if (exists) {
                player!!.setDataSource(localPath)
                player!!.prepare()
                playButton!!.setImageResource(R.drawable.pause)
                startPlayback()
            } else {
                prepared = false
                streamAudio()
            }
        } catch (_: Exception) {}
    }

    private fun pausePlayer() {
        // A second press can come while the stream still prepares, or after it failed to start.
        if (player!!.isPlaying) player!!.pause()
    }

    /**
     * Polls the player every 100 ms and mirrors its position on the seek bar. It reposts itself
     * for as long as player is non-null, and onDestroy sets player to null.
     */
    private val progressUpdaterRunnable: Runnable =
            object : Runnable {
                override fun run() {
                    if (player != null) {
                        currentPosition = player!!.currentPosition.toDouble()
                        seekBar!!.progress = currentPosition.toInt()
                        handler.postDelayed(this, 100)
                    }
                }
            }

    /**
     * Expects a prepared player. It replaces any completion listener, applies the slow or normal
     * speed from the slow button's tag, and starts playback.
     */
    private fun startPlayback() {
        playButton!!.setImageResource(R.drawable.pause)
        paused = false

        ensurePlayer()
        player!!.setOnCompletionListener { onPlaybackCompleted(it) }

        if (slowButton!!.tag.toString().equals("1", ignoreCase = true)) {
            applySpeed(player!!, true)
        } else {
            applySpeed(player!!, false)
        }
        player!!.start()

        // For example, a 3.5 s clip gives a duration of 3500, and that becomes the seek bar max.
        duration = player!!.duration.toDouble()
        currentPosition = player!!.currentPosition.toDouble()

        if (seekListenerAttached == 0) {
            seekBar!!.max = duration.toInt()
            seekBar!!.setOnSeekBarChangeListener(
                    object : android.widget.SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seek: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                            // Only user drags seek, so the progress loop's own writes to the seek
                            // bar do not seek the player back.
                            if (player != null && fromUser) {
                                player!!.seekTo(progress)
                            }
                        }
                        override fun onStartTrackingTouch(seek: android.widget.SeekBar) {}
                        override fun onStopTrackingTouch(seek: android.widget.SeekBar) {}
                    }
            )
            seekListenerAttached = 1
        }

        seekBar!!.isEnabled = true
        seekBar!!.progress = currentPosition.toInt()
        handler.postDelayed(progressUpdaterRunnable, 100)
    }

    /**
     * Restores the play icon and sets paused to true, so the next press in playClick flips paused
     * to false and plays again.
     */
    private fun onPlaybackCompleted(mediaPlayer: MediaPlayer) {
        paused = true
        playButton!!.setImageResource(R.drawable.play)
        playButton!!.isEnabled = true
    }

    /**
     * Streams currentSentence. When not yet prepared, it shows the waiting overlay and prepares
     * asynchronously; onStreamPrepared then hides the overlay and starts playback.
     */
    private fun streamAudio() {
        try {
            if (!prepared) {
                waitingLayout?.visibility = View.VISIBLE

                val fileUri: Uri = Uri.parse(currentSentence)

                // setDataSource with request headers, so the stream is fetched with a User-Agent
                val setDataSourceMethod =
                        player!!.javaClass.getMethod(
                                "setDataSource",
                                Context::class.java,
                                Uri::class.java,
                                Map::class.java
                        )
                val headers: MutableMap<String, String> = HashMap()
                headers.put("User-Agent", "Mozilla/5.0")
                setDataSourceMethod.invoke(player, this, fileUri, headers)

                player?.prepareAsync()
                player?.setOnPreparedListener { onStreamPrepared(it) }
            } else {
                startPlayback()
            }
        } catch (e: Exception) {
            waitingLayout?.visibility = View.INVISIBLE
            AppSettings.showErrorAlert(this, e.toString())
        }
    }

    /**
     * Sets prepared, so a later stream request starts at once without preparing again.
     */
    private fun onStreamPrepared(mediaPlayer: MediaPlayer) {
        waitingLayout?.visibility = View.INVISIBLE
        prepared = true
        startPlayback()
    }

    /**
     * Completion handler attached by resetPlayer; startPlayback later replaces it with
     * onPlaybackCompleted, which does the same work.
     */
    private fun onResetCompletion(mediaPlayer: MediaPlayer) {
        paused = true
        playButton!!.setImageResource(R.drawable.play)
        playButton!!.isEnabled = true
    }

    /**
     * Starts the recogniser in en-US free-form mode, with the sentence in the prompt. The result
     * returns to onActivityResult under speechRequestCode. A device with no recogniser gets a
     * short toast instead.
     */
    private fun startSpeechRecognition(spokenText: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat sentence:\n$spokenText")

        try {
            startActivityForResult(intent, speechRequestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Makes a new non-looping player, with media attributes only in tip mode.
     */
    private fun createPlayer() {
        player = MediaPlayer()
        player!!.isLooping = false

        if (AppSettings.isShowingTip()) applyAudioAttributes()
    }

    /**
     * Marks the current player as media or music playback. It acts on whichever player is current,
     * so callers run it right after making a new MediaPlayer.
     */
    private fun applyAudioAttributes() {
        val attrs =
                AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()

        player!!.setAudioAttributes(attrs)
    }

    /**
     * Speed control needs API 23 (M) or later; on older versions the call does nothing. Slow uses
     * AppSettings.dimMultiplier and normal uses 1.0. Errors are shown as an alert.
     */
    private fun applySpeed(mp: MediaPlayer, slow: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (slow) {
                    mp.playbackParams =
                            mp.playbackParams.setSpeed(AppSettings.dimMultiplier)
                } else {
                    mp.playbackParams = mp.playbackParams.setSpeed(1.0f)
                }
            }
        } catch (e: Exception) {
            AppSettings.showErrorAlert(this, e.message ?: e.toString())
        }
    }

    /**
     * Does nothing while player is null. Otherwise the old player is swapped for a new non-looping
     * one that has the reset completion handler.
     */
    private fun resetPlayer() {
        if (player != null) {
            // The old player is stopped if playing, released and then replaced, so setDataSource
            // is always called on a player in its idle state.
            if (player!!.isPlaying) player!!.stop()
            player!!.release()

            player = MediaPlayer()
            player!!.isLooping = false

            if (AppSettings.isShowingTip()) applyAudioAttributes()

            player!!.setOnCompletionListener { onResetCompletion(it) }
        }
    }

    /**
     * Creates a player only when none exists; unlike the other creation paths, this one sets
     * looping to true.
     */
    private fun ensurePlayer() {
        if (player == null) {
            player = MediaPlayer()
            player!!.isLooping = true

            if (AppSettings.isShowingTip()) applyAudioAttributes()
        }
    }

    /**
     * Hides the soft keyboard when the list is touched. It returns false so the touch still
     * reaches the list for scrolling and clicks.
     */
    private fun hideKeyboardOnTouch(v: View, event: MotionEvent): Boolean {
        return try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Opens WordMeaningDialog2 with an empty string; the clicked view is not used.
     */
    fun dict_click(v: View) {
        val dialog = WordMeaningDialog2(this, "")
        dialog.show()
    }

    /**
     * Uses only the first recognition match and scores it against lastSentence. The verdict is
     * shown through AppSettings.showErrorAlert whether it is right or wrong.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == speechRequestCode && resultCode == RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val spoken = matches!![0]
            val evaluation = evaluateSpeech(spoken, lastSentence)
            AppSettings.showErrorAlert(this, evaluation)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgDict -> {
                dict_click(v)
            }
            R.id.relBack -> {
                finish()
            }
            R.id.relWaiting -> {
                waitingLayout?.visibility = View.INVISIBLE
            }
            // Only flips the tag and background; the new speed takes effect at the next
            // startPlayback, not on a clip already playing.
            R.id.btnSlow -> {
                if (slowButton!!.tag.toString().equals("0", ignoreCase = true)) {
                    slowButton!!.setBackgroundResource(R.drawable.slowbutton_enabled)
                    slowButton!!.tag = "1"
                } else {
                    slowButton!!.setBackgroundResource(R.drawable.slowbutton_disabled)
                    slowButton!!.tag = "0"
                }
            }
            R.id.imgPlay -> {
                playClick(v)
            }
        }
    }

    /**
     * The launching intent must carry the "Topic" extra, or the !! calls throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_wordplay)
        window.statusBarColor = Color.parseColor("#65B7F5")

        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
        var topic: String? = intent.extras!!.getString("Topic")
        // Only the title drops dashes, for example "Daily-Life" becomes "DailyLife"; the database
        // query below uses the raw topic.
        topic = topic!!.replace("-", "", false)
        txtNavTitle.text = topic.trim()

        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        ensureDownloadDirectory()

        typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)

        sentenceList = findViewById<ListView>(R.id.lstList)
        seekBar = findViewById<SeekBar>(R.id.seekBar1)
        playButton = findViewById<ImageButton>(R.id.imgPlay)

        searchInput = findViewById<EditText>(R.id.txtSearch)
        searchInput.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.length != 0) {
                            updateList(true, s.toString())
                        } else {
                            updateList(false, "")
                        }
                    }
                    override fun afterTextChanged(s: Editable) {}
                }
        )

        sentenceList!!.setOnTouchListener { v, event -> hideKeyboardOnTouch(v, event) }

        waitingLayout = findViewById<RelativeLayout>(R.id.relWaiting)
        waitingLayout?.visibility = View.INVISIBLE
        waitingLayout?.setOnClickListener(this)

        playButton!!.setOnClickListener(this)
        findViewById<View>(R.id.imgDict).setOnClickListener(this)

        firstPlay = true
        prepared = false

        // The starting player is non-looping, with media attributes only in tip mode.
        player = MediaPlayer()
        player!!.isLooping = false
        if (AppSettings.isShowingTip()) applyAudioAttributes()

        AppSettings.initFixedDb(this)
        normalSpeed = true

        // getInt returns 0 when "LoadWords" is absent, so the topic's sentences are loaded unless
        // the extra is exactly 1.
        if (intent.extras!!.getInt("LoadWords") != 1)
            sentences = AppSettings.getWordsDb()!!.getSentencesByTopic(intent.extras!!.getString("Topic")!!)
        else sentences = ArrayList()

        updateList(false, "")

        // Presets currentSentence to the first row that has audio, so the play button works before
        // any listen click. "_" marks a row without audio.
        if (sentences!!.size > 0)
                for (s in sentences!!) {
                    if (!s.audioUrl.equals("_", ignoreCase = true)) {
                        currentSentence = s.audioUrl
                        break
                    }
                }

        slowButton = findViewById<Button>(R.id.btnSlow)
        slowButton!!.tag = "0"

        // Below API 23 speed cannot change, so the button gets zero width and no click listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slowButton!!.visibility = View.VISIBLE
            slowButton!!.setBackgroundResource(R.drawable.slowbutton_disabled)
            slowButton!!.tag = "0"
            slowButton!!.setOnClickListener(this)
        } else {
            slowButton!!.visibility = View.VISIBLE
            slowButton!!.layoutParams.width = 0
        }

        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = DownloadReceiver()
        // Android 13 (Tiramisu) and later require an explicit export flag when registering a
        // receiver; the exported flag lets the system's download broadcast arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }

        // Ads load only when getHideAds returns 0.
        if (getHideAds(this) == 0) loadAd()
    }

    /**
     * Builds a new adapter on every call, either over the filtered copy or over the full list.
     */
    private fun updateList(asFilter: Boolean, query: String) {
        val adapter: SentenceAdapter =
                if (asFilter) {
                    SentenceAdapter(this, R.layout.row_sentence, filterSentences(query)!!)
                } else {
                    SentenceAdapter(this, R.layout.row_sentence, sentences!!)
                }
        sentenceList!!.adapter = adapter
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Stops and releases the player and clears it, which also ends the progress loop. It also
     * unregisters the receiver registered in onCreate and destroys the banner.
     */
    override fun onDestroy() {
        super.onDestroy()
        seekBar = null
        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
            }
            player!!.release()
            player = null
        }
        unregisterReceiver(downloadReceiver)
        adView?.destroy()
    }

    /**
     * First-press path when not in tip mode: it plays the sentencesFolder copy directly. It calls
     * start itself and skips startPlayback, so the seek bar and speed are not set up here. A
     * missing file or an IOException leaves it silent.
     */
    private fun playDownloadedAudio() {
        fileName = AppSettings.getFileNameFromUrl(currentSentence)

        val fileToPlay = File(getExternalFilesDir(null)!!.path + "/" + AppSettings.sentencesFolder + "/" + fileName)
        if (!AppSettings.isShowingTip() && (fileToPlay.exists() || fileToPlay.isFile)) {
            try {
                resetPlayer()
                player!!.setDataSource(getExternalFilesDir(null)!!.path + "/" + AppSettings.sentencesFolder + "/" + fileName)
                player!!.prepare()
                player!!.start()
            } catch (_: IOException) {}
        }
    }

    /**
     * For example, paused starts true, so the first press makes it false and plays; the next press
     * makes it true and pauses.
     */
    fun playClick(v: View) {
        paused = !paused
        if (!AppSettings.isShowingTip()) {
            if (!paused) {
                playButton!!.setImageResource(R.drawable.pause)
                if (firstPlay) {
                    firstPlay = false
                    playDownloadedAudio()
                } else startPlayback()
            } else {
                playButton!!.setImageResource(R.drawable.play)
                pausePlayer()
            }
        } else {
            if (!paused) {
                val localPath = localAudioPath()
                val exists = File(localPath).exists()
                if (exists) {
                    try {
                        // Each play press in this branch builds a new player from the local file,
                        // so playback starts from the beginning instead of resuming.
                        player?.release()
                        createPlayer()
                        player!!.setDataSource(localPath)
                        player!!.prepare()
                        playButton!!.setImageResource(R.drawable.pause)
                        startPlayback()
                    } catch (_: Exception) {}
                } else {
                    // Without a local copy, the clip is streamed; prepared decides whether
                    // streamAudio prepares again or just restarts.
                    applyAudioAttributes()
                    streamAudio()
                }
            } else {
                playButton!!.setImageResource(R.drawable.play)
                pausePlayer()
            }
        }
    }

    /**
     * Caches the two row buttons in the row view's tag, so recycled rows skip the view lookup.
     */
    private class ContentViewHolder {
        var listenButton: ImageButton? = null
        var speakButton: ImageButton? = null
    }

    /**
     * Binds each Sentence to a row: its text, a downloaded marker, a listen button keyed by audio
     * URL and a speak button keyed by text.
     */
    private inner class SentenceAdapter(
            context: Context,
            textViewResourceId: Int,
            private val items: ArrayList<Sentence>
    ) : ArrayAdapter<Sentence>(context, textViewResourceId, items) {

        /**
         * Listeners are attached once, when a row is inflated; each bind only rewrites the tags,
         * so the shared listeners always read the current row's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ContentViewHolder
            if (convertView == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.row_sentence, null)

                holder = ContentViewHolder()
                holder.listenButton = view.findViewById<ImageButton>(R.id.cmdListen)
                holder.listenButton!!.setOnClickListener(listenClickListener)

                holder.speakButton = view.findViewById<ImageButton>(R.id.cmdListen1)
                holder.speakButton!!.setOnClickListener(speakClickListener)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ContentViewHolder
            }

            val o = items[position]
            holder.listenButton!!.tag = o.audioUrl
            holder.speakButton!!.tag = o.text

            val tt = view.findViewById<TextView>(R.id.bottomtext)
            tt.typeface = typeface
            tt.text = o.text

            val imgDown = view.findViewById<ImageView>(R.id.imgDownloaded)
            val fileName = AppSettings.getFileNameFromUrl(o.audioUrl)
            val fileToCheck =
                    File(
                            getExternalFilesDir(null)!!.path +
                                    "/" +
                                    AppSettings.sentencesFolder +
                                    "/" +
                                    fileName
                    )
            // The downloaded marker checks sentencesFolder, the same place playSentence and
            // playClick read a local copy from.
            if (fileToCheck.exists()) imgDown.visibility = View.VISIBLE
            else imgDown.visibility = View.GONE

            // "_" means the sentence has no audio, so its listen button is hidden; the visibility
            // is set both ways because rows are recycled.
            if (o.audioUrl.equals("_", ignoreCase = true)) {
                view.findViewById<ImageButton>(R.id.cmdListen).visibility = View.GONE
            } else {
                view.findViewById<ImageButton>(R.id.cmdListen).visibility = View.VISIBLE
            }

            return view
        }
    }
}
