/*
 * Shows one short conversation lesson on three flipped pages: the transcript as alternating chat
 * bubbles, a word list that merges bookmarked words with the lesson's word file, and a practice
 * page where the user takes the part of person A or B. onCreate reads the lesson from intent
 * extras, builds the bubble and practice lists in loadData and then extracts, on a background
 * task, any audio zip left in the data folder. The full-lesson audio plays from the extracted mp3
 * when it exists or streams from the lesson URL otherwise, with a seek bar updated every 100 ms
 * and an optional slow speed from Android M. The zip is fetched through DownloadManager, followed
 * by a polling thread and a completion receiver, and then unzipped. Practice chains one mp3 per
 * line through playPracticeSentence, and a separate recorder and player handle the user's own
 * recording.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ixtebex.englishlisteningpractice.WordMeaningDialog
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.AudioMessage
import app.chat.ChatArrayAdapter
import app.chat.ToggleListener
import app.chat.GlideHelper
import app.chat.Lesson
import app.chat.OrderText
import app.chat.Tag
import app.chat.HideAdsKt.getHideAds
import java.io.File
import java.io.IOException
import java.lang.reflect.Method

/**
 * Activity for one conversation lesson; it is its own click listener, and onClick dispatches on
 * the view id.
 */
class ConversationBubbleViewerVC : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the three pages as a ring; curTab records which page is shown.
     */
    private var viewFlipper: ViewFlipper? = null

    private var conversationTab: RelativeLayout? = null
    private var wordsTab: RelativeLayout? = null
    private var practiceTab: RelativeLayout? = null

    private var recordingLayout: RelativeLayout? = null
    private var waitingLayout: RelativeLayout? = null

    private var conversationLine: TextView? = null
    private var wordsLine: TextView? = null
    private var practiceLine: TextView? = null
    private var txtPlayRecording: TextView? = null
    private var txtStopPlayRecording: TextView? = null
    private var recordTime: Chronometer? = null
    private var txtStartRecording: TextView? = null

    private var decreaseTextButton: ImageButton? = null
    private var increaseTextButton: ImageButton? = null
    private var imgGetAudio: ImageButton? = null

    /**
     * True when the dictionary guide should still be shown; onCreate shows it once and clears the
     * flag.
     */
    private var showTip = true

    /**
     * Runs the listener on the AsyncTask background thread; the "ok" result is not used.
     */
    class LoadingTask(private val listener: () -> Unit) : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            listener()

            return "ok"
        }
    }

    /**
     * Lesson built from the intent extras by readLessonFromIntent.
     */
    private var lesson: Lesson? = null

    /**
     * Word list items: bookmarked words from the database followed by entries from the lesson's
     * word file.
     */
    private var vocabItems: ArrayList<Tag>? = null
    /**
     * One entry per transcript line, numbered from 1 and tagged 1 for person A or 2 for person B.
     */
    private var practiceItems: ArrayList<OrderText>? = null

    private var vocabularyAdapter: VocabularyAdapter? = null
    private var practiceAdapter: PracticeAdapter? = null

    /**
     * Bubble list adapter that loadData fills with one AudioMessage per transcript line.
     */
    private var conversationAdapter: ChatArrayAdapter? = null

    private var lstFavoriteWords: ListView? = null
    private var messagesList: ListView? = null
    private var lstPractice: ListView? = null

    /**
     * Id of the last enqueued download, used by updateProgress and DownloadReceiver.
     */
    private var downloadId: Long = 0
    private var downloadManager: DownloadManager? = null

    private var downloadReceiver: DownloadReceiver? = null

    private val handler = Handler()

    private var progressText: TextView? = null
    private var seekBar: SeekBar? = null

    private var btnPlay: ImageButton? = null
    private lateinit var btnBookmark: ImageButton
    private var btnSlow: Button? = null

    /**
     * Stays 0 until startPlaying has set the seek bar range and listener, so both are set only
     * once.
     */
    private var seekAttached = 0
    private var isAudioLoaded = false
    /**
     * True once mediaPlayer has a data source; playClick then only resumes.
     */
    private var isPrepared = false
    /**
     * Flipped on each play press; it starts true so the first press plays.
     */
    private var isPaused = true
    /**
     * Position and length of the full track in milliseconds.
     */
    private var playerTime = 0.0
    private var mediaDuration = 0.0

    /**
     * audioURL is the lesson's mp3 URL and audioFile its file name part; the zip name is made from
     * either with toZipName.
     */
    private var audioURL = ""
    private var audioFile: String? = null

    private var isBookmarked = false
    private var isCreated = false

    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var recordingsMediaPlayer: MediaPlayer? = null

    private var isPlayingRecording = false

    private var hasRecording = false

    /**
     * Prefix for the lesson picture, completed with lesson.imageName() and ".png".
     */
    private val imageURL = "https://images.example/short_convo_images/"
    private var txtStartPracticing: TextView? = null
    private var txtAPerson: TextView? = null
    private var txtBPerson: TextView? = null
    private lateinit var imgImage: ImageView

    /**
     * Plays the other person's line during practice, or only measures the user's own line.
     */
    private var practicePlayer: MediaPlayer? = null
    /**
     * Plays one bubble's sentence file; only one sentence plays at a time.
     */
    private var sentencePlayer: MediaPlayer? = null
    private var isPlayingSentence = false
    /**
     * File name of the sentence last started, compared to tell a repeat tap from a tap on another
     * bubble.
     */
    private var currentSentence = ""

    /**
     * 0 until a person is chosen, then 1 for A or 2 for B, matching OrderText.index.
     */
    private var selectedPerson = 0

    private var downloadPercent = 0

    private var mAdView: AdView? = null

    /**
     * Page the flipper shows: 0 conversation, 1 words, 2 practice.
     */
    private var curTab = 0

    /**
     * isPracticing is true while practice runs, and currentItemIndex is the practice line being
     * played or waited on.
     */
    private var isPracticing = false
    private var currentItemIndex = 0
    private var practiceHandler: Handler? = null

    /**
     * Copies the player position to the seek bar and reposts itself every 100 ms while mediaPlayer
     * exists; onStop removes it.
     */
    private val UpdateSongTime: Runnable = object : Runnable {

        override fun run() {

            if (mediaPlayer != null) {

                playerTime = mediaPlayer!!.currentPosition.toDouble()

                seekBar!!.progress = playerTime.toInt()

                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * All of "LessonID", "Title", "Topic", "AudioURL", "FilePath" and "Level" must be present; a
     * missing string makes the !! throw.
     */
    private fun readLessonFromIntent(): Lesson {

        return Lesson(
            intent.extras!!.getInt("LessonID"),
            intent.extras!!.getString("Title")!!,
            intent.extras!!.getInt("Topic"),
            intent.extras!!.getString("AudioURL")!!,
            intent.extras!!.getString("FilePath")!!,
            1,
            intent.extras!!.getInt("Level")
        )
    }

    /**
     * Path of the extracted full-lesson mp3: "<external files>/<dbFolder>/<audioFile>".
     */
    private fun getAudioFilePath(): String {

        return this.getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + audioFile
    }

    /**
     * Sets the title, starts the picture load, fills the bubble and practice lists from the
     * transcript asset and sets audioURL and audioFile. It may also prepare the local mp3. Both
     * lists must already exist.
     */
    private fun loadData() {

        lesson = readLessonFromIntent()

        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)

        txtNavTitle.text = lesson!!.title

        // The transcript is read from "transcripts/" plus the lesson's file path.
        var scriptText = AppSettings.readAssetText(this@ConversationBubbleViewerVC, "transcripts/" + lesson!!.filePath)

        // Braces are removed and straight apostrophes become typographic ones before the lines are
        // split.
        scriptText = scriptText.replace("{", "").replace("}", "").replace("'", "’")

        // The picture stays hidden until Glide reports that it loaded.
        imgImage.visibility = View.GONE

        val url = imageURL + lesson!!.imageName() + ".png"

        // The image is requested with a fixed User-Agent header.
        val customHeaders = LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0").build()
        val glideUrl = GlideUrl(url, customHeaders)

        val requestBuilder: RequestBuilder<Drawable> =

            GlideHelper.getGlideManager(this@ConversationBubbleViewerVC).load(glideUrl).listener(

                object : RequestListener<Drawable> {

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {

                        imgImage.visibility = View.GONE

                        // Returning false lets Glide finish the request with its default handling.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {

                        // Clears the background resource before the loaded picture is shown.
                        imgImage.setBackgroundResource(0)

                        imgImage.visibility = View.VISIBLE

                        return false
                    }
                }
            )

        requestBuilder.into(imgImage)

        // "<br>" markers are removed so each transcript line becomes one bubble.
        scriptText = scriptText.replace("<br>", "").trim()

        val lines: List<String> = scriptText.split("\n")

        // trailing empty lines are dropped
        val len = lines.indexOfLast { it.isNotEmpty() } + 1

        // For ["A: Hi", "B: Hello", "", ""], the last non-empty index is 1, so len is 2 and two
        // lines remain. A transcript with no text gives len 0 and no lines; empty lines in the
        // middle are kept.
        val final = lines.subList(0, len)

        var i = 0
        var speak = true

        // Each line becomes a bubble and a practice item that share the number i, starting at 1.
        for (line in final) {

            i++

            conversationAdapter!!.add(
                AudioMessage(
                    speak,
                    line.replace("A:", "").replace("B:", "").trim(),
                    i.toString(),
                    lesson!!.audioUrl
                )
            )

            // Lines starting with "A:" are person 1; every other line, with or without "B:",
            // counts as person 2.
            var index = 2

            if (line.trim().startsWith("A:"))
                index = 1

            practiceItems!!.add(OrderText(i.toString(), line.trim(), index, false))

            // Bubble sides alternate line by line, whatever speaker prefix a line has.
            speak = !speak
        }

        // The seek bar stays disabled until playback starts.
        seekBar!!.isEnabled = false

        audioURL = lesson!!.audioUrl
        audioFile = AppSettings.getFileNameFromUrl(audioURL)

        val strFile = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + audioFile

        // With AppSettings.isShowingTip() true and the mp3 already on the device, the player is
        // prepared now and isPrepared is set, so the first play press skips setDataSource.
        if (AppSettings.isShowingTip() && hasDownloadedAudio()) {

            imgGetAudio!!.setImageResource(R.drawable.downaudiogray)

            try {
                isPrepared = true
                mediaPlayer!!.setDataSource(getAudioFilePath())
                mediaPlayer!!.prepare()
            } catch (e: Exception) {

                // On failure the player is replaced and isPrepared cleared, so playClick tries
                // again later.
                mediaPlayer!!.release()
                resetMediaPlayer()
                isPrepared = false
            }
        }
    }

    /**
     * True when the extracted full-lesson mp3 exists.
     */
    private fun hasDownloadedAudio(): Boolean {

        val audioFilePath =
            getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + this.audioFile

        return File(audioFilePath).exists()
    }

    /**
     * Updates the icon and writes the favorite with the lesson id, title, file path and audio URL
     * taken from the intent extras.
     */
    private fun setBookmark(lessonId: Int, bookmark: Boolean) {

        isBookmarked = bookmark

        if (bookmark)
            btnBookmark.setBackgroundResource(R.drawable.favorite)
        else
            btnBookmark.setBackgroundResource(R.drawable.infavorite)

        AppSettings.getDataDb()!!.setLessonFavorite(
            intent.extras!!.getInt("LessonID"),
            bookmark,
            intent.extras!!.getString("Title")!!,
            intent.extras!!.getString("FilePath")!!,
            intent.extras!!.getString("AudioURL")!!
        )
    }

    /**
     * The database returns "1" for a bookmarked lesson.
     */
    private fun loadBookmark() {

        val favorite = AppSettings.getDataDb()!!.isLessonFavorite(intent.extras!!.getInt("LessonID"))

        if (favorite.equals("1", true)) {

            isBookmarked = true
            btnBookmark.setBackgroundResource(R.drawable.favorite)
        } else {

            isBookmarked = false
            btnBookmark.setBackgroundResource(R.drawable.infavorite)
        }
    }

    /**
     * Creates a looping player only when none exists. Streaming attributes are applied only when
     * AppSettings.isShowingTip() is true and no local mp3 exists.
     */
    private fun ensureMediaPlayer() {

        if (mediaPlayer == null) {

            mediaPlayer = MediaPlayer()

            mediaPlayer!!.isLooping = true

            if (AppSettings.isShowingTip() && !hasDownloadedAudio()) {

                setMediaAudioAttributes()
            }
        }
    }

    /**
     * Always creates a new looping player; callers release the old one first.
     */
    private fun resetMediaPlayer() {

        mediaPlayer = MediaPlayer()

        mediaPlayer!!.isLooping = true

        if (AppSettings.isShowingTip() && !hasDownloadedAudio()) {

            setMediaAudioAttributes()
        }
    }

    /**
     * Marks the player as media playback of music on the music stream type.
     */
    private fun setMediaAudioAttributes() {

        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()
        mediaPlayer!!.setAudioAttributes(audioAttributes)
    }

    /**
     * Applies the slow or normal speed, starts playback, sets the seek bar once on first use and
     * schedules position updates every 100 ms.
     */
    private fun startPlaying() {

        btnPlay!!.setImageResource(R.drawable.pause)

        ensureMediaPlayer()

        // The slow button's tag "1" means slow speed is on.
        if (btnSlow!!.tag.toString().equals("1", true))
            setSpeed(mediaPlayer, true)
        else
            setSpeed(mediaPlayer, false)

        mediaPlayer!!.start()

        mediaDuration = mediaPlayer!!.duration.toDouble()

        playerTime = mediaPlayer!!.currentPosition.toDouble()

        if (seekAttached == 0) {

            seekBar!!.max = mediaDuration.toInt()

            seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                    // Only user drags seek; progress set by UpdateSongTime has fromUser false.
                    if (mediaPlayer != null && fromUser) {

                        mediaPlayer!!.seekTo(progress)
                    }
                }
            })

            seekAttached = 1
        }

        seekBar!!.isEnabled = true
        seekBar!!.progress = playerTime.toInt()

        handler.postDelayed(UpdateSongTime, 100)
    }

    /**
     * Pauses the full track; the seek bar updates keep running while mediaPlayer exists.
     */
    private fun pausePlaying() {

        mediaPlayer!!.pause()
    }

    /**
     * Each press toggles isPaused. The local mp3 is prepared synchronously once; otherwise the
     * track streams, preparing asynchronously behind the waiting overlay.
     */
    fun playClick(view: View) {

        val filePath = getAudioFilePath()

        val isDownloaded = File(filePath).exists()

        if (isDownloaded) {

            // Flipping first means a press that lands on paused skips both branches and reaches
            // the pause at the end.
            isPaused = !isPaused

            if (!isPaused) {

                try {

                    // Only the first play sets the data source; later presses resume.
                    if (!isPrepared) {

                        isPrepared = true

                        mediaPlayer!!.setDataSource(filePath)
                        mediaPlayer!!.prepare()
                    }

                    btnPlay!!.setImageResource(R.drawable.pause)

                    startPlaying()

                    return

                } catch (ex: Exception) {

                    // A failed local prepare leaves a fresh player and the paused state, so the
                    // next press starts over.
                    mediaPlayer!!.release()
                    resetMediaPlayer()
                    isPrepared = false
                    isPaused = true

                    return
                }
            }
        } else {

            // Streaming needs a network; the check comes before the toggle, so a refused press
            // leaves the state as it was.
            if (!AppSettings.isNetworkConnected(this)) {

                AppSettings.showInfoDialog(this, "Network unavailable!", 100)

                return
            }

            isPaused = !isPaused

            if (!isPaused) {

                try {

                    if (!isPrepared) {

                        isPrepared = true

                        // Attributes are set before the data source, as prepare expects.
                        setMediaAudioAttributes()

                        val audioUri = Uri.parse(audioURL)
                        val method: Method = mediaPlayer!!.javaClass.getMethod(
                            "setDataSource",
                            Context::class.java,
                            Uri::class.java,
                            Map::class.java
                        )
                        val headers: MutableMap<String, String> = HashMap()

                        headers["User-Agent"] = "Mozilla/5.0"
                        method.invoke(mediaPlayer, this, audioUri, headers)

                        // Playback starts when the asynchronous prepare finishes, which also hides
                        // the overlay.
                        mediaPlayer!!.setOnPreparedListener(MediaPlayer.OnPreparedListener {

                            waitingLayout?.visibility = View.INVISIBLE

                            btnPlay!!.setImageResource(R.drawable.pause)

                            startPlaying()
                        })

                        // prepareAsync returns at once; the overlay stays up until onPrepared
                        // runs.
                        mediaPlayer!!.prepareAsync()

                        waitingLayout?.visibility = View.VISIBLE

                        return
                    }

                    // The stream is already prepared, so this press only resumes.
                    btnPlay!!.setImageResource(R.drawable.pause)

                    startPlaying()

                    return

                } catch (ex: Exception) {

                    // On error the overlay is hidden.
                    waitingLayout?.visibility = View.INVISIBLE

                    return
                }
            }
        }

        // Reached when the toggle lands on isPaused = true, so every second press pauses.
        btnPlay!!.setImageResource(R.drawable.play)
        pausePlaying()
    }

    /**
     * Rounds to the nearest pixel: 40dp at density 2.75 is 110.0, plus 0.5 is 110.5, which
     * truncates to 110.
     */
    private fun dpToPx(dp: Int): Int {

        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Shows the recording bar at 40dp high; hideRecordingLayout collapses it to height 0.
     */
    private fun showRecordingLayout() {

        val params = recordingLayout!!.layoutParams as RelativeLayout.LayoutParams

        params.height = dpToPx(40)

        recordingLayout!!.layoutParams = params
    }

    private fun hideRecordingLayout() {

        val params = recordingLayout!!.layoutParams as RelativeLayout.LayoutParams

        params.height = 0

        recordingLayout!!.layoutParams = params
    }

    /**
     * Moves the ring to page 0 from wherever it is: from 1 one step back, from 2 one step forward
     * around the ring.
     */
    fun selectListeningPage(view: View?) {

        when (curTab) {

            1 -> viewFlipper!!.showPrevious()

            2 -> viewFlipper!!.showNext()
        }

        // The recording bar is shown on the conversation and word pages and hidden on the practice
        // page.
        showRecordingLayout()

        curTab = 0
    }

    fun selectWordlistPage(view: View?) {

        when (curTab) {

            0 -> viewFlipper!!.showNext()

            2 -> viewFlipper!!.showPrevious()
        }

        showRecordingLayout()

        curTab = 1
    }

    /**
     * From page 0 the practice page is one step back around the ring, and from page 1 one step
     * forward.
     */
    fun selectPracticePage(view: View?) {

        when (curTab) {

            0 -> viewFlipper!!.showPrevious()

            1 -> viewFlipper!!.showNext()
        }

        hideRecordingLayout()

        curTab = 2
    }

    /**
     * Starts or stops practice. Stopping releases the practice player and drops the pending next
     * step. Starting needs a chosen person and every per-line audio file, and begins at the first
     * line.
     */
    fun startPractice(v: View) {

        try {

            if (isPracticing) {

                isPracticing = false

                setPracticeButtonState(true)

                enablePersonSelection()

                // A practice player that was already released at the end of a line still gets
                // release called here.
                if (practicePlayer != null) {

                    if (practicePlayer!!.isPlaying)
                        practicePlayer!!.stop()

                    practicePlayer!!.release()
                }

                // Removes the one step that the latest practiceHandler still has pending.
                practiceHandler?.removeCallbacksAndMessages(null)
            } else {

                // Practice cannot start before person A or B is chosen.
                if (selectedPerson == 0) {

                    AppSettings.showInfoDialog(
                        this,
                        "Please select a person you want to play as.",
                        140
                    )

                    return
                }

                // Any missing per-line file blocks practice and offers the download instead.
                if (!hasAllPracticeAudio()) {

                    AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("Practice")
                        .setMessage("Please download audio to practice speaking.")

                        .setNegativeButton("Cancel", { dialog, which -> })

                        .setPositiveButton("Download", { dialog, which ->

                            startDownload()
                        }).setIcon(android.R.drawable.ic_dialog_info).show()

                    return
                }

                isPracticing = true

                setPracticeButtonState(false)

                disablePersonSelection()

                // Practice always starts from the first line.
                currentItemIndex = 0

                playPracticeSentence(audioURL)
            }

            // The rows are redrawn so the current line's highlight appears or goes away.
            practiceAdapter!!.notifyDataSetChanged()
        } catch (ex: Exception) {

            // On any error the person buttons become usable again.
            enablePersonSelection()
        }
    }

    /**
     * Every practice line needs its own file: for "lesson5.mp3" with 12 lines, the files
     * "lesson5_01.mp3" to "lesson5_12.mp3" must all exist in the data folder.
     */
    private fun hasAllPracticeAudio(): Boolean {

        for (i in practiceItems!!.indices) {

            val strFile =
                getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + buildPath(
                    audioURL,
                    practiceItems!![i].orderNo
                )

            if (!File(strFile).exists()) {

                return false
            }
        }

        return true
    }

    /**
     * Bolds a word list label. With a slash after the first character, "go/went" shows "go" bold
     * in blue and "/went" in magenta.
     */
    private fun highlight(fullText: String): String {

        var finalStr = "<b>" + fullText + "</b>"

        if (fullText.indexOf("/") > 0) {

            val part1 = fullText.substring(0, fullText.indexOf("/"))

            finalStr = "<b><font color='#2842D7'>$part1</font></b>"

            val part2 = fullText.substring(fullText.indexOf("/"))

            finalStr += "<font color='#C914CD'>$part2</font>"
        }

        return finalStr
    }

    /**
     * Rows for the practice lines; the current line is tinted while practice runs, and the chosen
     * person's lines are bold blue.
     */
    private inner class PracticeAdapter(
        context: Context?,
        textViewResourceId: Int,
        private val items: ArrayList<OrderText>
    ) : ArrayAdapter<OrderText>(context!!, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var view = convertView

            if (view == null) {
                val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                view = inflater.inflate(R.layout.row_practice, null)
            }

            // The tint follows currentItemIndex, which the practice flow moves before each
            // notifyDataSetChanged.
            if (position == currentItemIndex && isPracticing)
                view!!.setBackgroundColor(Color.rgb(188, 251, 224))
            else
                view!!.setBackgroundColor(Color.WHITE)

            val practiceItem = items[position]

            val txtView = view.findViewById<TextView>(R.id.toptext)
            txtView.text = practiceItem.textSaid

            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize())

            // Colors are set only after a person is chosen.
            if (selectedPerson > 0) {

                if (practiceItem.index == selectedPerson) {

                    txtView.setTextColor(Color.rgb(59, 117, 249))
                    txtView.setTypeface(null, Typeface.BOLD)
                } else {

                    txtView.setTextColor(Color.rgb(92, 97, 95))
                    txtView.setTypeface(null, Typeface.NORMAL)
                }
            }

            return view
        }
    }

    /**
     * Selects person A, marks its button and redraws the rows for the new coloring; selectBPerson
     * does the same for B.
     */
    fun selectAPerson(v: View) {

        txtAPerson!!.setBackgroundResource(R.drawable.circlebutton_selected)
        txtBPerson!!.setBackgroundResource(R.drawable.circlebutton)
        selectedPerson = 1

        practiceAdapter!!.notifyDataSetChanged()
    }

    fun selectBPerson(v: View) {

        txtBPerson!!.setBackgroundResource(R.drawable.circlebutton_selected)
        txtAPerson!!.setBackgroundResource(R.drawable.circlebutton)
        selectedPerson = 2

        practiceAdapter!!.notifyDataSetChanged()
    }

    /**
     * Requests the microphone with request code 1 when it is not yet granted.
     */
    private fun checkRecordPermission() {

        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

        if (!AppSettings.hasPermissions(this@ConversationBubbleViewerVC, *permissions)) {

            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    /**
     * Tints both playback labels and clears hasRecording while writing, starts the clock from
     * 00:00, sets the tag to "1" and sets up MediaRecorder in the required order: source, format,
     * output, encoder, prepare, start.
     */
    private fun startRecording() {

        try {

            highlightPlayLabel()
            highlightStopLabel()

            hasRecording = false

            recordTime!!.base = SystemClock.elapsedRealtime()

            recordTime!!.start()

            txtStartRecording!!.text = "Finish"

            txtStartRecording!!.tag = "1"

            mediaRecorder = MediaRecorder()
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)

            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)

            // Recording path "<recordingsFolder>/<LessonID>.3gp" under the external files
            // directory, the same one used by startRecording_click and playRecording_click.
            mediaRecorder!!.setOutputFile(
                getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder + "/" + intent.extras!!.getInt("LessonID") + ".3gp"
            )

            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

            // An IOException from prepare is swallowed; a failing start then goes to the outer
            // catch.
            try {

                mediaRecorder!!.prepare()
            } catch (ex: IOException) {

            }

            mediaRecorder!!.start()

            Toast.makeText(this, "Recording...", Toast.LENGTH_LONG).show()

        } catch (ex: Exception) {

            // Any failure releases the recorder and returns the button and clock to idle.
            mediaRecorder?.release()
            mediaRecorder = null
            recordTime!!.stop()
            txtStartRecording!!.text = "Start Recording"
            txtStartRecording!!.tag = "0"

            // The alert is skipped while the activity is finishing.
            if (!this.isFinishing) {

                AppSettings.showErrorAlert(this, "Error. Please close this and record again.")
            }
        }
    }

    /**
     * Acts only while a recording exists and is playing.
     */
    fun stopRecording_click(v: View) {

        if (!hasRecording) {

            return
        }

        if (!isPlayingRecording)
            return

        stopRecordingPlayback()

        Toast.makeText(this, "Stopped.", Toast.LENGTH_LONG).show()
    }

    /**
     * The tinted color marks a playback label with nothing to act on; the reset methods set white
     * once it is usable.
     */
    private fun highlightPlayLabel() {

        txtPlayRecording!!.setTextColor(Color.rgb(134, 199, 255))
    }

    private fun highlightStopLabel() {

        txtStopPlayRecording!!.setTextColor(Color.rgb(134, 199, 255))
    }

    private fun resetPlayLabel() {

        txtPlayRecording!!.setTextColor(Color.WHITE)
    }

    private fun resetStopLabel() {

        txtStopPlayRecording!!.setTextColor(Color.WHITE)
    }

    /**
     * Stops and releases the recording player if one exists, then returns the labels and
     * isPlayingRecording to idle.
     */
    private fun stopRecordingPlayback() {

        if (recordingsMediaPlayer != null) {

            recordingsMediaPlayer!!.stop()
            recordingsMediaPlayer!!.release()

            recordingsMediaPlayer = null
        }

        txtPlayRecording!!.text = "Play"
        isPlayingRecording = false

        highlightStopLabel()
    }

    /**
     * Requires the microphone permission, stops any playback of the recording, then starts a
     * recording (tag "0", asking before overwriting) or finishes the running one (tag "1").
     */
    fun startRecording_click(v: View) {

        try {

            val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

            val hasPermission = AppSettings.hasPermissions(this@ConversationBubbleViewerVC, *permissions)

            if (!hasPermission) {

                checkRecordPermission()

                return
            }

            stopRecordingPlayback()

            // "0" means no recording is running.
            if (txtStartRecording!!.tag.toString() == "0") {

                val f = File(
                    getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder + "/" + intent.extras!!.getInt("LessonID") + ".3gp"
                )

                if (f.exists()) {

                    AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("Recording")

                        .setMessage("Do you want to overwrite your old recording?")

                        .setPositiveButton(android.R.string.yes, { dialog, which ->

                            startRecording()

                        }).setNegativeButton(android.R.string.no, { dialog, which -> })
                        .setIcon(android.R.drawable.ic_dialog_dialer).show()
                } else
                    startRecording()
            } else {

                // Finishing turns the play label white, stops the clock, resets the tag and stops
                // and releases the recorder, which completes the file.
                resetPlayLabel()

                hasRecording = true

                recordTime!!.stop()

                txtStartRecording!!.text = "Start Recording"

                txtStartRecording!!.tag = "0"

                mediaRecorder!!.stop()
                mediaRecorder!!.release()

                mediaRecorder = null

                hasRecording = true

                Toast.makeText(this, "Successful.", Toast.LENGTH_LONG).show()
            }

        } catch (ex: Exception) {

            txtStartRecording!!.tag = "0"
            recordTime!!.stop()
            txtStartRecording!!.text = "Start Recording"

            Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Toggles between pause and play. Resuming goes on with the paused player where it stopped.
     */
    fun playRecording_click(v: View) {
        try {

            if (!hasRecording)
                return

            val strFile =
                getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder + "/" + intent.extras!!.getInt("LessonID") + ".3gp"

            val f = File(strFile)

            if (f.exists()) {

                if (isPlayingRecording) {

                    txtPlayRecording!!.text = "Play"

                    recordingsMediaPlayer?.pause()
                } else {

                    txtPlayRecording!!.text = "Pause"

                    // Resuming sets the flag itself and returns, so the toggle at the end, which
                    // applies to new players and pauses, is skipped.
                    if (recordingsMediaPlayer != null) {

                        recordingsMediaPlayer!!.start()
                        isPlayingRecording = true

                        return
                    }

                    // A new player is built only on the first play or after a stop or completion
                    // released the old one.
                    recordingsMediaPlayer = MediaPlayer()
                    recordingsMediaPlayer!!.isLooping = false

                    resetStopLabel()

                    // Completion is treated like stop, so the next press starts from the
                    // beginning.
                    recordingsMediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener {

                        stopRecordingPlayback()
                    })

                    try {

                        recordingsMediaPlayer!!.setDataSource(
                            getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder + "/" + intent.extras!!.getInt("LessonID") + ".3gp"
                        )
                        recordingsMediaPlayer!!.prepare()
                        recordingsMediaPlayer!!.start()

                        Toast.makeText(this, "Playing your recording...", Toast.LENGTH_LONG).show()

                    } catch (ex: IOException) {

                        // An unreadable file drops the player and restores the idle labels.
                        recordingsMediaPlayer!!.release()
                        recordingsMediaPlayer = null
                        txtPlayRecording!!.text = "Play"
                        highlightStopLabel()

                        return
                    }
                }

                // false becomes true after a new player starts, and true becomes false after a
                // pause.
                isPlayingRecording = !isPlayingRecording
            } else if (!this@ConversationBubbleViewerVC.isFinishing) {

                AppSettings.showErrorAlert(this@ConversationBubbleViewerVC, "Record file missing!")
            }

        } catch (ex: Exception) {

        }
    }

    /**
     * If the extracted mp3 exists the user confirms in a custom dialog before downloading again;
     * otherwise the download starts at once.
     */
    fun getAudio_click(v: View) {

        try {

            if (hasDownloadedAudio()) {

                val dialog = AppSettings.showConfirmDialog(
                    this@ConversationBubbleViewerVC,
                    "The audio was downloaded. Do you want to download again?",
                    AppSettings.DialogType.QUESTION,
                    200
                )

                val btnYes = dialog.findViewById<Button>(R.id.btnYES)
                val btnNo = dialog.findViewById<Button>(R.id.btnNO)

                btnYes.setOnClickListener {

                    startDownload()
                    dialog.dismiss()
                }

                btnNo.setOnClickListener {

                    dialog.dismiss()
                }
            } else {

                startDownload()
            }

        } catch (ex: java.lang.Exception) {

            if (!this.isFinishing) {

                AppSettings.showErrorAlert(this, ex.message ?: ex.toString())
            }
        }
    }

    /**
     * Checks network and permission, makes sure the folder exists, removes any old zip and queues
     * the lesson zip unless the same file is already queued, then starts the progress thread.
     */
    private fun startDownload() {

        try {

            if (!AppSettings.isNetworkConnected(this)) {

                if (!this@ConversationBubbleViewerVC.isFinishing)
                    AppSettings.showInfoDialog(
                        this@ConversationBubbleViewerVC,
                        "Network unavailable!",
                        100
                    )

                return
            }

            // The download also requires the record-audio permission; without it, the request
            // dialog is shown and nothing is queued.
            val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

            val hasPermission = AppSettings.hasPermissions(this@ConversationBubbleViewerVC, *permissions)

            if (!hasPermission) {

                checkRecordPermission()

                return
            }

            AppSettings.createDownloadFolder(this@ConversationBubbleViewerVC)

            // Removes the old zip so the new download does not collide with it.
            deleteAudioFile()

            // Subdirectory of the app's external files directory where the zip is saved.
            val strFile = "/" + AppSettings.dbFolder

            val query = DownloadManager.Query()
            // Scans pending, running and paused downloads for a URI whose file name matches the
            // zip name, ignoring case.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
            val c = downloadManager!!.query(query)
            val uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI)

            var isDownloading = false

            c.moveToFirst()
            while (!c.isAfterLast) {

                // Scanning stops at the first match.
                if (!isDownloading) {

                    isDownloading = toZipName(audioFile!!)
                        .equals(AppSettings.getFileNameFromUrl(c.getString(uriIndex)), true)
                } else
                    break

                c.moveToNext()
            }

            c.close()

            if (!isDownloading) {

                // The download button and play button stay disabled until checkDownloadStatus
                // runs.
                imgGetAudio!!.setImageResource(R.drawable.downaudiogray)
                imgGetAudio!!.isEnabled = false

                btnPlay!!.isEnabled = false

                // The zip URL is the mp3 URL with ".mp3" turned into ".zip".
                val additionalUri = Uri.parse(toZipName(audioURL))

                val request = DownloadManager.Request(additionalUri)
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                request.setAllowedOverRoaming(false)
                request.setTitle(lesson!!.title)
                request.setDescription("English Listening & Speaking")

                request.setDestinationInExternalFilesDir(
                    this,
                    strFile,
                    toZipName(audioFile!!)
                )

                downloadId = downloadManager!!.enqueue(request)

                // Progress polling runs on its own thread.
                Thread { updateProgress() }.start()
            } else {

                AppSettings.showInfoDialog(
                    this@ConversationBubbleViewerVC,
                    "The data is being downloaded.",
                    110
                )
            }
        } catch (ex: java.lang.Exception) {

            AppSettings.showInfoDialog(
                this@ConversationBubbleViewerVC,
                "Error. Please download again.",
                110
            )
        }
    }

    // Progress Update
    private fun updateProgress() {

        // Polls the download by id until it succeeds or fails, or until a query throws.
        var isDownloadingLesson = true

        while (isDownloadingLesson) {

            try {

                val q = DownloadManager.Query()
                q.setFilterById(downloadId)
                val cursor = downloadManager!!.query(q)

                // Rows are read only when the download is still listed.
                if (cursor.count >= 1 && cursor.moveToFirst()) {

                    val downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {

                        isDownloadingLesson = false
                    }

                    if (total > 0) {

                        // The Long multiply keeps large files from overflowing Int: 15,000,000 of
                        // 30,000,000 bytes gives 50.
                        downloadPercent = (downloaded * 100L / total).toInt()

                        runOnUiThread { updateProgressText() }
                    }
                }

                cursor.close()

            } catch (ex: java.lang.Exception) {

                break
            }
        }
    }

    /**
     * Shows the percentage last set by updateProgress, such as "50%".
     */
    private fun updateProgressText() {

        progressText!!.text = "" + downloadPercent + "%"
    }

    /**
     * Turns the status and reason codes into text for a toast and re-enables both buttons. A
     * success unzips on a background thread; anything else shows, for example, "FAILED:
     * ERROR_INSUFFICIENT_SPACE".
     */
    private fun checkDownloadStatus(c: Cursor) {

        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))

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

                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> reasonText =
                        "PAUSED_WAITING_FOR_NETWORK"

                    DownloadManager.PAUSED_WAITING_TO_RETRY -> reasonText = "PAUSED_WAITING_TO_RETRY"
                }
            }
            DownloadManager.STATUS_PENDING -> statusText = "PENDING"

            DownloadManager.STATUS_RUNNING -> statusText = "RUNNING"

            DownloadManager.STATUS_SUCCESSFUL -> statusText = "Download Complete."
        }

        imgGetAudio!!.isEnabled = true
        btnPlay!!.isEnabled = true

        // Compared ignoring case with the text set for a successful status.
        if (!statusText.equals(
                "download complete.",
                true
            )
        ) {

            Toast.makeText(
                this@ConversationBubbleViewerVC, statusText + ": " + reasonText,
                Toast.LENGTH_LONG
            ).show()

            // A failed or unfinished download restores the active download icon.
            imgGetAudio!!.setImageResource(R.drawable.downaudio)

            imgGetAudio!!.isEnabled = true
            btnPlay!!.isEnabled = true
        } else {

            // Extraction runs off the UI thread.
            Thread { processDownload(statusText) }.start()
        }
    }

    /**
     * Every download completion reaches onReceive, but only the row for downloadId is read.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, true)) {

                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val c = downloadManager!!.query(query)
                if (c.moveToFirst()) {

                    checkDownloadStatus(c)
                }

                c.close()
            }
        }
    }

    /**
     * These messages are skipped while the activity is finishing, so no dialog is shown on a
     * closing screen.
     */
    private fun showAudioErrorMessage() {

        if (!this@ConversationBubbleViewerVC.isFinishing)
            AppSettings.showErrorAlert(
                this@ConversationBubbleViewerVC,
                "Error when generating audio files on your device. Please check device's storage and try to download again."
            )
    }

    private fun showDownloadCompletedMessage() {

        if (!this@ConversationBubbleViewerVC.isFinishing)
            AppSettings.showInfoDialog(this@ConversationBubbleViewerVC, "Download Complete.", 110)
    }

    private fun showDownloadException(ex: Exception) {

        if (!this@ConversationBubbleViewerVC.isFinishing) {

            AppSettings.showErrorAlert(this@ConversationBubbleViewerVC, ex.message ?: ex.toString())
        }
    }

    // Unzips the downloaded archive into the audio folder and removes the archive on success.
    private fun processDownload(statusText: String) {
        try {

            val runnable: Runnable

            // Extracts "<dbFolder>/<zip name>" into dbFolder; a false result means extraction
            // failed and the zip is kept.
            if (!AppSettings.unzipAssets(
                    this@ConversationBubbleViewerVC,
                    AppSettings.dbFolder + "/" + AppSettings.getFileNameFromUrl(toZipName(audioURL)),
                    AppSettings.dbFolder
                )
            ) {

                runnable = Runnable { showAudioErrorMessage() }
            } else {

                val zipFile = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + AppSettings.getFileNameFromUrl(
                    toZipName(audioURL)
                )
                // After a good extraction the zip is deleted.
                File(zipFile).delete()

                runnable = Runnable { showDownloadCompletedMessage() }
            }

            // The chosen message is shown on the UI thread.
            this@ConversationBubbleViewerVC.runOnUiThread(runnable)
        } catch (ex: Exception) {

            this@ConversationBubbleViewerVC.runOnUiThread { showDownloadException(ex) }
        }

        // Runs whatever the extraction result was, so the player is reloaded even after an error.
        this@ConversationBubbleViewerVC.runOnUiThread { onDownloadCompleted(statusText) }
    }

    /**
     * Shows the status text and rebuilds the full-track player on the downloaded mp3.
     */
    private fun onDownloadCompleted(statusText: String) {

        Toast.makeText(
            this@ConversationBubbleViewerVC, statusText,
            Toast.LENGTH_LONG
        ).show()

        // A playing track is stopped first, and isPaused is set to true so the next press starts
        // playback again.
        if (mediaPlayer != null) {

            if (mediaPlayer!!.isPlaying) {

                mediaPlayer!!.stop()

                isPaused = true

                btnPlay!!.setImageResource(R.drawable.play)
            }

            // The player is always replaced and prepared on the local file, with isPrepared set,
            // so the next play press skips setDataSource.
            mediaPlayer!!.release()
            resetMediaPlayer()

            try {

                isPrepared = true

                mediaPlayer!!.setDataSource(getAudioFilePath())
                mediaPlayer!!.prepare()
            } catch (ex: IOException) {

                // If the new file cannot be prepared, a fresh player is left and isPrepared
                // cleared.
                mediaPlayer!!.release()
                resetMediaPlayer()
                isPrepared = false
            }
        }

        // The gray icon marks the audio as downloaded.
        imgGetAudio!!.setImageResource(R.drawable.downaudiogray)
    }

    /**
     * Deletes the zip version of the audio file name, not the extracted mp3.
     */
    private fun deleteAudioFile() {

        val audioFileObject = File(this.getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + toZipName(audioFile!!))

        if (audioFileObject.exists()) {

            audioFileObject.delete()
        }
    }

    /**
     * "lesson5.mp3" becomes "lesson5.zip"; a name without ".mp3" is returned unchanged.
     */
    private fun toZipName(fileName: String): String {

        return fileName.replace(".mp3", ".zip")
    }

    /**
     * Releases every player and the recorder, unregisters the receiver and drops pending practice
     * steps. All of this is inside one try, so an exception skips the remaining steps.
     */
    override fun onDestroy() {

        super.onDestroy()

        mAdView?.destroy()

        try {

            seekBar = null

            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                mediaPlayer!!.release()

                mediaPlayer = null
            }

            if (practicePlayer != null) {
                // isPlaying can throw IllegalStateException on a player that was already released,
                // so the check has its own try.
                try {
                    if (practicePlayer!!.isPlaying) {
                        practicePlayer!!.stop()
                    }
                } catch (ex: IllegalStateException) {

                }
                practicePlayer!!.release()

                practicePlayer = null
            }

            // sentencePlayer is released here only while it plays; after completion its listener
            // has already released it.
            if (sentencePlayer != null) {
                if (isPlayingSentence && sentencePlayer!!.isPlaying) {
                    sentencePlayer!!.stop()
                    sentencePlayer!!.release()
                }

                sentencePlayer = null
            }

            recordingsMediaPlayer?.release()
            recordingsMediaPlayer = null

            mediaRecorder?.release()
            mediaRecorder = null

            unregisterReceiver(downloadReceiver)

            practiceHandler?.removeCallbacksAndMessages(null)
        } catch (ex: Exception) {

        }
    }

    override fun onPause() {

        super.onPause()
    }

    /**
     * If the track is still playing when the page returns, the seek bar updates that onStop
     * removed are scheduled again.
     */
    override fun onResume() {

        super.onResume()

        try {

            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {

                seekBar!!.progress = playerTime.toInt()

                handler.postDelayed(UpdateSongTime, 100)
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Grants for the two data request codes set the matching AppSettings flags; other codes are
     * ignored here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AppSettings.FIXED_DATA_ID) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                AppSettings.setFixedDataLoaded(true)
            }
        } else if (requestCode == AppSettings.ADVANCED_DATA_ID) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                AppSettings.setWordDataLoaded(true)
            }
        }
    }

    /**
     * Stops the seek bar updates; playback itself is not paused here.
     */
    override fun onStop() {

        super.onStop()

        handler.removeCallbacks(UpdateSongTime)
    }

    /**
     * Opens the word dialog with an empty word for this lesson; its dismiss callback reloads the
     * word list when it reports true.
     */
    fun dict_click(v: View) {

        val dialog = WordMeaningDialog(this@ConversationBubbleViewerVC, "")

        dialog.setWordId(intent.extras!!.getInt("LessonID"))

        dialog.setDismissListener(ToggleCallbacks.BubbleResultCallback(this@ConversationBubbleViewerVC))

        dialog.show()
    }

    /**
     * A tap on the running chronometer acts like the start/finish button.
     */
    fun recordTime_click(v: View) {

        startRecording_click(v)
    }

    fun emptyinfo_click(v: View) {

        dict_click(v)
    }

    /**
     * Rows for the word list. File entries show label and meaning, and bookmarked words show only
     * the label with a remove button. Tapping a row opens the word dialog.
     */
    inner class VocabularyAdapter(
        context: Context?,
        textViewResourceId: Int,
        private val items: ArrayList<Tag>
    ) : ArrayAdapter<Tag>(context!!, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var view = convertView

            if (view == null) {
                val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                view = inflater.inflate(R.layout.row_vocabulary, null)
            }

            val item = items[position]

            val txtViewRow = view!!.findViewById<TextView>(R.id.txtViewRow)

            txtViewRow.setTextColor(Color.BLACK)

            val content = StringBuilder()

            // Entries with an extra come from the word file; the others come from the database.
            if (item.extra != null) {

                content.append(highlight(item.label))

                content.append("<br>")

                content.append(item.extra)
            } else {

                content.append("<b><font color='#2842D7'>")

                content.append(item.label)

                content.append("</font></b>")
            }

            txtViewRow.setText(Html.fromHtml(content.toString()))

            txtViewRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize())

            txtViewRow.setOnClickListener() { clicked ->

                var caption = item.label.trim().lowercase()

                // The dialog gets the lowercased label, cut at the first slash: "Go/Went" becomes
                // "go".
                if (item.label.indexOf("/") >= 0)
                    caption = caption.substring(0, caption.indexOf("/")).trim()

                val dialog = WordMeaningDialog(this@ConversationBubbleViewerVC, caption)

                dialog.setWordId(intent.extras!!.getInt("LessonID"))

                dialog.setDismissListener(ToggleCallbacks.BubbleResultCallback(this@ConversationBubbleViewerVC))

                dialog.show()
            }

            val imgRemoveBookmark = view.findViewById<ImageButton>(R.id.imgRemoveBookmark)

            // The row position is stored on the button, so the confirm handler removes the right
            // item.
            imgRemoveBookmark.tag = position

            imgRemoveBookmark.setOnClickListener() { clicked ->

                AlertDialog.Builder(this@ConversationBubbleViewerVC, R.style.MyAlertDialogStyle).setTitle("Bookmarked Words")
                    .setMessage("Do you want to remove this word?")

                    .setPositiveButton(android.R.string.yes, { dialog, which ->

                        val index: Int = clicked.tag as Int

                        val word = vocabItems!![index].label

                        // The adapter's list is vocabItems itself, so removing from it and
                        // notifying updates the rows; the database flag is then cleared for this
                        // lesson.
                        vocabItems!!.removeAt(index)

                        vocabularyAdapter!!.notifyDataSetChanged()

                        AppSettings.getDataDb()!!.setWordFlag(intent.extras!!.getInt("LessonID"), word, false)

                    }).setNegativeButton(android.R.string.no, { dialog, which -> })
                    .setIcon(android.R.drawable.ic_dialog_dialer).show()
            }

            imgRemoveBookmark.visibility = View.VISIBLE

            // File entries cannot be removed, so their button is hidden.
            if (item.extra != null)
                imgRemoveBookmark.visibility = View.GONE

            return view
        }
    }

    /**
     * Rebuilds the word list: database bookmarks first, then the word file entries, and a new
     * adapter. onCreate and the dialog callback both call it.
     */
    fun loadVocab() {

        try {

            vocabItems = AppSettings.getDataDb()!!.getWordsBySetId(intent.extras!!.getInt("LessonID"))

            val fileName = intent.extras!!.getString("FilePath")!!

            // The word file sits next to the transcript: "lesson1.txt" becomes "lesson1.v.txt".
            val list = AppSettings.readAssetText(
                this@ConversationBubbleViewerVC, "transcripts/" +
                        fileName.replace(".txt", ".v.txt")
            )

            val finalItems: ArrayList<Tag> = ArrayList<Tag>()

            val lines: List<String> = list.split("\n")

            // Trailing empty lines are dropped the same way as in loadData.
            val lastIndex = lines.indexOfLast { it.isNotEmpty() } + 1

            val newList = lines.subList(0, lastIndex)

            for (line in newList) {

                if (line.isNotEmpty()) {

                    val vocab = Tag(intent.extras!!.getInt("LessonID"), "")

                    // A dash after the first character splits label from meaning: "bargain-cheap
                    // buy" gives label "bargain" and extra "cheap buy". Otherwise the whole
                    // trimmed line is the label.
                    if (line.indexOf("-") <= 0)
                        vocab.label = line.trim()
                    else {
                        vocab.label = line.substring(0, line.indexOf("-"))
                        vocab.extra = line.substring(line.indexOf("-") + 1)
                    }

                    finalItems.add(vocab)
                }
            }

            vocabItems!!.addAll(finalItems)

            setupVocabList()

        } catch (ex: Exception) {

        }
    }

    /**
     * Exceptions are ignored, which leaves the list without an adapter.
     */
    private fun setupVocabList() {

        try {
            vocabularyAdapter = VocabularyAdapter(this, R.layout.row_vocabulary, vocabItems!!)

            lstFavoriteWords!!.adapter = vocabularyAdapter

        } catch (ex: Exception) {

        }
    }

    private fun setupPracticeList() {

        try {

            practiceAdapter = PracticeAdapter(this, R.layout.row_practice, practiceItems!!)

            lstPractice!!.adapter = practiceAdapter

        } catch (e: Exception) {

        }
    }

    /**
     * The order of setup matters: the player and practiceItems exist before loadData fills them,
     * and the unzip task starts after loadData because it reads audioURL.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_conversationbubbleviewer)

        val sdk = Build.VERSION.SDK_INT

        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Conversation"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        AppSettings.initDataDb(this)

        btnBookmark = findViewById(R.id.btnBookmark)
        btnBookmark.setOnClickListener(this)
        loadBookmark()

        isCreated = true
        // The guide flag is read before the tip dialog below decides whether to show.
        showTip = AppSettings.isDictGuideShown(this)

        imgImage = findViewById(R.id.imgImage)

        increaseTextButton = findViewById(R.id.imgTextSizePlus)
        decreaseTextButton = findViewById(R.id.imgTextSizeMinus)

        val db = AppSettings.getDataDb()!!

        // The saved size is a whole number under "CONVO_TEXT_SIZE"; 0 or less falls back to 16.
        AppSettings.setBaseTextSize(db.getConvoLastLesson("CONVO_TEXT_SIZE").toFloat())

        if (AppSettings.getBaseTextSize() <= 0f)
            AppSettings.setBaseTextSize(16f)

        // Grays out the button at its limit: plus at 30 or more, minus below 14.
        if (AppSettings.getBaseTextSize() >= 30f) {

            increaseTextButton?.setImageResource(R.drawable.textsizeplus_disabled)
        } else if (AppSettings.getBaseTextSize() < 14f) {

            decreaseTextButton?.setImageResource(R.drawable.textsizeminus_disabled)
        }

        recordTime = findViewById(R.id.recordTime)

        txtStartRecording = findViewById(R.id.txtStartRecording)
        // The tag "0" means no recording is running.
        txtStartRecording!!.setTag("0")

        txtPlayRecording = findViewById(R.id.txtPlayRecording)
        txtStopPlayRecording = findViewById(R.id.txtStopPlayRecording)

        txtStartRecording!!.setOnClickListener(this)
        recordTime!!.setOnClickListener(this)
        txtPlayRecording!!.setOnClickListener(this)
        txtStopPlayRecording!!.setOnClickListener(this)

        imgGetAudio = findViewById<ImageButton>(R.id.imgGetAudio)

        findViewById<View>(R.id.imgDict).setOnClickListener(this)

        imgGetAudio!!.setOnClickListener(this)

        findViewById<View>(R.id.emptyinfo).setOnClickListener(this)

        findViewById<View>(R.id.txtStartPractice).setOnClickListener(this)

        increaseTextButton?.setOnClickListener(this)
        decreaseTextButton?.setOnClickListener(this)

        viewFlipper = findViewById<ViewFlipper>(R.id.viewflipper)

        lstFavoriteWords = findViewById(R.id.lstFavoriteWords)
        // The empty-state view appears when the word list has no items.
        lstFavoriteWords!!.emptyView = findViewById(R.id.emptyinfo)

        messagesList = findViewById(R.id.lstMessages)

        waitingLayout = findViewById(R.id.relWaiting)
        waitingLayout?.visibility = View.INVISIBLE
        waitingLayout?.setOnClickListener(this)

        lstPractice = findViewById(R.id.lstPractice)

        lstPractice!!.choiceMode = ListView.CHOICE_MODE_SINGLE

        txtAPerson = findViewById(R.id.txtAPerson)
        txtBPerson = findViewById(R.id.txtBPerson)
        txtStartPracticing = findViewById(R.id.txtStartPractice)

        txtAPerson!!.setOnClickListener(this)
        txtBPerson!!.setOnClickListener(this)

        txtStartPracticing!!.setOnClickListener(this)

        conversationTab = findViewById(R.id.relConversation)
        wordsTab = findViewById(R.id.relWords)
        practiceTab = findViewById(R.id.relPractice)

        conversationLine = findViewById(R.id.txtConversationLine)
        wordsLine = findViewById(R.id.txtWordsLine)
        practiceLine = findViewById(R.id.txtPracticeLine)

        conversationTab!!.setOnClickListener(this)
        wordsTab!!.setOnClickListener(this)
        practiceTab!!.setOnClickListener(this)

        recordingLayout = findViewById(R.id.relRecording)

        val lessonId = intent.extras!!.getInt("LessonID")

        conversationAdapter = ChatArrayAdapter(this@ConversationBubbleViewerVC, R.layout.row_message, lessonId, this)

        messagesList!!.adapter = conversationAdapter

        seekBar = findViewById<SeekBar>(R.id.seekBar1)

        btnPlay = findViewById(R.id.imgPlay)
        btnPlay!!.setOnClickListener(this)

        isAudioLoaded = false

        // Created before loadData, which may set its data source.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.isLooping = true

        loadVocab()

        // loadData adds to this list, so it must exist first.
        practiceItems = ArrayList()

        loadData()

        setupPracticeList()

        // Extracts a zip left in the data folder off the UI thread, showing the overlay meanwhile;
        // posting through the view moves the visibility changes to the UI thread.
        val task = LoadingTask({
            waitingLayout?.post { waitingLayout?.visibility = View.VISIBLE }

            unzipDownloadedAudio()

            waitingLayout?.post { waitingLayout?.visibility = View.INVISIBLE }
        })

        task.execute()

        btnSlow = findViewById(R.id.btnSlow)
        btnSlow!!.setTag("0")

        // Speed control uses playbackParams, available from Android M. Below that the slow button
        // is collapsed to width 0.
        if (sdk >= Build.VERSION_CODES.M) {

            btnSlow!!.visibility = View.VISIBLE
            btnSlow!!.setBackgroundResource(R.drawable.slowbutton_disabled)
            btnSlow!!.setTag("0")

            btnSlow!!.setOnClickListener(this)
        } else {

            btnSlow!!.visibility = View.VISIBLE
            btnSlow!!.layoutParams.width = 0
        }

        // The playback labels start tinted; the play label turns white only if a recording file
        // already exists.
        hasRecording = false
        highlightPlayLabel()
        highlightStopLabel()

        val filePath = getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder + "/" + intent.extras!!.getInt("LessonID") + ".3gp"
        val f: File = File(filePath)

        if (f.exists()) {

            hasRecording = true

            resetPlayLabel()
        }

        if (showTip) {

            // The tip is shown once; the flag is cleared before the dialog opens.
            AppSettings.setDictGuideShown(this, false)

            AppSettings.showInfoDialog(
                this, "NEW:\n" +
                        " - Now you can join the conversations easily.\n" +
                        "- Tap on word to show Meanings, Synonyms and Examples.", 250
            )
        }

        downloadManager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = DownloadReceiver()

        // From Android 13 the overload with an export flag is used for the system download
        // broadcast.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {

            this.registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        } else
            this.registerReceiver(downloadReceiver, filter)

        progressText = findViewById(R.id.txtProgress)

        progressText!!.setText("")

        // On a fresh start curTab is 0, so this sets the tab underline and shows the recording bar
        // without flipping.
        selectPage(0)

        // Levels 1 and 2 store the last visit under fixed keys, and level 9 under the topic
        // number; other levels store nothing.
        val level = intent.extras!!.getInt("Level")

        if (level == 1) {

            AppSettings.getDataDb()!!.saveConvoLastVisit("CONVO_EASY", intent.extras!!.getInt("LessonID"))
        } else if (level == 2) {

            AppSettings.getDataDb()!!.saveConvoLastVisit("CONVO_INTER", intent.extras!!.getInt("LessonID"))
        } else if (level == 9) {

            AppSettings.getDataDb()!!.saveConvoLastVisit(
                "${intent.extras!!.getInt("Topic")}",
                intent.extras!!.getInt("LessonID")
            )
        }

        // Each opening is added to history with the same extras the lesson was built from.
        AppSettings.getDataDb()!!.addToHistory(
            0,
            intent.extras!!.getInt("LessonID"),
            intent.extras!!.getString("Title")!!,
            intent.extras!!.getInt("Topic"),
            intent.extras!!.getString("AudioURL")!!,
            intent.extras!!.getString("FilePath")!!,
            intent.extras!!.getInt("Level")
        )

        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Builds the banner in code; it shows on load and hides on failure, including when the ads
     * classes cannot be loaded.
     */
    private fun loadAd() {

        try {

            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)

            mAdView = AdView(this)
            mAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            mAdView!!.adListener = object : AdListener() {

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    mAdView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {

                    mAdView!!.visibility = View.VISIBLE
                }
            }

            mAdView!!.visibility = View.VISIBLE

            adContainer.addView(mAdView)

            val adRequest = AdRequest.Builder().build()

            mAdView!!.setAdSize(AppSettings.getAdSize(this))

            mAdView!!.loadAd(adRequest)

        } catch (e: NoClassDefFoundError) {

            mAdView?.visibility = View.GONE
        } catch (e: Exception) {

            mAdView?.visibility = View.GONE
        }
    }

    /**
     * Runs on the background task. If the zip exists and extracts, it is deleted and the download
     * icon turns gray on the UI thread.
     */
    private fun unzipDownloadedAudio() {

        val audioPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + AppSettings
            .getFileNameFromUrl(toZipName(audioURL))

        val audioFile = File(audioPath)

        if (audioFile.exists() && AppSettings.unzipAssets(
                this@ConversationBubbleViewerVC, AppSettings.dbFolder + "/" + AppSettings
                    .getFileNameFromUrl(toZipName(audioURL)), AppSettings.dbFolder
            )
        ) {

            audioFile.delete()

            runOnUiThread {

                imgGetAudio!!.setImageResource(R.drawable.downaudiogray)
            }
        }
    }

    /**
     * Every control registered in onCreate is dispatched here by view id.
     */
    override fun onClick(v: View) {

        when (v.id) {

            R.id.btnBookmark -> {

                if (isBookmarked) {

                    setBookmark(intent.extras!!.getInt("LessonID"), false)
                } else {

                    setBookmark(intent.extras!!.getInt("LessonID"), true)
                }
            }

            R.id.btnSlow -> {

                // The tag is the slow state: "0" is off and "1" is on. applySpeed changes players
                // that are already playing, and startPlaying reads the tag for later starts.
                if (btnSlow!!.tag.toString().equals("0", true)) {

                    btnSlow!!.setBackgroundResource(R.drawable.slowbutton_enabled)

                    btnSlow!!.tag = "1"

                    applySpeed(true)
                } else {

                    btnSlow!!.setBackgroundResource(R.drawable.slowbutton_disabled)

                    btnSlow!!.tag = "0"

                    applySpeed(false)
                }
            }

            R.id.emptyinfo -> emptyinfo_click(v)

            R.id.imgDict -> dict_click(v)

            R.id.imgGetAudio -> getAudio_click(v)

            R.id.imgPlay -> playClick(v)

            R.id.imgTextSizeMinus -> {

                // Minus works while the size is 14 or more, so 13 is the smallest size reached.
                if (AppSettings.getBaseTextSize() < 14f) {

                    return
                }

                AppSettings.setBaseTextSize(AppSettings.getBaseTextSize() - 1f)

                // The three adapters are redrawn so their rows pick up the new size.
                conversationAdapter?.notifyDataSetChanged()
                vocabularyAdapter?.notifyDataSetChanged()
                practiceAdapter?.notifyDataSetChanged()

                increaseTextButton?.setImageResource(R.drawable.textsizeplus)

                if (AppSettings.getBaseTextSize() < 14f) {

                    decreaseTextButton?.setImageResource(R.drawable.textsizeminus_disabled)
                }

                AppSettings.getDataDb()!!.saveConvoLastVisit("CONVO_TEXT_SIZE", AppSettings.getBaseTextSize().toInt())
            }

            R.id.imgTextSizePlus -> {

                // Plus stops at 30; for example 29 goes to 30 and the plus icon is grayed out.
                if (AppSettings.getBaseTextSize() >= 30f) {

                    return
                }

                AppSettings.setBaseTextSize(AppSettings.getBaseTextSize() + 1f)

                conversationAdapter?.notifyDataSetChanged()
                vocabularyAdapter?.notifyDataSetChanged()
                practiceAdapter?.notifyDataSetChanged()

                decreaseTextButton?.setImageResource(R.drawable.textsizeminus)

                if (AppSettings.getBaseTextSize() >= 30f) {

                    increaseTextButton?.setImageResource(R.drawable.textsizeplus_disabled)
                }

                AppSettings.getDataDb()!!.saveConvoLastVisit("CONVO_TEXT_SIZE", AppSettings.getBaseTextSize().toInt())
            }

            R.id.imglisten -> selectListeningPage(v)

            R.id.imgpractice -> selectPracticePage(v)

            R.id.imgwordlist -> selectWordlistPage(v)

            R.id.recordTime -> recordTime_click(v)

            R.id.relBack -> finish()

            R.id.relConversation -> selectPage(0)

            R.id.relPractice -> selectPage(2)

            R.id.relWords -> selectPage(1)

            R.id.txtAPerson -> selectAPerson(v)

            R.id.txtBPerson -> selectBPerson(v)

            R.id.txtPlayRecording -> playRecording_click(v)

            R.id.txtStartPractice -> startPractice(v)

            R.id.txtStartRecording -> startRecording_click(v)

            R.id.txtStopPlayRecording -> stopRecording_click(v)

            else -> {

            }
        }
    }

    /**
     * Clears every tab underline, then shows the chosen one and flips the page.
     */
    private fun selectPage(pageNo: Int) {

        conversationTab!!.setBackgroundColor(Color.TRANSPARENT)

        wordsTab!!.setBackgroundColor(Color.TRANSPARENT)

        practiceTab!!.setBackgroundColor(Color.TRANSPARENT)

        conversationLine!!.setVisibility(View.INVISIBLE)
        wordsLine!!.setVisibility(View.INVISIBLE)
        practiceLine!!.setVisibility(View.INVISIBLE)

        when (pageNo) {

            0 -> {

                conversationLine!!.setVisibility(View.VISIBLE)

                selectListeningPage(null)
            }

            1 -> {

                wordsLine!!.setVisibility(View.VISIBLE)

                selectWordlistPage(null)
            }

            2 -> {

                practiceLine!!.setVisibility(View.VISIBLE)

                selectPracticePage(null)
            }
        }
    }

    /**
     * Plays one bubble's sentence file from the data folder; only one sentence plays at a time. A
     * second tap on the same bubble stops it, and a tap on another bubble while one plays shows a
     * toast.
     */
    fun playSentenceAudio(pAudioFileName: String, button: ImageButton?, pLeftRight: String) {

        try {

            if (!currentSentence.equals(pAudioFileName, true) && isPlayingSentence) {

                Toast.makeText(this, "A sentence is playing!", Toast.LENGTH_LONG).show()

                return
            }

            // The same sentence tapped while playing stops, and its button goes back to the left
            // or right play icon.
            if (currentSentence.equals(pAudioFileName, true) && isPlayingSentence) {

                isPlayingSentence = false

                if (sentencePlayer != null) {

                    if (sentencePlayer!!.isPlaying) {

                        sentencePlayer!!.stop()
                        sentencePlayer!!.release()

                        if (button != null) {

                            if (pLeftRight.equals("left", true))
                                button.setImageResource(R.drawable.playsoundleft)
                            else
                                button.setImageResource(R.drawable.playsoundright)
                        }
                    }
                }

                return
            }

            val strFile =
                this.getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + pAudioFileName

            val sentenceFile = File(strFile)

            // A missing sentence file offers the download.
            if (!sentenceFile.exists()) {

                AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("Listening")
                    .setMessage("Please download audio.")

                    .setNegativeButton("Cancel", { dialog, which -> })

                    .setPositiveButton("Download", { dialog, which ->

                        startDownload()
                    }).setIcon(android.R.drawable.ic_dialog_info).show()

                return
            }

            // The stop icon shows while the sentence plays.
            button?.setImageResource(R.drawable.playsentencestop)

            // The player is created from the file path; MediaPlayer.create returns null on
            // failure, so start throws and the catch resets the button.
            sentencePlayer = MediaPlayer.create(this@ConversationBubbleViewerVC, Uri.parse(strFile))

            // Slow speed is applied before start when the slow button is on.
            if (btnSlow!!.tag.toString().equals("1", true)) {

                applySlowSpeed(sentencePlayer)
            }

            sentencePlayer!!.start()

            isPlayingSentence = true

            currentSentence = pAudioFileName

            // On completion the player is released and the button restored.
            sentencePlayer!!.setOnCompletionListener {

                it.release()

                isPlayingSentence = false

                if (button != null) {

                    button.isEnabled = true

                    if (pLeftRight.equals("left", true))
                        button.setImageResource(R.drawable.playsoundleft)
                    else
                        button.setImageResource(R.drawable.playsoundright)
                }
            }

        } catch (ex: Exception) {

            // Any failure clears the sentence state and restores the button.
            sentencePlayer = null

            isPlayingSentence = false

            if (button != null) {

                button.isEnabled = true

                if (pLeftRight.equals("left", true))
                    button.setImageResource(R.drawable.playsoundleft)
                else
                    button.setImageResource(R.drawable.playsoundright)
            }
        }
    }

    /**
     * Changes the speed of the full track, and of the sentence player when one is playing.
     */
    private fun applySpeed(slow: Boolean) {

        try {

            setPlayingSpeed(mediaPlayer, slow)

            if (isPlayingSentence) {

                if (sentencePlayer != null && sentencePlayer!!.isPlaying) {

                    setPlayingSpeed(sentencePlayer, slow)
                }
            }

        } catch (ex: Exception) {

        }
    }

    // Changes the speed only while the player is playing.
    private fun setPlayingSpeed(player: MediaPlayer?, slow: Boolean) {

        // Only from Android M and only on a non-null player that is playing; any failure is shown
        // as an alert.
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && player != null && player.isPlaying) {

                if (slow)
                    player.playbackParams = player.playbackParams.setSpeed(AppSettings.dimMultiplier)
                else
                    player.playbackParams = player.playbackParams.setSpeed(1.0f)
            }

        } catch (ex: Exception) {

            if (!this@ConversationBubbleViewerVC.isFinishing) {

                AppSettings.showErrorAlert(this@ConversationBubbleViewerVC, ex.message ?: ex.toString())
            }
        }
    }

    /**
     * Unlike setPlayingSpeed it does not check isPlaying; startPlaying calls it just before start.
     * Below Android M it does nothing.
     */
    private fun setSpeed(player: MediaPlayer?, slow: Boolean) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (slow)
                    player!!.playbackParams = player.playbackParams.setSpeed(AppSettings.dimMultiplier)
                else
                    player!!.playbackParams = player.playbackParams.setSpeed(1.0f)
            }

        } catch (ex: Exception) {

            if (!this@ConversationBubbleViewerVC.isFinishing) {

                AppSettings.showErrorAlert(this@ConversationBubbleViewerVC, ex.message ?: ex.toString())
            }
        }
    }

    /**
     * Sets the slow speed on a player that is about to start; below Android M it does nothing.
     */
    private fun applySlowSpeed(player: MediaPlayer?) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                player!!.playbackParams = player.playbackParams.setSpeed(AppSettings.dimMultiplier)
            }

        } catch (ex: Exception) {

            if (!this@ConversationBubbleViewerVC.isFinishing) {

                AppSettings.showErrorAlert(this@ConversationBubbleViewerVC, ex.message ?: ex.toString())
            }
        }
    }

    /**
     * Builds a line's file name from the lesson mp3 name: ("…/lesson5.mp3", "3") gives
     * "lesson5_03.mp3" and "12" gives "lesson5_12.mp3". A non-numeric order number makes toInt
     * throw.
     */
    private fun buildPath(audioURL: String, orderNo: String): String {

        var orderNo = orderNo

        if (orderNo.toInt() < 10)
            orderNo = "0" + orderNo

        val fileName = AppSettings.getFileNameFromUrl(audioURL)

        return fileName.replace(".mp3", "") + "_" + orderNo + ".mp3"
    }

    /**
     * Plays, or waits out, the line at currentItemIndex. The file name is built from lessonAudioUrl,
     * which is audioURL.
     */
    private fun playPracticeSentence(lessonAudioUrl: String) {

        try {

            // Per-line files are looked up in the data folder.
            val strDir = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/"
            val item = practiceItems!![currentItemIndex]
            val audioFilePath = strDir + buildPath(lessonAudioUrl, item.orderNo)

            // The player is created for every line, but on the user's own lines only its duration
            // is read.
            practicePlayer = MediaPlayer.create(this@ConversationBubbleViewerVC, Uri.parse(audioFilePath))

            // The list scrolls to the current line and redraws it with the practice tint.
            lstPractice!!.smoothScrollToPosition(currentItemIndex)

            practiceAdapter!!.notifyDataSetChanged()

            if (practiceItems!![currentItemIndex].index == selectedPerson) {

                // the user's own line: wait for its length before moving on
                val timeToWait = practicePlayer!!.duration.toLong()

                // A new Handler replaces practiceHandler on each turn. Stopping practice cancels only
                // what the latest one holds, which is the single pending step.
                practiceHandler = Handler()

                // The next step waits the line's length plus 500 ms; a 2,300 ms line moves on
                // after 2,800 ms.
                practiceHandler!!.postDelayed({

                    advancePracticeTurn()

                }, timeToWait + 500)
            } else {

                // The other person's line plays, and its completion moves practice on.
                practicePlayer!!.setOnCompletionListener {

                    onPracticeSentenceCompleted(lessonAudioUrl, it)
                }

                if (btnSlow!!.tag.toString().equals("1", true)) {

                    applySlowSpeed(practicePlayer)
                }

                practicePlayer!!.start()
            }
        } catch (ex: Exception) {

            // On error the practice player reference is dropped and the person buttons are usable
            // again.
            practicePlayer = null

            enablePersonSelection()
        }
    }

    /**
     * Releases the finished line, then plays the next one after 400 ms or, after the last line,
     * ends practice. With 5 lines, index 4 is the last.
     */
    private fun onPracticeSentenceCompleted(lessonAudioUrl: String, mp: MediaPlayer) {

        mp.stop()
        mp.release()

        if (currentItemIndex < practiceItems!!.size - 1) {

            currentItemIndex++

            practiceHandler = Handler()

            practiceHandler!!.postDelayed({

                playPracticeSentence(lessonAudioUrl)

            }, 400)
        } else {

            isPracticing = false

            setPracticeButtonState(true)

            enablePersonSelection()

            practiceAdapter!!.notifyDataSetChanged()
        }
    }

    private fun advancePracticeTurn() {

        // Releases the player that was only used to measure the user's line, then moves to the
        // next line or ends practice after the last.
        practicePlayer!!.release()

        currentItemIndex++

        if (currentItemIndex < practiceItems!!.size) {

            playPracticeSentence(audioURL)
        } else {

            isPracticing = false

            setPracticeButtonState(true)

            enablePersonSelection()

            practiceAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * START in green when practice can begin, STOP in pink while it runs.
     */
    private fun setPracticeButtonState(enabled: Boolean) {

        if (enabled) {

            txtStartPracticing!!.text = "START"
            txtStartPracticing!!.setTextColor(Color.rgb(6, 250, 6))
        } else {

            txtStartPracticing!!.text = "STOP"
            txtStartPracticing!!.setTextColor(Color.rgb(247, 149, 156))
        }
    }

    /**
     * Makes both person buttons clickable again and shows the chosen person as selected; any value
     * other than 1 marks B.
     */
    private fun enablePersonSelection() {

        txtAPerson!!.isClickable = true
        txtBPerson!!.isClickable = true

        if (selectedPerson == 1)
            txtAPerson!!.setBackgroundResource(R.drawable.circlebutton_selected)
        else
            txtBPerson!!.setBackgroundResource(R.drawable.circlebutton_selected)
    }

    /**
     * Makes both person buttons unclickable and shows the chosen person's button as disabled while
     * practice runs.
     */
    private fun disablePersonSelection() {

        txtAPerson!!.isClickable = false
        txtBPerson!!.isClickable = false

        if (selectedPerson == 1)
            txtAPerson!!.setBackgroundResource(R.drawable.circlebutton_disabled)
        else
            txtBPerson!!.setBackgroundResource(R.drawable.circlebutton_disabled)
    }

    companion object

    internal class ToggleCallbacks {
        /**
         * Dismiss callback for the word dialog; a true result reloads the word list through
         * loadVocab.
         */
        class BubbleResultCallback(private val vc: ConversationBubbleViewerVC) :
            ToggleListener {

            override fun onToggle(checked: Boolean) {
                if (checked) {
                    vc.loadVocab()
                }
            }
        }
    }
}
