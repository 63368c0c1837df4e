/*
 * Shows the vocabulary words of one topic from the fixed database as a searchable list, where each
 * row can play the word's pronunciation, check the user's spoken attempt through the speech
 * recognizer, or open a definition dialog. Pronunciation comes from an mp3 in one of five numbered
 * audio folders, found by hasAudioFile, or is streamed from a remote server when no local file
 * exists. A confirmation dialog can start a DownloadManager download of one audio archive; a
 * background thread polls its progress, and the completion broadcast unzips it on an AsyncTask.
 * Several fields carry state between steps: fileAddr passes the found path from hasAudioFile to
 * playAudio, downloadId links the enqueued download to the poller and receiver, lastWord passes
 * the word to grade from prepareSpeech to onActivityResult, and slowButton's tag acts as the
 * slow-playback flag.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.TypefaceCache
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import app.vocab.VocabWord
import java.io.File

class WordListChildVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var listView: ListView
    private lateinit var searchField: EditText
    private lateinit var words: ArrayList<VocabWord>
    private lateinit var adapter: WordListAdapter
    private lateinit var typeface: Typeface
    /**
     * Set true when a playback starts and reset by the completion or error handlers or the catch
     * blocks; playAudio returns at once while it is true, so a second local clip cannot overlap
     * the first.
     */
    private var speaking = false
    /**
     * Assigned only by playRemoteAudio, because playAudio creates its own local player, so
     * onDestroy can release this field only after a remote stream has been used.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Relative path under the external files directory, written as a side effect of hasAudioFile;
     * after a true result it names the found file, and playAudio builds its Uri from it.
     */
    private lateinit var fileAddr: String


    private lateinit var downloadManager: DownloadManager
    private lateinit var downloadReceiver: DownloadReceiver
    /**
     * Id returned by enqueue; the poller and the receiver both look up the download row by this
     * id, and it stays 0 until startDownload runs in this instance.
     */
    private var downloadId: Long = 0
    private lateinit var baseUrl: String
    private lateinit var zipName: String
    /**
     * Percentage written on the polling thread and read inside the runOnUiThread block that shows
     * it.
     */
    private var downloadProgress = 0

    private lateinit var downloadText: TextView

    /**
     * Lowercased, trimmed word awaiting a speech check; it is saved in onSaveInstanceState so the
     * recognizer result can still be graded if the activity is recreated in the meantime.
     */
    private lateinit var lastWord: String

    private val speechRequestCode = 1234

    private lateinit var definitionLang: String

    //// For changing speeding
    private lateinit var slowButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first so that a recreated activity can grade a recognizer result that arrives
        // afterwards.
        savedInstanceState?.getString("lastWord")?.let { lastWord = it }
        setContentView(R.layout.avc_wordlist)
        var sdkVersion = Build.VERSION.SDK_INT
        // window.statusBarColor exists only from API 21, hence the version guard.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this@WordListChildVC.window
            window.statusBarColor = Color.parseColor("#65B7F5")
        }
        findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        searchField = findViewById(R.id.txtSearch)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(arg0: Editable) { }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Filters on every keystroke; clearing the field restores the full list instead of
            // filtering with an empty string.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length != 0)
                    updateList(true, s.toString())
                else
                    updateList(false, "")
            }
        })

        listView = findViewById(R.id.lstList)

        typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)

        downloadText = findViewById(R.id.txtDownload)
        // Hides the soft keyboard when the list is touched; returning false leaves the touch
        // unconsumed, so scrolling and row clicks still work.
        listView.setOnTouchListener { v, event ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch(ignored: Exception) {}
            false
        }

        downloadText.setOnClickListener(this)

        AppSettings.initDynamicDb(this)
        definitionLang = AppSettings.getFixedDb()!!.getSelectedLanguageId()

        // The "wordset" extra is required, since extras!! throws when the activity is started
        // without extras; words must be loaded before updateList, which reads it.
        words = AppSettings.getFixedDb()!!.getDefinitionsByTopic(intent.extras!!.getInt("wordset"))
        updateList(false, "")

        val wordset = intent.extras!!.getInt("wordset")
        baseUrl = "https://files.example/vocab2/"

        // Only wordsets 0, 1 and 2 get a specific title; any other value keeps the plain
        // "Vocabulary" title set above.
        when(wordset){
            0 -> findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary: Basic"
            1 -> findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary: IELTS"
            2 -> findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary: TOEIC"
        }

        // The archive name is the same for every wordset, so baseUrl becomes the base address plus
        // this one file name.
        zipName = "ielts_common_toeic_toefl_kid.zip"
        baseUrl += zipName

        //// For changing speeding
        slowButton = findViewById(R.id.btnSlow)
        // The tag "0" or "1" is the slow-mode flag that onClick toggles and playAudio reads.
        slowButton.tag = "0"
        sdkVersion = Build.VERSION.SDK_INT
        // PlaybackParams need API 23, so only M and later get a click listener; on older versions
        // the button is squeezed to zero width instead.
        if(sdkVersion>=Build.VERSION_CODES.M){
            slowButton.visibility = View.VISIBLE
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
            slowButton.tag = "0"
            slowButton.setOnClickListener(this)
        }
        else{
            slowButton.visibility = View.VISIBLE
            slowButton.layoutParams.width = 0
        }



        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = DownloadReceiver()
        // From API 33 a runtime receiver must declare whether it is exported; it is registered
        // here and unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception thrown by unregistering is ignored.
        try { unregisterReceiver(downloadReceiver) }
        catch(ignored: Exception) {}
        // The lateinit field is only set once a remote stream has been played, and touching it
        // earlier would throw.
        if (::mediaPlayer.isInitialized)
            mediaPlayer.release()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading an unset lateinit throws, so the word is saved only after a speech check has
        // started.
        if (::lastWord.isInitialized)
            outState.putString("lastWord", lastWord)
    }

    /**
     * Ignores the id carried by the broadcast and queries the row for downloadId instead; if no
     * row matches, for example while downloadId is still 0, the cursor is empty and nothing
     * happens.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, true)) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    handleDownloadStatus(cursor)
                }
                cursor.close()
            }
        }
    }

    /**
     * Maps the download status to a message; every status except STATUS_SUCCESSFUL, including
     * paused, pending and running, ends in the connection error text. On success, the archive at
     * prefix + "0/" + zipName is unzipped into prefix + "0" on a background task; the archive is
     * deleted only if unzipping succeeds, and the text changes go through post because they run
     * off the main thread.
     */
    private fun handleDownloadStatus(cursor: Cursor) {
        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
        val status = cursor.getInt(statusIndex)
        val reason = cursor.getInt(reasonIndex)

        val statusMessage = when (status) {
            DownloadManager.STATUS_FAILED -> {
                // Every failure reason gives the same "FAILED" message.
                when (reason) {
                    else -> "FAILED"
                }
            }
            DownloadManager.STATUS_PAUSED -> "STATUS_PAUSED"
            DownloadManager.STATUS_PENDING -> "PENDING"
            DownloadManager.STATUS_RUNNING -> "RUNNING"
            DownloadManager.STATUS_SUCCESSFUL -> "Download Complete."
            else -> ""
        }

        // The case-insensitive match succeeds only for the message of STATUS_SUCCESSFUL, so only
        // that status reaches the unzip branch.
        if (!statusMessage.equals("download complete.", ignoreCase = true)) {
            downloadText.text = "Error. Please check your internet connection."
        } else {
            try {
                val handler = HandlerTask {
                    try {
                        downloadText.post { downloadText.text = "Unzipping..." }

                        if (!AppSettings.unzipAssets(
                                this@WordListChildVC,
                                AppSettings.getAudioPrefix() + "0/" + zipName,
                                AppSettings.getAudioPrefix() + "0"
                            )
                        ) {
                            downloadText.post { downloadText.text = "Error" }
                        } else {
                            File(this.getExternalFilesDir(null), AppSettings.getAudioPrefix() + "0/" + zipName).delete()
                            downloadText.post { downloadText.text = "Completed" }
                        }
                    } catch (ex: Exception) {
                        downloadText.post { downloadText.text = "Error" }
                    }
                }

                // AsyncTask runs doInBackground on a worker thread; HandlerTask does not read the
                // string argument.
                handler.execute("")
            } catch(ignored: Exception) {}
        }
    }

    /**
     * Runs the given lambda in doInBackground; there is no onPostExecute, so the returned "ok"
     * goes nowhere, and the lambda itself must move any UI update to the main thread.
     */
    class HandlerTask(private val handler: () -> Unit) : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String?): String {
            handler()
            return "ok"
        }
    }

    /**
     * Keeps its own reference to the list passed in, and getView indexes that list by position.
     */
    private inner class WordListAdapter(context: Context, textViewResourceId: Int, items: ArrayList<VocabWord>) : ArrayAdapter<VocabWord>(context, textViewResourceId, items) {
        private var items: ArrayList<VocabWord>? = null


        init { this.items = items }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            var vh: ContentViewHolder
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Listeners are wired only when a row is first inflated; the same three listeners
            // serve every row and tell rows apart by the button tags.
            if(v == null) {
                v = inflater.inflate(R.layout.row_vocab_with_def, null)
                vh = ContentViewHolder()
                vh.listenButton = v.findViewById<ImageButton>(R.id.cmdListen)
                vh.listenButton!!.setOnClickListener(speakListener)

                vh.listen1Button = v.findViewById<ImageButton>(R.id.cmdListen1)
                vh.listen1Button!!.setOnClickListener(speechListener)

                vh.dictButton = v.findViewById<ImageButton>(R.id.cmdDict)
                vh.dictButton!!.setOnClickListener(dictListener)
                v.tag = vh
            }
            else
                vh = v.tag as ContentViewHolder

            val currentItem = items!![position]
            // Tags are reset on every call because a recycled row may now show a different word;
            // they carry the raw word, not the lowercased display text.
            vh.listenButton!!.tag = currentItem.word
            vh.listen1Button!!.tag = currentItem.word
            vh.dictButton!!.tag = currentItem.word

            var txt = v!!.findViewById<TextView>(R.id.bottomtext)
            txt.typeface = typeface
            txt.text = currentItem.word.lowercase().trim()
            txt = v.findViewById<TextView>(R.id.deftext)
            txt.text = ""
            // Definitions appear only when a language is selected; the leading U+200E
            // left-to-right mark keeps the line left-to-right even when the definition starts with
            // right-to-left text.
            if(definitionLang.length > 0)
                txt.text = "\u200E"+currentItem.definition.trim()

            return v
        }
    }

    private class ContentViewHolder {
        var listenButton: ImageButton? = null
        var listen1Button: ImageButton? = null
        var dictButton: ImageButton? = null
    }



    private val speakListener = View.OnClickListener { v ->
        playWordAudio(v)
    }

    private val speechListener = View.OnClickListener { v ->
        prepareSpeech(v)
    }

    private val dictListener = View.OnClickListener { v ->
        showDefinition(v)
    }


    ///// list updating
    private fun updateList(search: Boolean, filter: String) {
        // A new adapter is built on each call rather than filtering the existing one; if building
        // fails, the exception is ignored and the previous adapter stays.
        try {
            if (search)
                adapter = WordListAdapter(this, R.layout.row_vocab_with_def, filterWords(filter))
            else
                adapter = WordListAdapter(this, R.layout.row_vocab_with_def, words)
            listView.adapter = adapter
        } catch (ignored: Exception) { }
    }

    /**
     * Case-insensitive substring match on the word only, not on the definition; for example "PL"
     * keeps both "apple" and "Plan". An empty filter returns the words list itself rather than a
     * copy.
     */
    private fun filterWords(filter: String): ArrayList<VocabWord> {
        if (filter.isNotEmpty()) {
            val res = ArrayList<VocabWord>()
            for (word in words) {
                val item = word.word.lowercase()
                val f = filter.lowercase()
                if (item.contains(f))
                    res.add(word)
            }
            return res
        } else
            return words
    }

    ///// common functionalities

    private fun showDefinition(v: View) {
        val word = v.tag.toString().trim()
        WordMeaningDialog2(this, word).show()
    }

    /**
     * Removes ? . ! and commas, lowercases and trims both strings, then compares them. For
     * example, "Apple." from the recognizer and "apple" both become "apple" and count as correct;
     * inner spaces are not collapsed, so "ice  cream" does not match "ice cream".
     */
    private fun checkPronunciation(fromSpeech: String, compare: String): String {
        val real = compare.replace("?", "").replace(".", "").replace("!", "").replace(",", "").lowercase().trim()
        val input = fromSpeech.replace("?", "").replace(".", "").replace("!", "").replace(",", "").lowercase().trim()
        return if (real.equals(input, true)) {
            "AWESOME!\n\nYour pronunciation is correct."
        } else {
            "WRONG!\n\nTRY AGAIN"
        }
    }

    private fun prepareSpeech(v: View) {
        // The check uses the lowercased, trimmed word, while the prompt shows the tag as it is.
        lastWord = v.tag.toString().trim().lowercase()
        launchSpeechRecognizer(v.tag.toString())
    }

    /**
     * Tries the folders prefix + "0/" through "4/" in order and stops at the first existing file.
     * If "apple.mp3" exists only in folder 2, folders 0 and 1 are tried first and fileAddr ends as
     * prefix + "2/apple.mp3"; when no folder has it, fileAddr is left at the folder-4 path.
     */
    private fun hasAudioFile(fileName: String): Boolean {
        fileAddr = AppSettings.getAudioPrefix() + "0/" + fileName
        val assetFile = File(this.getExternalFilesDir(null), fileAddr)
        if (assetFile.exists())
            return true

        fileAddr = AppSettings.getAudioPrefix() + "1/" + fileName
        val assetFile2 = File(this.getExternalFilesDir(null), fileAddr)
        if (assetFile2.exists())
            return true

        fileAddr = AppSettings.getAudioPrefix() + "2/" + fileName
        val assetFile3 = File(this.getExternalFilesDir(null), fileAddr)
        if (assetFile3.exists())
            return true

        fileAddr = AppSettings.getAudioPrefix() + "3/" + fileName
        val assetFile4 = File(this.getExternalFilesDir(null), fileAddr)
        if (assetFile4.exists())
            return true

        fileAddr = AppSettings.getAudioPrefix() + "4/" + fileName
        val assetFile5 = File(this.getExternalFilesDir(null), fileAddr)
        return assetFile5.exists()
    }

    /**
     * The tag holds the row's word. For "apple", fileName is "apple.mp3" and the remote fallback is
     * .../enwords/a/apple.mp3, keyed by the first letter.
     */
    private fun playWordAudio(v: View) {
        val fileName = v.tag.toString() + ".mp3"
        // hasAudioFile must run before playAudio, because it sets the fileAddr that playAudio
        // reads. The first character is used as-is, so "Apple" would use the folder "A".
        if(hasAudioFile(fileName))
            playAudio(fileName, v as ImageButton)
        else {
            val url = "https://files.example/enwords/${fileName[0]}/$fileName"
            playRemoteAudio(url, v as ImageButton)
        }
    }


    /**
     * The path comes from fileAddr, not from pAudioFileName. MediaPlayer.create returns null when
     * creation fails, and the resulting exception lands in the catch, which clears speaking and
     * restores the button.
     */
    fun playAudio(pAudioFileName: String, audioButton: ImageButton?) {
        try {
            if(speaking)
                return
            speaking = true

            if (audioButton != null) {
                audioButton.isEnabled = false
                audioButton.setImageResource(R.drawable.speaking)
            }
            val mediaPlayer = MediaPlayer.create(
                this,
                Uri.parse(this.getExternalFilesDir(null)!!.path + "/" + fileAddr)
            )

            ///// For changing speeding
            if(slowButton.tag.toString().equals("1",true)){
                // The speed is applied before start, so slow mode affects only clips started after
                // the toggle.
                setPlaybackSpeed(mediaPlayer)
            }

            mediaPlayer.start()
            mediaPlayer.setOnCompletionListener { mp -> onSpeechFinished(audioButton, mp) }

        } catch (ex: Exception) {
            speaking = false
            if (audioButton != null) {
                audioButton.isEnabled = true
                audioButton.setImageResource(R.drawable.speak)
            }
        }
    }

    /**
     * Checks the network first, then creates a new player stored in the field and prepares it
     * asynchronously; the prepared listener starts playback, and completion or error release the
     * player and restore the button. Slow mode is not applied to streamed audio.
     */
    fun playRemoteAudio(url: String, audioButton: ImageButton?) {
        try {
            if(!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Internet unavailable.")
                return
            }

            speaking = true
            if (audioButton != null) {
                audioButton.isEnabled = false
                audioButton.setImageResource(R.drawable.speaking)
            }
            mediaPlayer = MediaPlayer()

            // Parse the URL and convert it to a Uri object
            val uri = Uri.parse(url)

            // Looks up the setDataSource overload taking a Context, a Uri and a header map so a
            // User-Agent header can be sent; if the lookup or the call throws, the catch below
            // clears speaking and restores the button.
            val setDataSourceMethod = mediaPlayer.javaClass.getMethod("setDataSource", Context::class.java, Uri::class.java, MutableMap::class.java)
            val headers = mutableMapOf<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"

            // Call the method with the headers
            setDataSourceMethod.invoke(mediaPlayer, this, uri, headers)

            // Set a listener for when the audio completes playback
            mediaPlayer.setOnCompletionListener { mp -> onPlaybackComplete(audioButton, mp) }

            // Set a listener for when the audio is prepared for playback
            mediaPlayer.setOnPreparedListener { mp -> startPlayback(mp) }

            // Set a listener for when there is an error during playback
            mediaPlayer.setOnErrorListener { mp, what, extra -> onPlaybackError(audioButton, mp, what, extra) }

            // Prepare the MediaPlayer for playback asynchronously
            mediaPlayer.prepareAsync()
        } catch (ex: Exception) {
            speaking = false
            if (audioButton != null) {
                audioButton.isEnabled = true
                audioButton.setImageResource(R.drawable.speak)
            }
        }
    }

    private fun onPlaybackComplete(audioButton: ImageButton?, mp: MediaPlayer) {
        speaking = false

        // Release the media player resources
        mp.release()

        if (audioButton != null) {
            audioButton.isEnabled = true
            audioButton.setImageResource(R.drawable.speak)
        }
    }

    private fun startPlayback(mp: MediaPlayer) {
        // Start playing the audio
        mp.start()
    }

    /**
     * Returning false tells MediaPlayer that the error was not handled here.
     */
    private fun onPlaybackError(audioButton: ImageButton?, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        speaking = false

        // Release the media player resources
        mp.release()

        if (audioButton != null) {
            audioButton.isEnabled = true
            audioButton.setImageResource(R.drawable.speak)
        }

        return false
    }

    /**
     * Handles completion of local playback from playAudio; it does the same reset as
     * onPlaybackComplete does for streams.
     */
    private fun onSpeechFinished(audioButton: ImageButton?, mp: MediaPlayer) {
        speaking = false

        // Release the media player resources
        mp.release()

        if (audioButton != null) {
            audioButton.isEnabled = true
            audioButton.setImageResource(R.drawable.speak)
        }
    }

    private fun setPlaybackSpeed(mp: MediaPlayer){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The speed value comes from AppSettings.dimMultiplier and applies only to
                // this player.
                mp.playbackParams = mp.playbackParams.setSpeed(AppSettings.dimMultiplier)
            }
        }
        catch (ex: Exception){
            // Falls back to toString when the exception has no message; because the exception is
            // caught here, playAudio still starts the clip at normal speed.
            AppSettings.showErrorAlert(this, ex.message ?: ex.toString())
        }
    }

    /**
     * Asks for US English free-form recognition and shows the word in the prompt; without an
     * installed recognizer, startActivityForResult throws ActivityNotFoundException and a toast is
     * shown instead.
     */
    private fun launchSpeechRecognizer(word: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat Word:\n$word")
        try {
            startActivityForResult(intent, speechRequestCode)
        }
        catch(_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code is graded, using the recognizer's first
        // result against lastWord; the verdict is shown through the error alert dialog.
        if (requestCode == speechRequestCode && resultCode == RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            AppSettings.showErrorAlert(this, checkPronunciation(result!![0], lastWord))
        }
    }

    ///// action button handlers

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack -> finish()
            R.id.txtDownload -> {
                AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("Vocabulary Listening").setMessage("Do you want to download audios?")
                    .setNegativeButton("Cancel",  this::onCancelDownload)
                    .setPositiveButton("Download", this::onConfirmDownload)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()
            }

            ////// For changing speeding
            R.id.btnSlow -> {
                // Flips the tag between "0" and "1" and switches the background to match; a clip
                // that is already playing keeps its speed.
                if(slowButton.tag.toString().equals("0",true)){
                    slowButton.setBackgroundResource(R.drawable.slowbutton_enabled)
                    slowButton.tag = "1"
                }
                else {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
                    slowButton.tag = "0"
                }
            }
        }
    }

    private fun onConfirmDownload(_dlg: DialogInterface, _arg: Int) {
        startDownload()
    }

    /**
     * Does nothing; the dialog closes by itself when a button is pressed.
     */
    private fun onCancelDownload(_dlg: DialogInterface, _arg: Int) {

    }

    ///// downloading process

    private fun startDownload() {
        // Removes any earlier archive, then lists paused, pending and running downloads (the
        // status flags are combined as a bitmask) and enqueues a new one only if none has the same
        // file name. The destination, prefix + "0/" + zipName, is the path that
        // handleDownloadStatus unzips.
        if(!AppSettings.isNetworkConnected(this)) {
            AppSettings.showInfoDialog(this, "Network unavailable!", 200)
            return
        }

        deleteOldArchive()

        val query =
            DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING)
        val cursor = downloadManager.query(query)
        val columnUri: Int = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
        var downExists = false
        // On an empty cursor, isAfterLast is already true, so the loop does not run.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            if (!downExists)
                // Once a match is found it is kept; file names are compared case-insensitively, so
                // a running download whose URI ends in zipName blocks a second enqueue.
                downExists = zipName.equals(
                    AppSettings.getFileNameFromUrl(cursor.getString(columnUri)),
                    true
                )
            cursor.moveToNext()
        }
        cursor.close()
        if (!downExists) {
            val request = DownloadManager.Request(Uri.parse(baseUrl)).apply {
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                setAllowedOverRoaming(false)
                setTitle("English Vocabulary")
                setDescription("Downloading data")
                setDestinationInExternalFilesDir(this@WordListChildVC, null, AppSettings.getAudioPrefix() + "0/" + zipName)
            }
            // downloadId is stored before the poller starts, because the poller queries by it.
            downloadId = downloadManager.enqueue(request)

            Thread {
                pollDownloadProgress()
            }.start()

        } else
            AppSettings.showInfoDialog(this, "The data is being downloaded.", 100)
    }

    /**
     * Runs on its own thread and queries the row repeatedly until it reports success or failure,
     * or the row disappears. The percentage uses Long math so large files do not overflow Int:
     * 50,000,000 of 200,000,000 bytes gives 5,000,000,000 / 200,000,000 = 25.
     */
    private fun pollDownloadProgress() {
        var downloading = true
        while (downloading) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)
            // the download was removed, nothing is left to poll
            if (!cursor.moveToFirst()) {
                cursor.close()
                break
            }
            val sizeColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val bytesDownloadedSoFar = cursor.getInt(sizeColumn)
            val bytesTotal = cursor.getInt(totalColumn)
            val status = cursor.getInt(statusColumn)
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                downloading = false
            // DownloadManager reports -1 while the total size is unknown, so no percentage is
            // shown until a positive total exists.
            if (bytesTotal > 0) {
                downloadProgress = ((bytesDownloadedSoFar.toLong() * 100L) / bytesTotal.toLong()).toInt()
                runOnUiThread {
                    downloadText.text = "Downloading... $downloadProgress%"
                    // At 100% the text asks the user to stay; the completion receiver later
                    // replaces it with the unzip status.
                    if(downloadProgress >= 100)
                        downloadText.text = "Saving files... Do NOT quit the app."
                }
            }
            cursor.close()
        }
    }

    private fun deleteOldArchive() {
        // Uses the same path that startDownload downloads to and handleDownloadStatus unzips.
        val zipFile = File(this.getExternalFilesDir(null), AppSettings.getAudioPrefix() + "0/" + zipName)
        if (zipFile.exists())
            zipFile.delete()
    }

}
