/*
 * Shows the user's saved words from the data database in a searchable list, where each row can
 * play the word's downloaded mp3, check the user's pronunciation through speech recognition, or
 * open a meaning dialog. onCreate loads the entries, and every change in the search field rebuilds
 * the adapter through showWordList and filterWords. The row buttons carry their WordEntry or word
 * in their tags, so one shared listener per button type serves every row. The speak button stores
 * lastWord and then starts the recognizer, and onActivityResult compares the first result with it.
 * A banner ad is added only when getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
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
import app.chat.TypefaceCache
import app.chat.WordEntry
import app.chat.HideAdsKt.getHideAds

import java.io.File

class MyWordListVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView: ListView
    /**
     * Null until onCreate fills it from the database; filterWords and showWordList dereference it
     * with !!.
     */
    private var wordEntries: ArrayList<WordEntry>? = null
    private lateinit var adapter: WordListAdapter
    private var typeface: Typeface? = null
    /**
     * Shared by every row, so a second tap anywhere is ignored until the current clip completes or
     * playback throws.
     */
    private var isPlaying = false
    private var adView: AdView? = null
    private lateinit var searchField: EditText
    /**
     * Set by the speak button just before the recognizer starts, and read back in onActivityResult
     * as the expected answer.
     */
    private var lastWord: String? = null
    private val speechRequestCode = 1234

    /**
     * getView puts the whole WordEntry in this button's tag, so the mp3 name is derived from the
     * word, e.g. "Apple" becomes "apple.mp3".
     */
    private val listenClickListener = View.OnClickListener { v ->
        val entry = v.tag as WordEntry
        val audioFile = entry.word.lowercase() + ".mp3"
        playAudio(audioFile, v as ImageButton, entry.wordSet)
    }

    /**
     * The stored answer is trimmed and lowercased, while the prompt shows the tag text unchanged.
     */
    private val speakClickListener = View.OnClickListener { v ->
        val word = v.tag.toString()
        lastWord = word.trim { it <= ' ' }.lowercase()
        speakWord(v.tag.toString())
    }

    private val dictClickListener = View.OnClickListener { v ->
        val word = v.tag.toString().trim { it <= ' ' }
        WordMeaningDialog2(this, word).show()
    }

    /**
     * The recognizer's result comes back through onActivityResult under speechRequestCode; if no
     * activity can handle the intent, only a toast is shown.
     */
    private fun speakWord(word: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat Word:\n$word")
        try {
            startActivityForResult(intent, speechRequestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A missing file shows an alert and returns before isPlaying is set, so the button stays
     * usable.
     */
    fun playAudio(pAudioFileName: String, button: ImageButton?, wordset: String) {
        try {
            if (isPlaying) return
            // The one audio pack of all word sets is unzipped into folder 0, so every word plays
            // from there whatever its word set.
            val audioFileName = AppSettings.getAudioPrefix() + "0" + "/" + pAudioFileName
            val basePath = getExternalFilesDir(null)
            val audioFile = File(basePath, audioFileName)
            if (!audioFile.exists()) {
                AppSettings.showErrorAlert(this, "Please download audio before listening.")
                return
            }
            isPlaying = true
            // The button stays disabled with the speaking image until the completion listener or
            // the catch block restores it.
            button?.apply {
                isEnabled = false
                setImageResource(R.drawable.speaking)
            }
            val absoluteAudioName = getExternalFilesDir(null)!!.path + "/" + audioFileName
            // MediaPlayer.create returns null when it cannot open the file, and the exception that
            // start then throws lands in the catch below, which resets isPlaying and the button.
            val mediaPlayer = MediaPlayer.create(this, Uri.parse(absoluteAudioName))
            mediaPlayer.start()
            mediaPlayer.setOnCompletionListener { mp ->
                isPlaying = false
                // Releasing here frees the player once playback ends, because no other reference
                // to it is kept.
                mp.release()
                button?.apply {
                    isEnabled = true
                    setImageResource(R.drawable.speak)
                }
            }
        } catch (e: Exception) {
            isPlaying = false
            button?.apply {
                isEnabled = true
                setImageResource(R.drawable.speak)
            }
        }
    }

    /**
     * Both strings lose ? . ! and commas, then are trimmed and lowercased, so "Hello!" matches
     * "hello", but inner spaces must still match exactly; a null expected throws at the !!.
     */
    private fun checkPronunciation(spoken: String, expected: String?): String {
        val target = expected!!.replace("?", "")
            .replace(".", "")
            .replace("!", "")
            .replace(",", "")
            .trim { it <= ' ' }.lowercase()
        val received = spoken.replace("?", "")
            .replace(".", "")
            .replace("!", "")
            .replace(",", "")
            .trim { it <= ' ' }.lowercase()
        return if (target.equals(received, ignoreCase = true)) {
            "AWESOME!\n\nYour pronunciation is correct."
        } else {
            "WRONG!\n\nTRY AGAIN"
        }
    }

    private fun filterWords(query: String): ArrayList<WordEntry>? {
        val trimmed = query.trim { it <= ' ' }
        // A blank query returns the same list object, not a copy, so the full list is shown.
        if (trimmed == "") return wordEntries

        val result = ArrayList<WordEntry>()
        // Case-insensitive substring match that keeps database order, e.g. "AP" keeps "apple" and
        // "grape".
        for (entry in wordEntries!!) {
            val word = entry.word.lowercase()
            if (word.contains(trimmed.lowercase())) {
                result.add(entry)
            }
        }
        return result
    }

    private fun loadBannerAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this).apply {
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                // The listener toggles visibility once the outcome of the request is known.
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }
                }
                visibility = View.VISIBLE
            }
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd because an AdView cannot load a request without one.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun showWordList(isFiltered: Boolean, inputText: String) {
        try {
            // Each call builds a fresh adapter; if anything throws, the exception is swallowed and
            // the previous list stays on screen.
            val list = if (isFiltered) filterWords(inputText)!! else wordEntries!!
            adapter = WordListAdapter(this, R.layout.row_mywordlist, list)
            listView.adapter = adapter
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == speechRequestCode && requestCode == speechRequestCode && resultCode == RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first recognition result is graded, and its verdict is shown through the
            // alert helper.
            val spokenText = results!![0]
            AppSettings.showErrorAlert(this, checkPronunciation(spokenText, lastWord))
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.relBack) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_mywordlist)

        window.statusBarColor = Color.parseColor("#65B7F5")
        findViewById<TextView>(R.id.txtNavTitle).text = "My Word List"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        searchField = findViewById(R.id.txtSearch)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Whitespace-only text still takes the filtered path, where filterWords hands back
                // the full list.
                if (charSequence.isNotEmpty()) {
                    showWordList(true, charSequence.toString())
                } else {
                    showWordList(false, "")
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        listView = findViewById(R.id.lstList)
        typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        // Hides the keyboard on any touch and returns false, so the list still scrolls and its
        // rows still get clicks.
        listView.setOnTouchListener { view, _ ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                // ignore
            }
            false
        }
        // The database must be initialised before getDataDb, whose result is forced non-null here.
        AppSettings.initDataDb(this)
        val db = AppSettings.getDataDb()!!
        wordEntries = db.getWordSources()
        showWordList(false, "")

        if (getHideAds(this) == 0) {
            loadBannerAd()
        }
    }

    override fun onDestroy() {
        // The ad is destroyed before super.onDestroy so it stops its work while the activity is
        // still intact.
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Keeps a row's buttons so recycled rows skip those lookups; their listeners are attached
     * once, when the row is inflated.
     */
    private class ContentViewHolder {
        lateinit var listenButton: ImageButton
        lateinit var speakButton: ImageButton
        lateinit var dictButton: ImageButton
    }

    private inner class WordListAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<WordEntry>
    ) : ArrayAdapter<WordEntry>(context, textViewResourceId, items) {

        /**
         * Tags are rewritten on every call, so the shared listeners always act on the item the
         * recycled row now shows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val viewHolder: ContentViewHolder
            if (convertView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.row_mywordlist, null)
                viewHolder = ContentViewHolder().apply {
                    listenButton = v.findViewById(R.id.cmdListen)
                    listenButton.setOnClickListener(listenClickListener)
                    speakButton = v.findViewById(R.id.cmdListen1)
                    speakButton.setOnClickListener(speakClickListener)
                    dictButton = v.findViewById(R.id.cmdDict)
                    dictButton.setOnClickListener(dictClickListener)
                }
                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = convertView.tag as ContentViewHolder
            }
            val content = items[position]
            viewHolder.listenButton.tag = content
            viewHolder.speakButton.tag = content.word
            viewHolder.dictButton.tag = content.word
            val wordTextView = v.findViewById<TextView>(R.id.bottomtext)
            wordTextView.typeface = typeface
            wordTextView.text = content.word

            val subtitle = v.findViewById<TextView>(R.id.subtitle)
            subtitle.typeface = typeface
            // The subtitle joins the word set's title and the entry's source, e.g. "<set title> |
            // <source>".
            subtitle.text = AppSettings.wordsetTitle(content.wordSet) + " | " + content.source

            return v
        }
    }
}
