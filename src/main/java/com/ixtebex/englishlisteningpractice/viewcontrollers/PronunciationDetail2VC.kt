/*
 * Shows one pronunciation topic: a title, one or two formatted text sections read from assets, and
 * a list of examples. It also plays matching MP3 files from app-specific external storage.
 * onCreate reads ProID from the launching intent and passes it to populateContent, which fills the
 * sections and the list. buildSpannedText and formatEntries turn 'label: a, b' lines into tappable
 * words. A tap on a word or on a list row ends in playAudio, which turns the name into a file path
 * and creates a fresh MediaPlayer; a banner ad is added only when getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.ExampleEntry
import app.chat.HideAdsKt.getHideAds
import java.io.File
import java.util.Locale

class PronunciationDetail2VC : AppCompatActivity(), View.OnClickListener {
    private lateinit var adapter: ExampleAdapter
    private lateinit var examplesList: ListView
    private lateinit var howToContent: TextView  
    private lateinit var spellingContent: TextView  
    private lateinit var howToTitle: TextView
    private lateinit var spellingTitle: TextView 
    /**
     * Holds the most recently created player; playAudio replaces it on each tap, and onDestroy
     * releases it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_pronunciationdetail2)
        window.statusBarColor = Color.parseColor("#65B7F5")

        // Get the custom title text view from the layout and set the text
        val titleTextView = findViewById<TextView>(R.id.txtNavTitle)
        // Placeholder title; populateContent replaces it with the intent's Title extra.
        titleTextView.text = "Settings"

        // Link the custom back button with the click listener
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Initialize views
        examplesList = findViewById(R.id.lstExamples)
        howToContent = findViewById(R.id.howtocontent)
        spellingContent = findViewById(R.id.spellingcontent)
        howToTitle = findViewById(R.id.howto)
        spellingTitle = findViewById(R.id.spelling)

        examplesList.isFocusable = false

        // Set OnItemClickListener for playing audio
        examplesList.setOnItemClickListener { parent, view, position, id ->
            val item = adapter.getItem(position)
            val extras = intent.extras
            val proId = extras!!.getInt("ProID")
            // ProID is read again from the intent on every tap; with ProID 30 and an entry id of 5
            // this passes '30.5', which playAudio turns into '100.30.5.mp3'.
            playAudio((proId).toString() + "." + (item!!.id))
        }

        // Populate content based on ProID
        val extras = intent.extras
        populateContent(extras!!.getInt("ProID"))
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Fills the screen for one topic. Any exception, such as a missing Title extra or asset, is
     * caught and shown as an error alert, and the steps after it are skipped.
     */
    private fun populateContent(proId: Int) {
        try {
            // Set title from the intent
            val titleTextView = findViewById<TextView>(R.id.txtNavTitle)
            val title = intent.extras!!.getString("Title")!!
            titleTextView.text = title

            // Only topic 30 has a first section: it reads phonemic/30.p1.txt and shows the how-to
            // views, while other topics hide them and show the second section alone.
            if (intent.extras!!.getInt("ProID") == 30) {
                howToTitle.visibility = View.VISIBLE
                howToContent.visibility = View.VISIBLE
                howToTitle.text = intent.extras!!.getString("Part1Title")
                spellingTitle.text = intent.extras!!.getString("Part2Title")

                val howtoText: String = AppSettings.readAssetText(this, "phonemic/".plus(proId).plus(".p1.txt"))
                setSpannedText(howtoText, howToContent)
            } else {
                howToTitle.visibility = View.GONE
                howToContent.visibility = View.GONE
                spellingTitle.text = intent.extras!!.getString("Part2Title")
            }


            // Every topic reads its second section from phonemic/<id>.p2.txt, for example
            // phonemic/12.p2.txt.
            val spellingText = AppSettings.readAssetText(this, "phonemic/".plus(proId).plus(".p2.txt"))
            setSpannedText(spellingText, spellingContent)

            // The non-null assertion turns a null result into an exception, which the catch below
            // reports.
            val filteredEntries: ArrayList<ExampleEntry> = AppSettings.loadPhonemicPronounced(this, proId)!!
            adapter = ExampleAdapter(this, R.layout.row_ex, filteredEntries)
            examplesList.adapter = adapter
        } catch (ex: java.lang.Exception) {
            AppSettings.showErrorAlert(this, ex.message ?: ex.toString())
        }
    }

    private fun setSpannedText(text: String, textview: TextView): String {
        // Link movement is needed so the ClickableSpans set by buildSpannedText receive taps.
        textview.movementMethod = LinkMovementMethod.getInstance()
        textview.setText(buildSpannedText(text), TextView.BufferType.SPANNABLE)
        return ""
    }

    private fun buildSpannedText(rawText: String): SpannableStringBuilder {
        // Braces already in the asset text are removed first, so only the braces added by
        // formatEntries mark tappable words.
        var stringText: String = rawText.replace("{", "").replace("}", "")
        stringText = formatEntries(stringText)
        var spannable = SpannableStringBuilder(stringText)

        var startIndex = stringText.indexOf("{")

        while (startIndex != -1) {
            // endIndex points just past the closing brace, so word includes both braces, for
            // example '{cat}'.
            val endIndex = stringText.indexOf("}", startIndex) + 1
            val word = stringText.substring(startIndex, endIndex)
            val text = word.replace("{", " ");
            // Each brace becomes a space, which keeps the length unchanged, so indices found in
            // stringText still match positions in spannable.
            spannable = spannable.replace(startIndex, endIndex, text.replace("}", " "))
            spannable.setSpan(object : WordClickSpan(word) {
                override fun onClick(widget: View) {
                    // The braced word is passed on as is; playAudio strips the braces itself.
                    playAudio(word)
                }
            }, startIndex, endIndex, 0)
            // The search resumes after the current word, so each braced word gets exactly one
            // span.
            startIndex = stringText.indexOf("{", endIndex)
        }

        return spannable
    }

    /**
     * Rewrites each 'label: a, b' line so every comma-separated item is wrapped in braces;
     * 'Examples: cat, hat' becomes 'Examples: {cat}, {hat}'.
     */
    private fun formatEntries(text: String): String {
        var multilines = text.split("\\n".toRegex())
        // Trailing empty lines are dropped so they add no blank lines at the end.
        multilines = multilines.dropLastWhile { it.isEmpty() }

        var formattedText = ""

        for (line in multilines) {
            var formattedLine = ""

            // A line without a colon, with a colon at position 0, or with nothing after the colon
            // is kept unchanged.
            if (line.indexOf(":") > 0) {
                val mainText = line.substring(line.indexOf(":") + 1)
                val trimmedText = mainText.trim { it <= ' ' }

                if (trimmedText.trim().isNotEmpty()) {
                    val part1 = line.substring(0, line.indexOf(":"))
                    val part2 = trimmedText.split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    var wordsList = ""
                    for (word in part2) {
                        wordsList += "{" + word.trim { it <= ' ' } + "}, "
                    }
                    // For cat and hat the loop builds '{cat}, {hat}, '; trimming leaves '{cat},
                    // {hat},' and cutting one character removes the final comma.
                    wordsList = wordsList.trim { it <= ' ' }
                    wordsList = wordsList.substring(0, wordsList.length - 1)

                    formattedLine = part1 + ": " + wordsList
                } else {
                    formattedLine = line
                }
            } else {
                formattedLine = line
            }

            formattedText += "$formattedLine\n"
        }

        // Removes the newline that the loop added after the last line.
        formattedText = formattedText.substring(0, formattedText.length - 1)
        return formattedText
    }
    
    private fun getAudioFilePath(fileName: String): String {
        // getExternalFilesDir returns null when shared storage is unavailable; the assertion then
        // throws, and playAudio's catch handles it.
        return getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder + "/" + fileName
    }

    private fun playAudio(fileName: String) {
        try {
            // Reduces a tapped word to a file name. Braces, commas and one trailing dot are
            // removed, then the name is trimmed and lower-cased, so '{Cat.}' becomes 'cat.mp3'.
            var fileName = fileName.replace("{", "").replace("}", "")
            fileName = fileName.replace(",", "")
            if (fileName.endsWith(".")) {
                fileName = fileName.substring(0, fileName.length - 1)
            }
            fileName = fileName.trim { it <= ' ' }.lowercase(Locale.getDefault())
            fileName = "$fileName.mp3"
            // A dot left in the name, as in list entries like '30.5', adds a '100.' prefix; plain
            // words such as 'cat.mp3' stay unchanged.
            if (fileName.replace(".mp3", "").contains(".")) {
                fileName = "100.$fileName"
            }
            // When the file has not been downloaded yet, the user sees an alert and no player is
            // created.
            if (!File(getAudioFilePath(fileName)).exists()) {
                AppSettings.showErrorAlert(this, "Download audios to hear the sound.")
                return
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                isLooping = false
                setDataSource(getAudioFilePath(fileName))
                prepare()
                start()
                // The player releases itself when playback ends, but the field still refers to it.
                setOnCompletionListener { releasePlayer(it) }
            }
        } catch (ex: Exception) {
            // Any failure in setup or playback releases and clears the current player without
            // telling the user.
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun releasePlayer(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.release()
    }

    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The banner stays visible only after a successful load and is hidden if loading
            // fails.
            adView!!.adListener = object : AdListener() {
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
            // The size comes from AppSettings and is set just before the request is sent.
            adView!!.adSize = AppSettings.getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack -> finish()
        }
    }

    override fun onDestroy() {
        // Releases the player and the ad view before the activity goes away.
        mediaPlayer?.release()
        mediaPlayer = null
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Renders each entry's example as legacy-mode HTML into the row's toptext view, and reuses a
     * recycled row when one is given.
     */
    private inner class ExampleAdapter(context: Context?, resource: Int, private val items: ArrayList<ExampleEntry>) : ArrayAdapter<ExampleEntry>(context!!, resource, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = vi.inflate(R.layout.row_ex, null)
            }

            val item = items[position]
            val view = convertView!!.findViewById<TextView>(R.id.toptext)

            view.setText(HtmlCompat.fromHtml(item.example, HtmlCompat.FROM_HTML_MODE_LEGACY))

            return convertView
        }
    }

    /**
     * Draws tappable words in plain black without underline so they look like ordinary text; each
     * instance supplies its own onClick.
     */
    abstract inner class WordClickSpan(wordvalue: String) : ClickableSpan() {
        private val word: String = wordvalue

        
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }

        
    }
}
