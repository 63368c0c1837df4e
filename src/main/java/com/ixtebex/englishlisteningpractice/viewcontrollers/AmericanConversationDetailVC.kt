/*
 * Shows one American-English conversation lesson on three flipped pages: the dialogue with colored
 * speaker names, a vocabulary list, and a quiz that is built at run time from a text asset. The
 * page also has controls for text size, bookmarks, the full-length audio track, short
 * tap-to-listen clips and a voice recording of the user. onCreate reads the lesson from the
 * intent, loads its text assets, restores saved settings, routes every control to onClick and
 * registers a receiver for download completion. Audio comes from a zip fetched through
 * DownloadManager and unzipped into the talk folder; when no local mp3 exists it is streamed from
 * the server URL instead. renderContent adds the quiz views to flowContainer, and calculateScore
 * walks those same children after submit, so the layout itself holds the quiz state between the
 * two.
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
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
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
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.app.ActivityCompat
import androidx.core.widget.CompoundButtonCompat
import app.chat.AppSettings
import app.chat.BlankData
import app.chat.ConversationData as ListObject
import app.chat.QuestionSpan
import com.ixtebex.englishlisteningpractice.R
import app.chat.HideAdsKt.getHideAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.apmem.tools.layouts.FlowLayout
import java.io.File
import java.io.IOException

/**
 * Activity for a single lesson that is also its own click listener; onClick dispatches on the view
 * id to the handlers below.
 */
class AmericanConversationDetailVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Lesson passed in the intent under "data". onCreate fills its content field from the asset
     * before loadContent reads it.
     */
    private var listItem: ListObject? = null
    private var contentView: TextView? = null
    private var vocabView: TextView? = null
    private var textSizePlusButton: ImageButton? = null
    private var textSizeMinusButton: ImageButton? = null
    private lateinit var bookmarkButton: ImageButton
    /**
     * Mirrors the database favorite flag for this lesson; refreshBookmarkState sets it at start
     * and setBookmark changes it on each tap.
     */
    private var bookmarked: Boolean = false
    private var downloadButton: ImageButton? = null
    /**
     * audioUrl is baseUrl plus the lesson's audio file name. audioFileName is the name of the zip
     * as downloaded; the playable mp3 name is derived by replacing ".zip" with ".mp3".
     */
    private var audioUrl: String? = null
    private var audioFileName: String? = null
    private var playButton: ImageButton? = null
    private var seekBar: SeekBar? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Id of the most recently enqueued request. The progress thread and DownloadCompleteReceiver
     * both query DownloadManager by this id only.
     */
    private var downloadId: Long = 0
    private var tab1Layout: RelativeLayout? = null
    private var tab2Layout: RelativeLayout? = null
    private var tab3Layout: RelativeLayout? = null
    /**
     * Page the flipper currently shows (0, 1 or 2); selectTab compares it with the requested page
     * to pick showNext or showPrevious.
     */
    private var tabIndex: Int = 0
    private var tab1Line: TextView? = null
    private var tab2Line: TextView? = null
    private var tab3Line: TextView? = null
    private var flowContainer: FlowLayout? = null
    private var viewFlipper: ViewFlipper? = null
    /**
     * Prefix that is joined with the lesson's audio file name to form audioUrl.
     */
    private val baseUrl: String = "http://downloads.example/eenspeaking/conversation/"

    private var progressText: TextView? = null
    private var scoreView: TextView? = null
    /**
     * Set by calculateScore; once true, the submit button only shows a message instead of scoring
     * again.
     */
    private var quizSubmitted: Boolean = false
    /**
     * Total points the quiz can give. Each options group adds 1, each check group adds its
     * answerCount, and each fill-in blank adds 1 inside buildSpannable.
     */
    private var questionCount: Int = 0
    /**
     * Builder shared with buildSpannable; it is replaced on every call and holds the spans of the
     * last text built.
     */
    private var contentBuilder: SpannableStringBuilder? = null
    private var waitingLayout: RelativeLayout? = null

    private var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * Written by the download polling thread and read on the UI thread when the percentage label
     * is updated.
     */
    private var downloadPercent: Int = 0
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Player for the short "audio:" clips of the quiz; tapPlaying is true while one clip plays,
     * and only one clip plays at a time.
     */
    private var tapPlayer: MediaPlayer? = null
    private var tapPlaying: Boolean = false
    private val handler = Handler()
    /**
     * Playback position and track length in milliseconds, read from mediaPlayer by startPlayback
     * and progressRunnable.
     */
    private var playPosition: Double = 0.0
    private var duration: Double = 0.0
    /**
     * Stays 0 until startPlayback has set the seek bar range and listener, so both are set only on
     * the first play.
     */
    private var seekBarReady: Int = 0
    /**
     * Flipped by each press of the play button; it starts true, so the first press plays.
     */
    private var paused: Boolean = true
    /**
     * True once mediaPlayer has a data source, so later presses only resume instead of setting the
     * source again.
     */
    private var sourceSet: Boolean = false

    private var recorder: MediaRecorder? = null
    /**
     * Plays back the user's recording. It is kept alive between pause and resume and released by
     * stopRecordingPlayback.
     */
    private var recordingPlayer: MediaPlayer? = null
    private var recordChronometer: Chronometer? = null
    private var startRecordingView: TextView? = null
    private var playRecordingView: TextView? = null
    private var stopPlayRecordingView: TextView? = null
    /**
     * recordingPlaying tracks the play/pause state of the recording, and hasRecording tells
     * whether a recording file is available to play.
     */
    private var recordingPlaying = false
    private var hasRecording = false
    private var adView: AdView? = null

    /**
     * Setup order matters here: views are looked up before loadContent fills them, and mediaPlayer
     * is created before any play press can reach playAudio.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_american_conversation_detail)

        window.statusBarColor = Color.parseColor("#65B7F5")
        val toolbarTitle = findViewById<TextView>(R.id.txtNavTitle)
        toolbarTitle.text = "Converastion"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // The intent must carry extras with a Serializable ConversationData under "data";
        // otherwise the !! or the cast throws at once.
        val bundle: Bundle = intent.extras!!
        var data: ListObject = bundle.getSerializable("data") as ListObject
        listItem = data

        // The dialogue text is read from the asset named by contentFile and stored on the lesson
        // so that loadContent can work from listItem alone.
        val content: String = AppSettings.readAssetText(this, data.contentFile)
        data.content = content

        toolbarTitle.text = data.title

        // The database is opened before any getDataDb()!! call; refreshBookmarkState on the next
        // lines already reads it.
        AppSettings.initDataDb(this)
        bookmarkButton = findViewById<ImageButton>(R.id.btnBookmark)
        bookmarkButton.setOnClickListener(this)
        refreshBookmarkState()

        textSizePlusButton = findViewById<ImageButton>(R.id.imgTextSizePlus)
        textSizeMinusButton = findViewById<ImageButton>(R.id.imgTextSizeMinus)

        var dataDb = AppSettings.getDataDb()!!

        // The saved size is stored as a whole number under "ACONVO_TEXT_SIZE". A value of 0 or
        // less, as when nothing was saved yet, falls back to 16sp.
        AppSettings.setLargeTextSize(dataDb.getConvoLastLesson("ACONVO_TEXT_SIZE").toFloat())
        if (AppSettings.getLargeTextSize() <= 0) {
            AppSettings.setLargeTextSize(16F)
        }
        // Grays out the button that can no longer act: plus at 30sp or more, minus below 14sp.
        if (AppSettings.getLargeTextSize() >= 30F)
            textSizePlusButton?.setImageResource(R.drawable.textsizeplus_disabled)
        else if (AppSettings.getLargeTextSize() < 14F) {
            textSizeMinusButton?.setImageResource(R.drawable.textsizeminus_disabled)
        }

        viewFlipper = findViewById(R.id.viewflipper)
        flowContainer = findViewById<FlowLayout>(R.id.flowContainer)

        tab1Layout = findViewById<RelativeLayout>(R.id.relTab1Selector)
        tab2Layout = findViewById<RelativeLayout>(R.id.relTab2Selector)
        tab3Layout = findViewById<RelativeLayout>(R.id.relTab3Selector)

        tab1Line = findViewById<TextView>(R.id.txtTab1Line)
        tab2Line = findViewById<TextView>(R.id.txtTab2Line)
        tab3Line = findViewById<TextView>(R.id.txtTab3Line)

        waitingLayout = findViewById<RelativeLayout>(R.id.relWaiting)
        // The overlay stays hidden until an unzip or a streaming prepare is running; it also takes
        // clicks so taps do not reach the views under it.
        waitingLayout?.visibility = View.INVISIBLE
        waitingLayout?.setOnClickListener(this)

        textSizePlusButton?.setOnClickListener(this)
        textSizeMinusButton?.setOnClickListener(this)
        tab1Layout!!.setOnClickListener(this)
        tab2Layout!!.setOnClickListener(this)
        tab3Layout!!.setOnClickListener(this)

        findViewById<View>(R.id.submit_btn).setOnClickListener(this)

        contentView = findViewById<TextView>(R.id.txtContent)
        contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getLargeTextSize())
        vocabView = findViewById<TextView>(R.id.txtVocabList)

        progressText = findViewById<TextView>(R.id.txtProgress)
        progressText!!.text = ""

        audioFileName = data.audioFile
        // For example, an audio file named "talk1.zip" gives baseUrl + "talk1.zip", which
        // playAudio turns into the ".mp3" URL when streaming.
        audioUrl = baseUrl + data.audioFile

        // Unpack a previously downloaded archive in the background while showing the waiting overlay
        CallbackTask {
            // The callback runs on the AsyncTask's background thread, so visibility changes are
            // posted back to the UI thread through the view.
            waitingLayout?.post { waitingLayout?.visibility = View.VISIBLE }
            unzipDownloadedAudio()
            waitingLayout?.post { waitingLayout?.visibility = View.INVISIBLE }
        }.execute()

        seekBar = findViewById<SeekBar>(R.id.seekBar1)
        playButton = findViewById<ImageButton>(R.id.play_btn)

        scoreView = findViewById<TextView>(R.id.txtScore)
        scoreView!!.text = ""

        mediaPlayer = MediaPlayer()
        // The full track repeats until the user pauses it.
        mediaPlayer!!.isLooping = true
        downloadButton = findViewById<ImageButton>(R.id.download_btn)

        findViewById<View>(R.id.download_btn).setOnClickListener(this )
        findViewById<View>(R.id.play_btn).setOnClickListener(this)

        // loadContent needs contentView, vocabView, flowContainer and scoreView, all of which are
        // found above this call.
        loadContent()

        recordChronometer = findViewById<Chronometer>(R.id.recordTime)

        startRecordingView = findViewById<TextView>(R.id.txtStartRecording)
        // The tag is the recording state: "0" means idle and "1" means a recording is running;
        // startRecording_click branches on it.
        startRecordingView!!.tag = "0"
        playRecordingView = findViewById<TextView>(R.id.txtPlayRecording)
        stopPlayRecordingView = findViewById<TextView>(R.id.txtStopPlayRecording)

        startRecordingView!!.setOnClickListener(this)
        recordChronometer!!.setOnClickListener(this)
        playRecordingView!!.setOnClickListener(this)
        stopPlayRecordingView!!.setOnClickListener(this)

        // Both playback labels start in the tinted color; the play label turns white only when a
        // recording file is found below.
        hasRecording = false
        this.highlightPlayRecording()
        this.highlightStopPlayRecording()

        val folder = getExternalFilesDir(null)
        val talkRecordingFolder = AppSettings.getTalkRecordingFolder()
        // Recording path pattern "<talkRecordingFolder>/<id>.c.3gp" under the app's external files
        // directory; startRecording and playRecording_click build the same path.
        val path = "$talkRecordingFolder/${data.id}.c.3gp"
        if (File(folder, path).exists()) {
            hasRecording = true
            this.resetPlayRecordingColor()
        }

        // The receiver is registered here and unregistered in onDestroy, so it only hears
        // completions while this page exists.
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = DownloadCompleteReceiver()
        // From Android 13 the overload with an export flag is used; the completion broadcast comes
        // from the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        }else{
            registerReceiver(downloadReceiver, filter)
        }

        // On a fresh start tabIndex is already 0, so this only shows the first underline and does
        // not flip.
        this.selectTab(0)

        // Categories 1 and 2 record the last visited lesson under separate keys; any other
        // category records nothing.
        when(data.category) {
            1 -> {
                AppSettings.getDataDb()!!.saveConvoLastVisit("AME_CONVO_1", data.id)
            }
            2 -> {
                AppSettings.getDataDb()!!.saveConvoLastVisit("AME_CONVO_2", data.id)
            }
        }
        // The banner loads only when getHideAds returns 0.
        if(getHideAds(this) == 0){
            loadAd()
        }
    }

    /**
     * Releases, in turn, the track player, the clip player, the recording player and the recorder,
     * then destroys the banner and unregisters the receiver from onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        seekBar = null
        mediaPlayer?.let{
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
            mediaPlayer = null
        }
        tapPlayer?.release()
        tapPlayer = null
        recordingPlayer?.release()
        recordingPlayer = null
        recorder?.release()
        recorder = null
        adView?.destroy()
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Only the scheduled seek bar updates stop here; nothing in this method pauses the player.
     */
    override fun onStop() {
        super.onStop()
        try {
            handler.removeCallbacks(progressRunnable)
        } catch (e: Exception) {
        }
    }

    /**
     * Every control registered in onCreate ends up here and is dispatched by view id.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.submit_btn) {
            // The first submit asks for confirmation; "Yes" scores the quiz through showResult,
            // and later presses only show a notice.
            if(!quizSubmitted) {
                with(AlertDialog.Builder(this, R.style.MyAlertDialogStyle)) {
                    setTitle("Quiz")
                    setMessage("Do you want to submit?")
                    setNegativeButton("No") { dialog, which ->
                    }

                    setPositiveButton("Yes") { dialog, which ->
                        showResult(dialog, which)
                    }
                    setIcon(android.R.drawable.ic_dialog_info)
                    show()
                }
            }else{
                AppSettings.showErrorAlert(this, "You've submitted your quiz.")
            }
        } else if (v.id == R.id.play_btn) {
            playAudio()
        } else if (v.id == R.id.download_btn) {
            // The extracted mp3, not the zip, decides whether audio counts as downloaded. If it
            // exists, the user is asked before downloading again.
            var folder = getExternalFilesDir(null)

            var audioFilePath: String = "${AppSettings.getTalkFolder()}/${audioFileName!!.replace(".zip", ".mp3")}"
            var audioFile = File(folder, audioFilePath)
            if(audioFile.exists()){
                with(AlertDialog.Builder(this, R.style.MyAlertDialogStyle)) {
                    setTitle("Download")
                    setMessage("Audio has been downloaded. Do you want to download again?")
                    setIcon(android.R.drawable.ic_dialog_alert)
                    setPositiveButton(android.R.string.yes) { dialog, which ->
                        startDownload()
                    }
                    setNegativeButton(android.R.string.no, null)
                    show()
                }
            }else {
                startDownload()
            }
        } else if (v.id == R.id.imgTextSizePlus){
            // Raises the size by 1sp while it is below 30. For example, 29 goes to 30 and the plus
            // icon is grayed out; each new size is saved as a whole number.
            if(AppSettings.getLargeTextSize() < 30F) {
                AppSettings.setLargeTextSize(AppSettings.getLargeTextSize() + 1F)
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getLargeTextSize())

                textSizeMinusButton?.setImageResource(R.drawable.textsizeminus)

                if(AppSettings.getLargeTextSize() >= 30F)
                    textSizePlusButton?.setImageResource(R.drawable.textsizeplus_disabled)

                AppSettings.getDataDb()!!.saveConvoLastVisit("ACONVO_TEXT_SIZE", AppSettings.getLargeTextSize().toInt())
            }
        }else if (v.id == R.id.imgTextSizeMinus){
            // Lowers the size while it is 14 or more, so 14 to 13 is the last step, after which
            // the minus icon is grayed out.
            if(AppSettings.getLargeTextSize() >= 14F) {
                AppSettings.setLargeTextSize(AppSettings.getLargeTextSize() + -1F)
                contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getLargeTextSize())

                textSizePlusButton?.setImageResource(R.drawable.textsizeplus)

                if (AppSettings.getLargeTextSize() < 14F)
                    textSizeMinusButton?.setImageResource(R.drawable.textsizeminus_disabled)

                AppSettings.getDataDb()!!.saveConvoLastVisit("ACONVO_TEXT_SIZE", AppSettings.getLargeTextSize().toInt())
            }
        }else if (v.id == R.id.relTab1Selector){
            this.selectTab(0)
        }else if (v.id == R.id.relTab2Selector){
            this.selectTab(1)
        }else if (v.id == R.id.relTab3Selector){
            this.selectTab(2)
        }else if (v.id == R.id.relBack){
            finish()
        }else if (v.id == R.id.btnBookmark){
            // A tap flips the bookmark; setBookmark updates both the icon and the database.
            if(bookmarked) {
                setBookmark(false)
            }else{
                setBookmark(true)
            }
        } else if (v.id == R.id.recordTime) {
            // A tap on the running chronometer acts the same as the start/finish button.
            recordTime_click(v)
        }else if (v.id == R.id.txtStartRecording){
            startRecording_click(v)
        }else if (v.id == R.id.txtPlayRecording){
            playRecording_click(v)
        }else if (v.id == R.id.txtStopPlayRecording){
            stopRecording_click(v)
        }
    }

    /**
     * Builds the banner in code and adds it to adViewContainer. The listener shows it on load and
     * hides it on failure, and any error while setting it up hides it.
     */
    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener =  object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

            }
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)

        } catch (error: NoClassDefFoundError) {
            // Reached when the ads library classes cannot be loaded. NoClassDefFoundError is an
            // Error, not an Exception, so the second catch would not take it.
            if(adView != null)
                adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if(adView != null)
                adView!!.visibility = View.GONE
        }
    }

    /**
     * Turns the dialogue and vocabulary assets into HTML for their two TextViews, then builds the
     * quiz page through renderContent.
     */
    private fun loadContent() {
        var contents: String = listItem!!.content

        // dropLastWhile removes only trailing empty strings, such as the one left by a final
        // newline; empty lines inside the text are skipped by the isNotEmpty check below.
        var lines: Array<String> = contents.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()

        var mainPages: String = ""
        var webContents: String = ""
        var colorIndex: Int = 0
        var speakerColors: HashMap<String, String> = HashMap<String, String>()

        for (line in lines) {
            if (line.isNotEmpty()) {
                var sLine: String = line
                // A colon after position 0 marks a speaker. For "Clerk: Hi there", "Clerk" is
                // shown bold and colored, followed by ": Hi there"; a line without a colon, or one
                // starting with it, is plain text.
                if(sLine.indexOf(":", 0) > 0) {
                    var charName: String = sLine.substring(0, sLine.indexOf(":", 0))
                    // Speakers get palette colors in the order they first appear, and later lines
                    // by the same speaker reuse that color.
                    if(!speakerColors.containsKey(charName)){
                        speakerColors.put(charName, this.colorForIndex(colorIndex))
                        colorIndex++
                    }

                    webContents += "<b><font color='${speakerColors.get(charName)}'>${sLine.substring(0, sLine.indexOf(":", 0))}</font></b>${sLine.substring(sLine.indexOf(":", 0))}<br><br>"
                }else{
                    webContents += "$sLine<br><br>"
                }
                mainPages += webContents
                webContents = ""
            }
        }
        // Each line ended with two <br> tags, so the parsed text shows a blank line between turns.
        contentView!!.text = Html.fromHtml(mainPages)


        // Same approach for the vocabulary asset named by vocabFile.
        contents = AppSettings.readAssetText(this, listItem!!.vocabFile)

        lines = contents.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()

        mainPages = ""
        webContents = ""

        for (line in lines) {
            // En dashes are turned into hyphens so that either separator splits a word from its
            // meaning.
            var sLine: String = line.replace("–", "-")
            if (sLine.isNotEmpty()) {
                // The trimmed text before the first hyphen is shown bold and colored, and the
                // hyphen and meaning follow plain. "bargain - cheap buy" colors "bargain ".
                if(sLine.trim().contains("-")) {
                    webContents += "<b><font color='#DB1CC4'>${sLine.trim().substring(0, sLine.trim().indexOf("-", 0))}</font></b>${sLine.trim().substring(sLine.trim().indexOf("-", 0))}<br><br>"
                }else{
                    webContents += "$sLine<br><br>"
                }

                mainPages += webContents
                webContents = ""
            }
        }

        vocabView!!.text = Html.fromHtml(mainPages)

        // The quiz is built last, after both text views are filled.
        renderContent()
    }

    /**
     * State for one "checks:" block: how many boxes must be ticked, the question view that gets
     * the MISSING or WRONG label, and the boxes added by the following chk lines.
     */
    private inner class CheckGroup{
        var answer: String? = null
        var answerCount: Int = 0
        var messageView: TextView? = null
        var boxes: ArrayList<CheckBox>? = null
    }

    /**
     * Speaker palette. Indexes 0 to 4 and 6 have their own colors; any other index, 5 included,
     * returns the last color.
     */
    private fun colorForIndex(index: Int): String {
        when (index) {
            0 -> return "#4B95FE"
            1 -> return "#25B63D"
            2 -> return "#C98F28"
            3 -> return "#D94712"
            4 -> return "#CA39D1"
            6 -> return "#DB6A93"
            else -> return "#7E58DE"
        }
    }

    /**
     * Reads the quiz asset line by line and adds one view, or a group of views, per directive to
     * flowContainer in file order. Block directives rely on the local variables above, so a
     * block's lines must follow its opening line. Existing children are not removed, and the
     * question count and submit flag are reset first.
     */
    private fun renderContent(){
        var pageContent: String = AppSettings.readAssetText(this, listItem!!.quizFile)

        var arrContents: Array<String> = pageContent.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()

        flowContainer!!.setGravity(Gravity.CENTER_VERTICAL)
        // Reset before parsing, because buildSpannable also adds to questionCount while blank
        // lines are built.
        questionCount = 0
        scoreView!!.setText("")
        quizSubmitted = false
        var checkGroup: CheckGroup? = null
        var optionGroup: RadioGroup? = null
        var optionQuestionView: TextView? = null
        var checkQuestionView: TextView? = null
        var tableLayout: android.widget.TableLayout? = null
        var weights: FloatArray? = null

        for (sContent: String in arrContents) {
            // Lines starting with "//" are comments in the quiz file and produce no view.
            if (sContent.startsWith("//")) {

            } else {
                if (sContent.startsWith("audio:")) {

                    var tapButton: Button = Button(this)
                    with(tapButton) {
                        setText("Tap to Listen")
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.audiobutton)
                        var audioFileName: String = sContent.substring(6)
                        setTag(audioFileName)
                        setOnClickListener { view ->
                            playTapAudio((view.getTag()).toString(), view as Button)
                        }
                    }
                    var buttonWidth: Int = AppSettings.dpToPixels(130F, this)
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    flowContainer!!.addView(tapButton, lp)
                } else if (sContent.startsWith("chkx:")) {
                    var cbOption: CheckBox = CheckBox(this)
                    cbOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    cbOption.setText(Html.fromHtml(sContent.substring(5)))
                    cbOption.setTag(R.string.key_value1, 1)
                    cbOption.setTag(R.string.key_value2, sContent.substring(5))
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    flowContainer!!.addView(cbOption, lp)
                    checkGroup!!.boxes!!.add(cbOption)
                } else if (sContent.startsWith("chk:")) {
                    var cbOption: CheckBox = CheckBox(this)
                    cbOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    cbOption.setText(Html.fromHtml(sContent.substring(4)))
                    cbOption.setTag(R.string.key_value1, 0)
                    cbOption.setTag(R.string.key_value2, sContent.substring(4))
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    flowContainer!!.addView(cbOption, lp)
                    checkGroup!!.boxes!!.add(cbOption)
                } else if (sContent.startsWith("checks:")) {
                    // "checks:<answer>|<count>", for example "checks:X|2", opens a group that
                    // expects 2 ticked boxes and adds 2 to questionCount. It takes the view of the
                    // latest "checks_q:" line, so that line must come first.
                    checkGroup = CheckGroup()
                    checkGroup.answer = sContent.substring(7).trim().split("|").dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()[0]
                    checkGroup.answerCount = sContent.substring(7).trim().split("|").dropLastWhile {
                        it.isEmpty()
                    }.toTypedArray()[1].toInt()
                    checkGroup.messageView = checkQuestionView
                    checkGroup.boxes = ArrayList<CheckBox>()
                    questionCount += checkGroup.answerCount
                } else if (sContent.startsWith("checks_end")) {
                    // "checks_end" adds a zero-size view whose tag is the group; calculateScore
                    // finds check groups only through these marker views.
                    var emptyView: View = View(this)
                    emptyView.setTag(checkGroup)
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(0, 0)
                    flowContainer!!.addView(emptyView, lp)
                } else if (sContent.startsWith("image:")) {
                    // "image:<drawable>|<ratio>" sizes the image by width/ratio. On a 1080px
                    // screen at density 3, width is 1080 - 60 = 1020 and ratio 1.5 gives a height
                    // of 680. An unknown drawable name makes getIdentifier return 0.
                    var imageName: String = sContent.substring(6).split("|").dropLastWhile { it.isEmpty() }.toTypedArray()[0].trim()
                    var ratios: String = sContent.substring(6).split("|").dropLastWhile { it.isEmpty() }.toTypedArray()[1].trim()
                    var floatRatio: Float = ratios.toFloat()
                    var iImage: Int = getResources().getIdentifier(imageName, "drawable", getPackageName())
                    var imageView: ImageView = ImageView(this)
                    imageView.setBackgroundResource(iImage)
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    var width: Int = this.screenWidth - AppSettings.dpToPixels(20F, this)
                    var height: Int = (width / floatRatio).toInt()
                    lp.width = width
                    lp.height = height
                    flowContainer!!.addView(imageView, lp)
                } else if (sContent.startsWith("options:")) {
                    // "options:<number>" starts a vertical RadioGroup tagged with its number and
                    // with the view of the latest "options_q:" line, and counts one question. The
                    // group is shown only when "options_end" is read.
                    optionGroup = RadioGroup(this)
                    optionGroup.orientation = RadioGroup.VERTICAL
                    optionGroup.setTag(R.string.question_number, sContent.substring(8).trim())
                    optionGroup.setTag(R.string.options_question_view, optionQuestionView)
                    questionCount++
                } else if (sContent.startsWith("opt:")) {
                    // "opt:" adds a wrong choice (tag 0) and "optx:" a correct one (tag 1);
                    // calculateScore compares the tag with "1".
                    var optionText: String = sContent.substring(4)
                    var opt: AppCompatRadioButton = AppCompatRadioButton(this)
                    opt.setText(optionText)
                    opt.setTag(0)
                    opt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    // Paired with rbColors by position: a negative attribute means "not checked",
                    // so unchecked buttons are tinted dark gray and checked ones blue.
                    val colorStates = arrayOf(
                            intArrayOf(-android.R.attr.state_checked),
                            intArrayOf(android.R.attr.state_checked)
                    )

                    val rbColors = intArrayOf(
                            Color.DKGRAY,// Not checked
                            Color.rgb(47, 110, 171) // checked
                    )

                    CompoundButtonCompat.setButtonTintList(opt, ColorStateList(colorStates, rbColors))

                    var rlp: RadioGroup.LayoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)
                    optionGroup!!.addView(opt, rlp)
                } else if (sContent.startsWith("optx:")) {
                    var optionText: String = sContent.substring(5)
                    var opt: AppCompatRadioButton = AppCompatRadioButton(this)
                    opt.setText(optionText)
                    opt.setTag(1)
                    opt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)

                    val colorStates = arrayOf(
                            intArrayOf(-android.R.attr.state_checked),
                            intArrayOf(android.R.attr.state_checked)
                    )

                    val rbColors = intArrayOf(
                            Color.DKGRAY,// Not checked
                            Color.rgb(47, 110, 171) // checked
                    )

                    CompoundButtonCompat.setButtonTintList(opt, ColorStateList(colorStates, rbColors))

                    var rlp: RadioGroup.LayoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)

                    optionGroup!!.addView(opt, rlp)
                } else if (sContent.startsWith("options_end")) {
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    flowContainer!!.addView(optionGroup, lp)
                } else if (sContent.startsWith("table:")) {
                    // "table:<w1>|<w2>|…" starts a table and stores one column weight per value,
                    // such as "table:0.4|0.6". Rows use a weight sum of 1.0, so the weights are
                    // fractions of the row.
                    tableLayout = android.widget.TableLayout(this)
                    tableLayout.setBackgroundColor(Color.rgb(224, 233, 232))
                    var strWeights: Array<String> = sContent.substring(6).split("|").dropLastWhile{ it.isEmpty() }.toTypedArray()
                    weights = FloatArray(strWeights.size)
                    for (i in weights.indices) {
                        weights!![i] = strWeights[i].toFloat()
                    }
                } else if (sContent.startsWith("tr:")) {
                    // "tr:" adds a row. A row starting with "-----" becomes a 1dp divider with 5dp
                    // margins; otherwise the cells are split on '|' and cell i takes weights[i],
                    // so a row may not have more cells than the table has weights.
                    var rowtext: String = sContent.substring(3)

                    if (!rowtext.startsWith("-----")) {
                        var tableRow: TableRow = TableRow(this)
                        var tableRows: android.widget.TableLayout.LayoutParams = android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.MATCH_PARENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT)
                        tableRow.setLayoutParams(tableRows)
                        tableRow.setWeightSum(1.0f)

                        var cellTexts: Array<String> = rowtext.split("|").dropLastWhile { it.isEmpty() }.toTypedArray()
                        var i = 0
                        for (cellText in cellTexts) {
                            var tableText = TextView(this)
                            var tableCellRow: TableRow.LayoutParams
                            // A cell with both braces becomes a clickable fill-in blank. A width
                            // of 0 with a weight lets the TableRow share its width by weight.
                            if (cellText.contains("{") && cellText.contains("}")) {
                                tableText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                                tableText.setTextColor(Color.BLACK)
                                tableText.setHighlightColor(Color.TRANSPARENT)
                                tableText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()), 1f)
                                tableText.setPadding(0, 0, AppSettings.dpToPixels(3F, this), 0)

                                setTextWithSpans(tableText, cellText)

                                tableCellRow = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights!![i])
                            } else {
                                tableText.setText(Html.fromHtml(cellText))
                                tableText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                                // Cells stay black unless the row sets its own font color in HTML.
                                if(!rowtext.contains("<font color=")) {
                                    tableText.setTextColor(Color.BLACK)
                                }

                                tableCellRow = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights!![i])
                            }
                            tableText.setLayoutParams(tableCellRow)

                            tableRow.addView(tableText)
                            i++
                        }

                        tableLayout!!.addView(tableRow)
                    } else {
                        var divider: View = View(this)
                        var lineHeight: Int = AppSettings.dpToPixels(1F, this)
                        var divLp: android.widget.TableLayout.LayoutParams = android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.MATCH_PARENT, lineHeight)
                        divLp.setMargins(0, AppSettings.dpToPixels(5F, this), 0, AppSettings.dpToPixels(5F, this))
                        divider.setBackgroundColor(Color.rgb(204, 212, 212))
                        tableLayout!!.addView(divider, divLp)
                    }
                } else if (sContent.startsWith("table_end")) {
                    // "table_end" adds the finished table on its own full-width line.
                    var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                    lp.setNewLine(true)
                    flowContainer!!.addView(tableLayout, lp)
                } else {
                    // Any other line: text with no braces becomes a TextView ("<br>" becomes a
                    // 10dp spacer), and text with both braces becomes a fill-in paragraph. A line
                    // with only one of the two braces adds nothing.
                    if (!sContent.contains("{") && !sContent.contains("}")) {
                        if(!sContent.equals("<br>", ignoreCase = true)) {
                            var contentView = TextView(this)
                            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                            if(!sContent.contains("<font color=")) {
                                contentView.setTextColor(Color.BLACK)
                            }
                            var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT)

                            // For "checks_q:" and "options_q:" the raw HTML is kept in the tag so
                            // that calculateScore can redraw it with a verdict appended; the view
                            // is remembered for the next opening line.
                            if (sContent.startsWith("checks_q:")) {
                                contentView.setTag(sContent.substring(9))
                                contentView.setText(Html.fromHtml(sContent.substring(9)))
                                checkQuestionView = contentView
                            } else if (sContent.startsWith("options_q:")) {
                                contentView.setTag(sContent.substring(10))
                                contentView.setText(Html.fromHtml(sContent.substring(10)))
                                optionQuestionView = contentView
                            } else if (sContent.startsWith("center:")) {
                                lp = FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                                contentView.setGravity(Gravity.CENTER_HORIZONTAL)
                                val centerText = sContent.substring(sContent.indexOf("center:", 0) + "center:".length)
                                contentView.setText(Html.fromHtml(centerText))
                            } else {
                                contentView.setText(Html.fromHtml(sContent))
                            }

                            lp.setNewLine(true)
                            flowContainer!!.addView(contentView, lp)
                        }else{
                            var emptyView: View = View(this)
                            var lineHeight: Int = AppSettings.dpToPixels(10F, this)
                            var emptyLp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, lineHeight)
                            emptyLp.setNewLine(true)
                            flowContainer!!.addView(emptyView, emptyLp)
                        }
                    } else if(sContent.contains("{") && sContent.contains("}")) {
                        // Fill-in paragraphs get margins, extra line spacing and a transparent
                        // highlight, and their spans are made clickable through setTextWithSpans.
                        var contentView = TextView(this)
                        var lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                        lp.setNewLine(true)
                        lp.setMargins(8, 8, 8, 8)

                        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                        contentView.setTextColor(Color.BLACK)
                        contentView.setHighlightColor(Color.TRANSPARENT)
                        contentView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()), 1f)
                        contentView.setPadding(0, 0, AppSettings.dpToPixels(3F, this), 0)

                        this.setTextWithSpans(contentView, sContent)

                        flowContainer!!.addView(contentView, lp)
                    }
                }

            }
        }

        // The count shown now includes the blanks counted in buildSpannable while the lines above
        // were built.
        scoreView!!.setText("$questionCount Questions")
    }

    /**
     * LinkMovementMethod passes taps on the text to the clickable spans' onClick, which is how a
     * BlankSpan opens its input dialog.
     */
    private fun setTextWithSpans(textView: TextView, fullText: String){
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Setting the text as SPANNABLE keeps the spans changeable, so calculateScore can recolor
        // them later.
        textView.setText(buildSpannable(fullText), TextView.BufferType.SPANNABLE)
    }

    /**
     * Replaces each "{options^answer}" marker with a preview of the same length and puts a
     * BlankSpan over that range. Because every preview keeps the marker's length, offsets found in
     * cleanText stay valid in contentBuilder while later markers are replaced.
     */
    private fun buildSpannable(fullText:String): SpannableStringBuilder {
        // Bold tags are removed because this text is not parsed as HTML; left in, they would show
        // as literal characters.
        var cleanText: String = fullText.replace("<b>", "").replace("</b>", "")
        contentBuilder = SpannableStringBuilder(cleanText)

        var questionStart: Int = cleanText.indexOf("{", 0)

        while(questionStart != -1){
            // questionEnd points just past the closing brace, so every "{" must have a "}" after
            // it for the substring below to work.
            var questionEnd: Int = cleanText.indexOf("}", questionStart) + 1
            var blankTags: String = cleanText.substring(questionStart, questionEnd)
            // For "{go/went^went}" (14 chars), splitting on '^' gives the answer "went" and the
            // options "go/went".
            var blankAnswer: String = blankTags.split("^").dropLastWhile{ it.isEmpty() }.toTypedArray()[1].trim().replace("}", "")

            var blankOptions: String = blankTags.split("^").dropLastWhile{ it.isEmpty() }.toTypedArray()[0].trim().replace("{", "")

            var previewText: String
            // Without the "PassedTest" extra the preview is underscores; with it, the answer is
            // shown, padded or cut to the marker's length.
            if(!intent.extras!!.getBoolean("PassedTest")) {
                previewText = makeBlanks(blankTags)
            }else{
                previewText = fitToLength(blankAnswer.replace("{"," ").replace("}"," "), blankTags.length)
            }
            contentBuilder = contentBuilder!!.replace(questionStart, questionEnd, previewText)
            // BlankData holds the answer and the range; the span also gets the options, this
            // activity and the marker length.
            var bd: BlankData = BlankData(blankAnswer, questionStart, questionEnd)

            questionCount++
            contentBuilder!!.setSpan(BlankSpan(bd, blankOptions, this, blankTags.length), questionStart, questionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The next search runs in cleanText from the end of this marker; cleanText itself is
            // never changed.
            questionStart = cleanText.indexOf("{", questionEnd)
        }

        return contentBuilder!!
    }

    /**
     * Walks the quiz views in flowContainer, marks each answer on screen and returns the points
     * earned; it also sets quizSubmitted.
     */
    private fun calculateScore(): Int {
        var score: Int = 0
        var childCount: Int = flowContainer!!.childCount
        var questionNumber: String
        var userAnswer: String
        var correctAnswer: String

        for( i in 0..childCount-1){
            val v = flowContainer!!.getChildAt(i)

            if(v is TextView) {
                var textView: TextView? = v
                // For text with spans, each QuestionSpan's entered text is checked against its
                // target with matchesAnswer: a match scores a point and turns green, anything else
                // turns red.
                if(textView!!.text is Spannable){
                    var sb: SpannableString = textView.text as SpannableString
                    var spans: Array<QuestionSpan> = sb.getSpans(0, sb.length, QuestionSpan::class.java)

                    for (span: QuestionSpan in spans) {
                        if (!matchesAnswer(span.text, span.target.text)) {
                            span.setColor(Color.RED)
                        } else {
                            score++
                            span.setColor(Color.rgb(14, 153, 28))
                        }
                    }

                    // The text is set again from a fresh builder so the changed span colors are
                    // drawn.
                    textView.setText(SpannableStringBuilder(sb), TextView.BufferType.SPANNABLE)
                }
            }else if (v != null && v.tag is CheckGroup ) {
                var checkGroup: CheckGroup = v.tag as CheckGroup
                var checkCount: Int = 0

                for (cb: CheckBox in checkGroup.boxes!!) {
                    if (cb.isChecked()) {
                        checkCount++
                    }
                }
                // With answerCount 2: one box ticked shows MISSING and three show WRONG, both for
                // no points. Exactly two ticked, one correct and one not, scores 1 and marks them
                // ✓ and ✗.
                if(checkCount < checkGroup.answerCount){
                    checkGroup.messageView!!.setText(Html.fromHtml(checkGroup.messageView!!.tag.toString() + "<b><font color='#D4981B'>MISSING</font></b>"))
                }else if(checkCount > checkGroup.answerCount){
                    checkGroup.messageView!!.setText(Html.fromHtml(checkGroup.messageView!!.tag.toString() + " <b><font color='#D40B13'>WRONG</font></b>"))
                }else {
                    for (cb: CheckBox in checkGroup.boxes!!){
                        if(cb.isChecked){
                            if(cb.getTag(R.string.key_value1).toString().equals("1", true)){
                                score++
                                cb.setText(Html.fromHtml(cb.text.toString() + "&nbsp;<font color='#328D42'><b>&#10003;</b></font>"))
                            }else{
                                cb.setText(Html.fromHtml(cb.text.toString() + "&nbsp;<font color='#C20E10'><b>&#10007;</b></font>"))
                            }
                        }
                    }
                }

            }else if (v is EditText) {
                var editText: EditText? = v
                questionNumber = v.getTag(R.string.question_number).toString().replace("{", "")
                correctAnswer = v.getTag(R.string.question_solution).toString()
                correctAnswer = correctAnswer.replace("}","")
                userAnswer = editText!!.text.toString().trim()

                if (userAnswer.length <= 0) {
                    editText.setBackgroundResource(R.drawable.missing_textview)
                } else if (correctAnswer.trim().equals(userAnswer, true)) {
                    score++
                    editText.setBackgroundResource(R.drawable.correct_textview)
                } else {
                    editText.setBackgroundResource(R.drawable.wrong_textview)
                }
            } else if (v is RadioGroup) {
                // The selected button's tag "1" scores a point and labels the question CORRECT;
                // any other choice shows WRONG, and no choice shows MISSING.
                questionNumber = v.getTag(R.string.question_number).toString()
                var optionQuestionView: TextView = v.getTag(R.string.options_question_view) as TextView
                var rg: RadioGroup = v
                var selected: AppCompatRadioButton? = rg.findViewById(rg.checkedRadioButtonId)

                if (selected != null) {
                    if (selected.getTag().toString().equals("1", true)) {
                        score++
                        optionQuestionView.setText(Html.fromHtml(optionQuestionView.tag.toString() + " <b><font color='#4DA844'>CORRECT</font></b>"))
                    }else{
                        optionQuestionView.setText(Html.fromHtml(optionQuestionView.tag.toString() + " <b><font color='#D40B13'>WRONG</font></b>"))
                    }
                } else {
                    optionQuestionView.setText(Html.fromHtml(optionQuestionView.tag.toString() + " <b><font color='#B18735'>MISSING</font></b>"))
                }

                // After the verdict every correct option gets ✓ and a wrongly chosen one gets ✗,
                // so the right answer is visible either way.
                for (j in 0..rg.childCount-1) {
                    if (rg.getChildAt(j) is AppCompatRadioButton) {
                        var aRadioButton: AppCompatRadioButton = rg.getChildAt(j) as AppCompatRadioButton
                        if (aRadioButton.getTag().toString().equals("1", true)) {
                            aRadioButton.setText(Html.fromHtml(aRadioButton.text.toString() + "&nbsp;<font color='#328D42'><b>&#10003;</b></font>"))
                        } else if (aRadioButton.isChecked) {
                            aRadioButton.setText(Html.fromHtml(aRadioButton.text.toString() + "&nbsp;<font color='#C20E10'><b>&#10007;</b></font>"))
                        }
                    }
                }
            } else if (v is android.widget.TableLayout) {
                // Blanks inside table cells are scored with the same rule as blanks in paragraphs.
                var tableLayout: android.widget.TableLayout = v
                for(j in 0..tableLayout.childCount-1) {
                    val vRow: View = tableLayout.getChildAt(j)
                    if (vRow is TableRow) {
                        var tableRow: TableRow = vRow
                        for (k in 0 until (tableRow.getChildCount())) {
                            if (tableRow.getChildAt(k) is TextView) {
                                var textView: TextView? = tableRow.getChildAt(k) as TextView
                                if (textView!!.text is Spannable) {
                                    var txtSpanStr: SpannableString = textView.text as SpannableString
                                    var oSpans: Array<QuestionSpan> = txtSpanStr.getSpans(0, txtSpanStr.length, QuestionSpan::class.java)
                                    for (oSpan: QuestionSpan in oSpans) {
                                        if (!matchesAnswer(oSpan.text, oSpan.target.text)) {
                                            oSpan.setColor(Color.RED)
                                            if((oSpan.text).toString().trim().isEmpty()) {
                                                continue
                                            }
                                        } else {
                                            score++
                                            oSpan.setColor(Color.rgb(14, 153, 28))
                                        }
                                    }

                                    textView.setText(SpannableStringBuilder(txtSpanStr), TextView.BufferType.SPANNABLE)
                                }
                            }
                        }
                    }
                }

            }

        }

        // Set only after every view has been marked, so a later press of submit shows the notice
        // instead of scoring again.
        quizSubmitted = true
        return score
    }

    /**
     * Trims the text, then cuts it or pads it with '_' to exactly length characters: ("cat", 6)
     * gives "cat___" and ("elephant", 5) gives "eleph".
     */
    private fun fitToLength(fullText: String, length: Int): String {
        var sText = fullText.trim()
        var resultText: String = sText

        if(sText.length >= length){
            return sText.substring(0, length)
        }

        for(i in 0..(length - sText.length) - 1){
            resultText += "_"
        }

        return resultText
    }

    /**
     * One underscore per character of the whole marker, braces included, so "{a^b}" becomes
     * "_____".
     */
    private fun makeBlanks(answer: String):String{
        var sBlank: String = ""
        var aLength: Int = answer.length;

        for ( i in 0..aLength-1) {
            sBlank += "_"
        }

        return sBlank
    }

    /**
     * Shows the score against questionCount, for example "Result: 3/5".
     */
    private fun showResult(dlg: DialogInterface, which: Int){
        var score: Int = calculateScore()
        scoreView!!.setText("Result: $score/$questionCount")
    }

    /**
     * Asks DownloadManager for the lesson zip unless the network is down or the same file is
     * already queued, then starts a thread that shows the percentage done.
     */
    private fun startDownload(){
        if (!AppSettings.isNetworkConnected(this)) {
            AppSettings.showErrorAlert(this, "Network unavailable!")
            return
        }
        // Removes any zip left from an earlier download before a new request writes to the same
        // name.
        deleteDownloadedFile()
        progressText!!.setVisibility(View.VISIBLE)

        val query = DownloadManager.Query()
        // Looks through pending, paused and running downloads. A URI whose file name matches
        // audioFileName, ignoring case, blocks a second request for the same file.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_RUNNING)
        val c = downloadManager!!.query(query)
        val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI)
        c.moveToFirst()
        var alreadyDownloading: Boolean = false
        while (!c.isAfterLast) {
            if(!alreadyDownloading) alreadyDownloading = audioFileName!!.equals(AppSettings.getFileNameFromUrl(c.getString(columnIndex)), true)
            c.moveToNext()
        }

        c.close()
        if(!alreadyDownloading) {
            var request: DownloadManager.Request = DownloadManager.Request(Uri.parse(audioUrl))
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)
            request.setTitle("American English")
            request.setDescription("Downloading audio")

            // The zip is saved as "<talkFolder>/<zip name>" under the app's external files
            // directory, where onDownloadStatus and unzipDownloadedAudio look for it.
            request.setDestinationInExternalFilesDir(this, null, "${AppSettings.getTalkFolder()}/$audioFileName")
            downloadId = downloadManager!!.enqueue(request)

            // Polls the download by id until it succeeds, fails or is no longer listed, and posts
            // each new percentage to the UI thread.
            Thread {
                var finishDownload: Boolean = false;
                while (!finishDownload) {
                    var cursor: Cursor? = null
                    var query: DownloadManager.Query = DownloadManager.Query().setFilterById(downloadId)
                    cursor = downloadManager!!.query(query)

                    // No row means the download was removed, so polling ends.
                    if (cursor!!.count < 1) {
                        cursor.close()
                        finishDownload = true
                        continue
                    }

                    if (!cursor.moveToFirst()) {
                        cursor.close()
                        continue
                    }

                    var bytes_downloaded: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    var bytes_total: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_FAILED) {
                        finishDownload = true
                    }

                    // The total size is 0 or less until the server reports it, so no percentage is
                    // shown before that. The Long multiply avoids Int overflow: 30,000,000 × 100
                    // exceeds Int's range, while 15,000,000 of 30,000,000 gives 50.
                    if (bytes_total > 0) {
                        downloadPercent = ((bytes_downloaded * 100L) / bytes_total).toInt()
                        runOnUiThread {
                            progressText!!.text = "$downloadPercent%"
                        }
                    }

                    cursor.close()
                }

            }.start()
        }else{
            AppSettings.showErrorAlert(this, "The file is being downloaded.")
        }
    }

    /**
     * Any download completion triggers onReceive, but the query below reads only the row for
     * downloadId.
     */
    private inner class DownloadCompleteReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if(intent.action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, true)) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val c = downloadManager!!.query(query)
                if (c.moveToFirst()) {
                    onDownloadStatus(c)
                }
                c.close()
            }
        }
    }

    /**
     * Turns the status into text. Only a successful download goes on to unzip, on a background
     * thread; any other status shows the error alert.
     */
    private fun onDownloadStatus(c: Cursor){
        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))

        var statusString: String = ""
        val reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))

        when (status) {
            DownloadManager.STATUS_FAILED -> {
                statusString = "FAILED"
            }
            DownloadManager.STATUS_PAUSED -> statusString = "STATUS_PAUSED"
            DownloadManager.STATUS_PENDING -> statusString = "PENDING"
            DownloadManager.STATUS_RUNNING -> statusString = "RUNNING"
            DownloadManager.STATUS_SUCCESSFUL -> statusString = "Download Complete."
        }

        if(statusString.equals("Download Complete.", true)){
            Thread{
                try {
                    // unzipAssets returning false means extraction failed; the zip is then kept
                    // and the storage message is shown.
                    if(!AppSettings.unzipAssets(this, "${AppSettings.getTalkFolder()}/$audioFileName", AppSettings.getTalkFolder())){
                        runOnUiThread{
                            AppSettings.showErrorAlert(this, "Error when generating audio files on your device. Please check device's storage and try to download again.")
                        }
                    }else{
                        var folder = getExternalFilesDir(null)
                        var audioFile = File(folder, "${AppSettings.getTalkFolder()}/$audioFileName")
                        // After a good extraction the zip is deleted, leaving the mp3 that
                        // playAudio and the download button check for.
                        audioFile.delete()

                        runOnUiThread{
                            AppSettings.showErrorAlert(this, "Download Complete.")
                        }
                    }
                }catch (ex: Exception){
                    runOnUiThread{
                        AppSettings.showErrorAlert(this, ex.message ?: ex.toString())
                    }
                }
            }.start()
        }else {
            AppSettings.showErrorAlert(this, "Download error. Please try again later.")
        }
    }

    /**
     * Trims both sides and compares ignoring case. A '/' in the target lists accepted
     * alternatives: with "color/colour", the entry "Colour" matches.
     */
    private fun matchesAnswer(inputText: String, target: String): Boolean {
        var userWord: String = inputText.trim()
        var word: String = target.trim()

        if(word.contains("/")){
            var split: Array<String> = word.split("/").dropLastWhile{ it.isEmpty() }.toTypedArray()


            for(w in split){
                if(w.trim().equals(userWord, true))
                    return true
            }

            return false
        }else{
            return userWord.equals(word, true)
        }
    }

    /**
     * Plays one "audio:" clip from the downloaded talk folder. While a clip plays, a button still
     * labeled "Tap to Listen" is ignored and the button labeled "Stop" stops the clip.
     * MediaPlayer.create returns null on failure, so the !! throws and the catch resets the
     * button.
     */
    fun playTapAudio(pAudioFileName: String, button: Button?){
        try {
            if (this.tapPlaying) {
                if(button!!.text.toString().equals("Tap to Listen", true)){
                    return
                }
                // Stops only while the clip is still playing; after a natural end onTapCompleted
                // has already reset the state.
                if(tapPlayer != null) {
                    if (tapPlayer!!.isPlaying) {
                        tapPlayer!!.stop()
                        tapPlayer!!.release()
                        tapPlayer = null
                        tapPlaying = false
                        button.setText("Tap to Listen")
                    }
                }
            } else {
                var assetName: String = "${AppSettings.getTalkFolder()}/$pAudioFileName"

                if (File(getExternalFilesDir(null), assetName).exists()) {
                    tapPlaying = true
                    button?.setText("Stop")

                    val folder = getExternalFilesDir(null)
                    // The player is created straight from the file path under the external files
                    // directory.
                    tapPlayer = MediaPlayer.create(this, Uri.parse(folder!!.path + "/" + assetName))

                    tapPlayer!!.start()
                    // On completion the clip's player is released and its button shows "Tap to
                    // Listen" again.
                    tapPlayer!!.setOnCompletionListener { player -> onTapCompleted(button, player) }
                } else {
                    AppSettings.showErrorAlert(this, "Please download audios before listening.")
                }
            }
        } catch(ex: Exception){
            // Any failure leaves no clip marked as playing and restores the button.
            tapPlaying = false
            button?.setEnabled(true)
            button?.setText("Tap to Listen")
        }
    }

    private fun onTapCompleted(button: Button?, player: MediaPlayer){
        tapPlaying = false
        player.release()
        button?.setEnabled(true)
        button?.setText("Tap to Listen")
    }

    /**
     * Each press toggles paused. The local mp3 is prepared synchronously on first use; without it
     * the track streams, preparing asynchronously behind the waiting overlay. A press that toggles
     * into the paused state reaches the pause at the end.
     */
    private fun playAudio() {

        var assetName: String = "${AppSettings.getTalkFolder()}/${audioFileName!!.replace(".zip",".mp3")}"
        var folder = getExternalFilesDir(null)

        // The extracted mp3 in the talk folder is preferred over streaming.
        if (File(folder, assetName).exists()) {
            paused = !paused
            if (!paused) {
                var path = "${getExternalFilesDir(null)!!.path}/$assetName"
                try {
                    // The data source is set only on the first play; later presses resume the
                    // already prepared player.
                    if (!sourceSet) {
                        sourceSet = true
                        mediaPlayer!!.setDataSource(path)
                        mediaPlayer!!.prepare()
                    }

                    playButton!!.setBackgroundResource(R.drawable.pause)
                    startPlayback()
                    return
                } catch (error: Exception) {
                    // reset() returns the player to its idle state and clears its settings, so
                    // looping is set again; the next press then retries from setDataSource.
                    sourceSet = false
                    paused = true
                    mediaPlayer?.reset()
                    mediaPlayer?.isLooping = true
                    playButton!!.setBackgroundResource(R.drawable.play)
                    AppSettings.showErrorAlert(this, "Unable to play audio. Please try again.")
                    return
                }
            }
        } else {
            // Streaming needs a network. The check comes before the toggle, so a refused press
            // leaves paused unchanged.
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showInfoDialog(this, "Network unavailable!", 100)
                return
            }

            paused = !paused

            if (!paused) {
                try {
                    if (!sourceSet) {
                        sourceSet = true
                        // Audio attributes are applied before the data source and prepare.
                        configureAudioAttributes()

                        var uri = Uri.parse(audioUrl!!.replace(".zip",".mp3"))
                        // Streams through the header-taking overload so a browser User-Agent is sent
                        val setDataSource = mediaPlayer!!.javaClass.getMethod("setDataSource", Context::class.java, Uri::class.java, Map::class.java)
                        val headers = HashMap<String, String>()
                        headers.put("User-Agent", "Mozilla/5.0")
                        setDataSource.invoke(mediaPlayer, this, uri, headers)

                        // Playback starts only after the asynchronous prepare finishes; the
                        // listener hides the overlay and starts.
                        mediaPlayer!!.setOnPreparedListener {
                            waitingLayout?.visibility = View.INVISIBLE
                            playButton!!.setBackgroundResource(R.drawable.pause)
                            startPlayback()
                        }
                        mediaPlayer!!.prepareAsync()

                        waitingLayout?.visibility = View.VISIBLE
                        return
                    }

                    // The stream is already prepared, so this press just resumes.
                    playButton!!.setBackgroundResource(R.drawable.pause)
                    startPlayback()
                    return
                } catch (ex: Exception) {
                    waitingLayout?.visibility = View.INVISIBLE
                    return
                }
            }
        }

        // Reached when the toggle lands on paused, so every second press pauses the track.
        playButton!!.setBackgroundResource(R.drawable.play)
        pausePlayback()
    }

    /**
     * Marks the stream as media playback of music on the music stream type.
     */
    private fun configureAudioAttributes() {
        val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()

        mediaPlayer!!.setAudioAttributes(attributes)
    }

    private fun pausePlayback() {
        mediaPlayer!!.pause()
    }

    /**
     * Starts or resumes the track. The first call sets the seek bar range to the track length in
     * milliseconds and attaches the seek listener; every call then schedules progressRunnable
     * after 100 ms.
     */
    private fun startPlayback() {
        playButton!!.setBackgroundResource(R.drawable.pause)

        ensureMediaPlayer()

        mediaPlayer!!.start()
        duration = mediaPlayer!!.duration.toDouble()
        playPosition = mediaPlayer!!.currentPosition.toDouble()
        if (seekBarReady == 0) {
            seekBar!!.max = duration.toInt()
            seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                // Only user drags seek. Progress set by progressRunnable arrives with fromUser
                // false, so it does not seek back into the track.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if ((mediaPlayer != null) && fromUser) {
                        mediaPlayer!!.seekTo(progress)
                    }
                }
            })
            seekBarReady = 1
        }
        seekBar!!.isEnabled = true
        seekBar!!.progress = playPosition.toInt()
        handler.postDelayed(progressRunnable, 100)
    }

    /**
     * Creates a new non-looping player only when there is none.
     */
    private fun ensureMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.isLooping = false
        }
    }

    /**
     * Updates the icon at once, but only lessons in category 1 or 2 store the change, with title,
     * category and subcategory.
     */
    private fun setBookmark(isSet: Boolean){
        bookmarked = isSet

        if (isSet){
            bookmarkButton.setBackgroundResource(R.drawable.favorite)
        }else{
            bookmarkButton.setBackgroundResource(R.drawable.infavorite)
        }

        if(listItem!!.category == 1 || listItem!!.category == 2)
        {
            AppSettings.getDataDb()!!.setLessonFavoriteDetails(listItem!!.id, isSet, listItem!!.title, listItem!!.category, listItem!!.subCategory)
        }
    }

    /**
     * The database returns "1" for a favorite; lessons in other categories always show as not
     * bookmarked.
     */
    private fun refreshBookmarkState(){
        var isFav: String = ""

        if(listItem!!.category == 1)
            isFav = AppSettings.getDataDb()!!.isLessonFavorite(listItem!!.id)
        else if(listItem!!.category == 2)
            isFav = AppSettings.getDataDb()!!.isLessonFavorite(listItem!!.id)

        if(isFav.equals("1", true)) {
            bookmarked = true
            bookmarkButton.setBackgroundResource(R.drawable.favorite)
        } else{
            bookmarked = false
            bookmarkButton.setBackgroundResource(R.drawable.infavorite)
        }
    }

    /**
     * The flipper's three pages form a ring: showNext goes 0→1→2→0 and showPrevious goes the other
     * way. Going from 0 to 2 therefore takes one showPrevious, and from 2 to 0 one showNext.
     */
    fun selectTab(index: Int){
        tab1Line!!.visibility = View.INVISIBLE
        tab2Line!!.visibility = View.INVISIBLE
        tab3Line!!.visibility = View.INVISIBLE
        when (index) {
            0 -> {
                tab1Line!!.visibility = View.VISIBLE
                if (tabIndex == 1)
                    viewFlipper!!.showPrevious()
                else if (tabIndex == 2)
                    viewFlipper!!.showNext()
                tabIndex = 0
            }
            1 -> {
                tab2Line!!.visibility = View.VISIBLE
                if (tabIndex == 0)
                    viewFlipper!!.showNext()
                else if (tabIndex == 2)
                    viewFlipper!!.showPrevious()
                tabIndex = 1
            }
            2 -> {
                tab3Line!!.visibility = View.VISIBLE
                if (tabIndex == 0)
                    viewFlipper!!.showPrevious()
                else if (tabIndex == 1)
                    viewFlipper!!.showNext()
                tabIndex = 2
            }
        }
    }

    /**
     * Width in pixels of the default display, read again on each access.
     */
    private val screenWidth: Int
        get() {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

    /**
     * Deletes the downloaded zip by its original name; the extracted mp3 is left alone.
     */
    private fun deleteDownloadedFile() {
        var folder = getExternalFilesDir(null)
        var audioFile: File = File(folder, "${AppSettings.getTalkFolder()}/$audioFileName")
        if (audioFile.exists())
            audioFile.delete()
    }

    /**
     * Runs the callback on the AsyncTask background thread; the "ok" result is not used.
     */
    class CallbackTask(private val callback: () -> Unit) : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            callback()
            return "ok"
        }
    }

    /**
     * If a zip is still in the talk folder, extracts it and deletes it once extraction succeeds.
     * It runs off the UI thread from onCreate.
     */
    private fun unzipDownloadedAudio() {
        try {
            val folder = getExternalFilesDir(null)
            var assetName: String = "${AppSettings.getTalkFolder()}/$audioFileName"
            var audioFile:File = File(folder, assetName)
            if (audioFile.exists()) {
                if(AppSettings.unzipAssets(this, "${AppSettings.getTalkFolder()}/$audioFileName", AppSettings.getTalkFolder())) {
                    audioFile.delete()
                }
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Copies the player's position to the seek bar and reschedules itself every 100 ms while
     * mediaPlayer exists. onStop removes the pending run.
     */
    private val progressRunnable: Runnable = Runnable {
        run {
            if (mediaPlayer != null) {
                playPosition = mediaPlayer!!.currentPosition.toDouble()
                seekBar!!.progress = playPosition.toInt()
                handler.postDelayed(progressRunnable, 100)
            }
        }
    }

    /**
     * Toggles play and pause of the user's recording. Resuming an existing player sets
     * recordingPlaying itself and returns early; a new player falls through to the toggle at the
     * end (false to true), and pausing also uses that toggle (true to false).
     */
    fun playRecording_click(v: View) {
        try {
            // Nothing happens until a recording has been made or found at start.
            if(this@AmericanConversationDetailVC.hasRecording != true) {
                return
            }

            var folder = getExternalFilesDir(null)
            var talkRecordingFolder: String = AppSettings.getTalkRecordingFolder()
            var fileName: String = "$talkRecordingFolder/${listItem!!.id}.c.3gp"
            if (File(folder, fileName).exists()) {
                // Pausing keeps the player, so the next press resumes from the same point.
                if (this@AmericanConversationDetailVC.recordingPlaying == true) {
                    this@AmericanConversationDetailVC.playRecordingView!!.setText("Play")
                    if (this@AmericanConversationDetailVC.recordingPlayer != null) {
                        recordingPlayer!!.pause()
                    }
                } else {
                    this@AmericanConversationDetailVC.playRecordingView!!.setText("Pause")
                    if (recordingPlayer != null) {
                        recordingPlayer!!.start()
                        this@AmericanConversationDetailVC.recordingPlaying = true
                        return
                    }
                    // A fresh player is built only when none exists, that is on the first play or
                    // after a stop or completion released it.
                    recordingPlayer = MediaPlayer()
                    recordingPlayer!!.isLooping = false
                    // The stop label turns white because there is now playback to stop.
                    resetStopPlayRecordingColor()
                    // Completion goes through stopRecordingPlayback, so the next press starts from
                    // the beginning with a new player.
                    recordingPlayer!!.setOnCompletionListener { onRecordingCompleted() }
                    try {
                        recordingPlayer!!.setDataSource(getExternalFilesDir(null)!!.path + "/" + AppSettings.getTalkRecordingFolder() + "/" + listItem!!.id+ ".c.3gp")
                        recordingPlayer!!.prepare()

                        recordingPlayer!!.start()
                        Toast.makeText(this@AmericanConversationDetailVC, "Playing your recording...", Toast.LENGTH_LONG).show()

                    } catch (ex: IOException) {
                        // If the file cannot be read, the player is dropped and the labels go back
                        // to their idle look.
                        recordingPlayer!!.release()
                        recordingPlayer = null
                        this@AmericanConversationDetailVC.playRecordingView!!.setText("Play")
                        this@AmericanConversationDetailVC.highlightStopPlayRecording()
                        AppSettings.showErrorAlert(this, "Unable to play your recording.")
                        return
                    }
                }

                // Reached after pausing or after a new player starts; both cases flip the state.
                this@AmericanConversationDetailVC.recordingPlaying = !this@AmericanConversationDetailVC.recordingPlaying
            }else{
                AppSettings.showErrorAlert(this, "Record file missing!")
                return
            }
        } catch (e: Exception) {
        }
    }

    fun recordTime_click(v: View) {
        this.startRecording_click(v)
    }

    /**
     * Requires the microphone permission first, then stops any playback of the recording. The tag
     * "0" starts a recording, asking before an existing file is overwritten, and "1" finishes the
     * running one.
     */
    fun startRecording_click(v: View) {
        try
        {
            if (AppSettings.hasPermissions(this@AmericanConversationDetailVC, Manifest.permission.RECORD_AUDIO) != true) {
                this@AmericanConversationDetailVC.requestRecordPermission()
                return
            }
            this@AmericanConversationDetailVC.stopRecordingPlayback()

            // "0" means no recording is running, so this press starts one.
            if (this@AmericanConversationDetailVC.startRecordingView!!.getTag().toString() == "0") {
                var folder = getExternalFilesDir(null)
                var talkRecordingFolder: String = AppSettings.getTalkRecordingFolder()
                var fileName: String = "$talkRecordingFolder/${listItem!!.id}.c.3gp"
                if (File(folder, fileName).exists()) {
                    with(AlertDialog.Builder(this, R.style.MyAlertDialogStyle)) {
                        setTitle("Recording")
                        setMessage("Do you want to overwrite your old recording?")
                        setPositiveButton(android.R.string.yes) { dialog, which ->
                            startRecording()
                        }
                        setNegativeButton(android.R.string.no) { dialog, which ->
                        }
                        setIcon(android.R.drawable.ic_dialog_dialer)
                        show()
                    }
                }else{
                    startRecording()
                }
            } else {
                // Finishing turns the play label white, stops the clock, sets the tag back to "0"
                // and stops and releases the recorder, which completes the file.
                this@AmericanConversationDetailVC.resetPlayRecordingColor()
                this@AmericanConversationDetailVC.hasRecording = true
                recordChronometer!!.stop()
                startRecordingView!!.setText("Start Recording")
                startRecordingView!!.setTag("0")

                recorder!!.stop()
                recorder!!.release()
                recorder = null
                this@AmericanConversationDetailVC.hasRecording = true

                Toast.makeText(this@AmericanConversationDetailVC, "Successful.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // On any failure the button and clock go back to their idle state.
            startRecordingView!!.setTag("0")
            recordChronometer!!.stop()
            startRecordingView!!.setText("Start Recording")

            Toast.makeText(this@AmericanConversationDetailVC, "Error. Please try again.", Toast.LENGTH_LONG).show()
            return
        }
    }

    /**
     * Acts only while a recording exists and is playing.
     */
    fun stopRecording_click(v: View) {
        if(this@AmericanConversationDetailVC.hasRecording != true)
        {
            return
        }
        if(this@AmericanConversationDetailVC.recordingPlaying != true)
        {
            return
        }
        this@AmericanConversationDetailVC.stopRecordingPlayback()
        Toast.makeText(this@AmericanConversationDetailVC, "Stopped.", Toast.LENGTH_LONG).show()
    }

    /**
     * Tints both playback labels and clears hasRecording so the file cannot be played while it is
     * being written. It then sets up MediaRecorder in the order the class requires: source,
     * format, output file, encoder, prepare, start.
     */
    private fun startRecording() {
        try {
            this@AmericanConversationDetailVC.highlightPlayRecording()
            this@AmericanConversationDetailVC.highlightStopPlayRecording()
            this@AmericanConversationDetailVC.hasRecording = false

            // Starting the chronometer from elapsedRealtime makes it count from 00:00.
            recordChronometer!!.setBase(SystemClock.elapsedRealtime())
            recordChronometer!!.start()
            startRecordingView!!.setText("Finish")
            startRecordingView!!.setTag("1")
            recorder = MediaRecorder()
            recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)

            var folder = getExternalFilesDir(null)
            var talkRecordingFolder: String = AppSettings.getTalkRecordingFolder()

            // Same path that onCreate and playRecording_click use for this lesson.
            recorder!!.setOutputFile(folder!!.path + "/" + talkRecordingFolder + "/" + listItem!!.id+ ".c.3gp")
            recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

            // An IOException from prepare shows its message; a failing start then goes to the
            // outer catch.
            try {
                recorder!!.prepare()
            } catch (ex: IOException) {
                AppSettings.showErrorAlert(this, ex.message ?: ex.toString())
            }

            recorder!!.start()

            Toast.makeText(this@AmericanConversationDetailVC, "Recording...", Toast.LENGTH_LONG).show()
        }catch (error: Exception) {
            // Any failure releases the recorder and returns the button to "Start Recording" with
            // tag "0".
            recorder?.release()
            recorder = null
            recordChronometer!!.stop()
            startRecordingView!!.setText("Start Recording")
            startRecordingView!!.setTag("0")
            AppSettings.showErrorAlert(this, error.message + "=Error. Please close this and record again.")
        }
    }

    /**
     * Stops and releases the recording player if one exists, and returns the labels and state to
     * idle.
     */
    private fun stopRecordingPlayback() {
        if(this@AmericanConversationDetailVC.recordingPlayer != null) {
            this@AmericanConversationDetailVC.recordingPlayer!!.stop()
            this@AmericanConversationDetailVC.recordingPlayer!!.release()
            this@AmericanConversationDetailVC.recordingPlayer = null
        }
        this@AmericanConversationDetailVC.playRecordingView!!.setText("Play")
        this@AmericanConversationDetailVC.recordingPlaying = false
        this@AmericanConversationDetailVC.highlightStopPlayRecording()
    }

    /**
     * The tinted color marks a playback control that has nothing to act on; the reset methods
     * below set white when it becomes usable.
     */
    private fun highlightPlayRecording() {
        this@AmericanConversationDetailVC.playRecordingView!!.setTextColor(Color.rgb(126, 237, 235))
    }

    private fun highlightStopPlayRecording() {
        this@AmericanConversationDetailVC.stopPlayRecordingView!!.setTextColor(Color.rgb(126, 237, 235))
    }

    private fun resetPlayRecordingColor() {
        this@AmericanConversationDetailVC.playRecordingView!!.setTextColor(Color.WHITE)
    }

    private fun resetStopPlayRecordingColor() {
        this@AmericanConversationDetailVC.stopPlayRecordingView!!.setTextColor(Color.WHITE)
    }

    /**
     * Called on completion, so a finished recording is treated like a press of stop.
     */
    private fun onRecordingCompleted(){
        this.stopRecordingPlayback()
    }

    /**
     * Requests the microphone with request code 1 when it is not yet granted.
     */
    private fun requestRecordPermission() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (AppSettings.hasPermissions(this@AmericanConversationDetailVC, *permissions) != true) {
            ActivityCompat.requestPermissions(this@AmericanConversationDetailVC, permissions, 1)
        }
    }

    /**
     * Clickable span for one fill-in blank. buildSpannable passes the marker length as index, and
     * this activity as vc for dialogs and fitToLength.
     */
    class BlankSpan(
        data: BlankData?,
        id: String?,
        private val vc: AmericanConversationDetailVC,
        index: Int
    ) : QuestionSpan(data, id, index) {

        override fun onClick(widget: View) {
            // Opens the input dialog only while the blank is empty; once filled, taps do nothing.
            if (!target.isFilled) {
                val builder = AlertDialog.Builder(vc, R.style.MyAlertDialogStyle)
                builder.setTitle("Fill in the blank")
                val input = EditText(vc)
                // Plain single-line text input; white text is used for the dialog style.
                input.inputType = InputType.TYPE_CLASS_TEXT
                input.setTextColor(Color.WHITE)
                builder.setView(input)
                builder.setPositiveButton("OK") { di, i -> applyBlankInput(input, this, widget, vc, di, i) }
                builder.setNegativeButton("Cancel") { di, i -> cancelDialog(di, i) }
                builder.show()
            }
        }

        companion object {
            /**
             * Takes the dialog's input, trims it and, if anything is left, fills the blank with it
             * and rewrites the text view.
             */
            private fun applyBlankInput(
                input: EditText,
                blank: BlankSpan,
                widget: View,
                vc: AmericanConversationDetailVC,
                di: DialogInterface?,
                i: Int
            ) {
                val text: CharSequence = input.text.toString()
                // trim
                var len = text.length - 1
                var st = 0
                var done = false
                // Trims by hand: st first moves past leading characters with code 32 or less, then
                // len moves back over trailing ones. For "  cat ", st stops at 2 and len drops
                // from 5 to 4, giving "cat".
                while (st <= len) {
                    var spot = 0
                    if (!done) {
                        spot = st
                    } else {
                        spot = len
                    }
                    if (text.get(spot).toInt() <= 32) {
                        if (!done) {
                            st++
                        } else {
                            len--
                        }
                    } else {
                        if (!done) {
                            done = true
                        } else {
                            break
                        }
                    }
                }

                val s = text.subSequence(st, len + 1).toString()
                // Input that is empty after trimming leaves the blank unfilled and open for
                // another try.
                if (s.length > 0) {

                    // The span's text is what calculateScore compares, and isFilled stops further
                    // dialogs for this blank.
                    blank.setText(s)
                    blank.target.isFilled = true
                    val view = widget as TextView
                    val txt = SpannableStringBuilder(view.text)
                    // The blank's target range is replaced with the answer as formatted by
                    // fitToLength for this blank's index.
                    txt.replace(blank.target.start, blank.target.end, vc.fitToLength(s, blank.index))
                    // SpannableStringBuilder(view.text) keeps the spans. The answer is fitted to
                    // the marker length, so the replaced range keeps its length and the other
                    // blanks stay at their offsets.
                    view.setText(txt, TextView.BufferType.SPANNABLE)
                }
            }

            /**
             * Closes the dialog without changing the blank.
             */
            private fun cancelDialog(di: DialogInterface, i: Int) {
                di.cancel()
            }
        }
    }
}
