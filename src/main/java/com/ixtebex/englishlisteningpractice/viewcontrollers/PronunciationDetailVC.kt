/*
 * Shows the detail screen for one phoneme: its image, an HTML how-to text, clickable position and
 * spelling word lists, and a list of example rows, all read through AppSettings using the "ProID"
 * intent extra. The position and spelling texts are rewritten so that every listed word becomes a
 * ClickableSpan. Tapping a span or an example row builds an mp3 name and plays that file from the
 * app's external files folder with MediaPlayer. onCreate must bind the views before
 * loadPronunciation runs, because that method dereferences them with !!. A banner ad is added only
 * when getHideAds returns 0.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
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

class PronunciationDetailVC : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null
    /**
     * Holds the MediaPlayer created by the latest playAudio call; onDestroy releases it.
     */
    private var player: MediaPlayer? = null
    private var examplesList: ListView? = null
    private var examplesAdapter: ExampleAdapter? = null
    private var howToText: TextView? = null
    private var positionText: TextView? = null
    private var spellingText: TextView? = null
    private var pronounceImage: ImageView? = null
    /**
     * Strips any braces from the input and lets formatExamples wrap each word in fresh braces,
     * then turns every braced word into a clickable span. For example, "Start: pin, pen" becomes
     * "Start: {pin}, {pen}", and the two spans cover "{pin}" and "{pen}".
     */
    private fun buildClickableText(text: String): SpannableStringBuilder {
        val formatted = formatExamples(
            text.replace("{", "")
                .replace("}", "")
        )
        var spannable = SpannableStringBuilder(formatted)
        var i = formatted.indexOf("{", 0)
        while (i != -1) {
            // The span end j is one past the closing brace, so the word passed to playAudio keeps
            // both braces; playAudio strips them again.
            val j = formatted.indexOf("}", i) + 1
            val word = formatted.substring(i, j)
            // Braces become spaces instead of being removed, so the spannable keeps the same
            // length as formatted and the offsets i and j found in formatted stay valid for every
            // later span.
            spannable = spannable.replace(
                i, j, word.replace("{", " ")
                    .replace("}", " ")
            )
            // Each span captures its own word, so a tap plays the word under the finger.
            val cs = object : WordSpan(word) {
                override fun onClick(widget: View) {
                    playAudio(word)
                }
            }
            spannable.setSpan(cs, i, j, 0)
            i = formatted.indexOf("{", j)
        }
        return spannable
    }

    /**
     * Each line must have the form "title: a, b" with a colon and at least one line, because the
     * title is cut before the colon and the final newline is sliced off.
     */
    private fun formatExamples(input: String): String {
        val lines = input.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var output = ""
        for (line in lines) {
            var items = line.substring(line.indexOf(":") + 1).trim { it <= ' ' }
            val title = line.substring(0, line.indexOf(":"))
            val itemList = items.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            items = ""
            for (item in itemList) {
                // A line " pin , pen" yields "{pin}, {pen}, " here; the trim and the slice below
                // then drop the trailing ", ".
                items += "{" + item.trim { it <= ' ' } + "}, "
            }
            items = items.trim { it <= ' ' }
            items = items.substring(0, items.length - 1)
            output += "$title: $items\n"
        }
        output = output.substring(0, output.length - 1)
        return output
    }

    /**
     * Audio files are looked up under the app-specific external files directory, in the
     * AppSettings.phonicFolder subfolder.
     */
    private fun audioPath(fileName: String): String {
        val rootDir = getExternalFilesDir(null)!!.path
        return rootDir + "/" + AppSettings.phonicFolder + "/" + fileName
    }

    private fun loadAd() {
        try {
            val container = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "YOUR_AD_UNIT_ID"
            // The ad stays visible only when loading succeeds and is hidden when loading fails.
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            container.addView(adView)
            val request = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(request)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Reads three asset texts named after the id: ".h" is shown as HTML, while ".p" and ".s"
     * become clickable word lists. Because one catch covers every step, a failure skips all the
     * steps after it and leaves those views as they were.
     */
    private fun loadPronunciation(id: Int) {
        try {
            val title = findViewById<TextView>(R.id.txtNavTitle)
            val extras = intent.extras!!
            // This replaces the "Settings" title that onCreate sets first.
            title.text = extras.getString("ProStr")!!
            pronounceImage!!.setImageResource(AppSettings.getTopicDrawable(id))
            with(AppSettings.readAssetText(this, "phonemic/" + id + ".h.txt")) {
                howToText!!.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            val position = AppSettings.readAssetText(this, "phonemic/" + id + ".p.txt")
            setPhonemeText(position, positionText!!)
            val spelling = AppSettings.readAssetText(this, "phonemic/" + id + ".s.txt")
            setPhonemeText(spelling, spellingText!!)
            val entries = AppSettings.loadPhonemicEnglish(this, id)!!
            examplesAdapter = ExampleAdapter(this, R.layout.row_ex, entries)
            examplesList!!.adapter = examplesAdapter
        } catch (ignored: Exception) {
        }
    }

    private fun playAudio(text: String) {
        try {
            // Normalises a tapped word or a row id into a file name. "{Pin}," becomes "pin.mp3",
            // and a trailing period is removed before lowercasing.
            var cleanText = text.replace("{", "").replace("}", "").replace(",", "")
            if (cleanText.endsWith(".")) cleanText = cleanText.substring(0, cleanText.length - 1)
            cleanText = cleanText.trim { it <= ' ' }.lowercase(Locale.getDefault())
            var fileName = "$cleanText.mp3"
            val extras = intent.extras!!
            // In group "c", ids of example rows are remapped. "25.4.3.mp3" becomes "7.4.3.mp3"
            // after subtracting 18, and because its name still contains a dot it then gets the
            // "100." prefix, giving "100.7.4.3.mp3". Plain words such as "pin.mp3" stay unchanged.
            if (extras.getString("Group").equals("c", ignoreCase = true)) {
                if (fileName.contains(".4.")) {
                    var current = fileName.substring(0, fileName.indexOf(".")).toInt()
                    current -= 18
                    val newPart = fileName.substring(fileName.indexOf(".") + 1)
                    fileName = "$current.$newPart"
                }
                if (fileName.replace(".mp3", "").contains(".")) fileName = "100.$fileName"
            }
            val file = File(audioPath(fileName))
            // When the audio has not been downloaded, the user gets an alert and nothing plays.
            if (!file.exists()) {
                AppSettings.showErrorAlert(this, "Download audios to hear the sound.")
                return
            }
            player = MediaPlayer()
            player!!.isLooping = false
            try {
                player!!.setDataSource(audioPath(fileName))
                player!!.prepare()
            } catch (ex: Exception) {
                // A player that fails to prepare is released, then the error is rethrown so the
                // outer catch clears the field.
                player!!.release()
                throw ex
            }
            player!!.start()
            // The player releases itself when playback ends, so its resources are freed without
            // waiting for onDestroy.
            player!!.setOnCompletionListener { mp ->
                mp?.release()
            }
        } catch (ex: Exception) {
            player = null
        }
    }

    private fun setPhonemeText(text: String, textView: TextView): String {
        // LinkMovementMethod is required for the ClickableSpans to receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(buildClickableText(text), TextView.BufferType.SPANNABLE)
        return ""
    }

    override fun onClick(v: View) {
        val id = v.id
        // The back bar closes this screen, returning to whichever activity started it.
        if (id == R.id.relBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_pronunciationdetail)
        window.statusBarColor = Color.parseColor("#65B7F5")
        findViewById<TextView>(R.id.txtNavTitle).text = "Settings"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        examplesList = findViewById<ListView>(R.id.lstExamples)
        howToText = findViewById<TextView>(R.id.howtocontent)
        positionText = findViewById<TextView>(R.id.positioncontent)
        spellingText = findViewById<TextView>(R.id.spellingcontent)
        pronounceImage = findViewById<ImageView>(R.id.imgpronounce)
        // Turning focus off the list lets item clicks reach the OnItemClickListener.
        examplesList!!.isFocusable = false
        examplesList!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val entry = examplesAdapter!!.getItem(position)
                val extras = intent.extras!!
                val proid = extras.getInt("ProID")
                // The audio key is "ProID.4.entryId", which is the form that playAudio's group "c"
                // remapping looks for.
                playAudio("$proid.4.${entry!!.id}")
            }
        val extras = intent.extras!!
        loadPronunciation(extras.getInt("ProID"))
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Releasing the player and destroying the AdView here frees native media and ad resources when
     * the activity goes away.
     */
    override fun onDestroy() {
        player?.release()
        player = null
        adView?.destroy()
        adView = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Shows each ExampleEntry's example text as HTML in the toptext view of a row_ex row.
     */
    private inner class ExampleAdapter(
        context: Context?,
        textViewResourceId: Int,
        private val items: ArrayList<ExampleEntry>,
    ) : ArrayAdapter<ExampleEntry?>(context!!, textViewResourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cv = convertView
            // Recycled rows are reused, and a row is inflated only when no view is available.
            if (cv == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cv = vi.inflate(R.layout.row_ex, null)
            }
            val entry = items[position]
            val top = cv!!.findViewById<TextView>(R.id.toptext)
            top.text = HtmlCompat.fromHtml(entry.example, HtmlCompat.FROM_HTML_MODE_LEGACY)
            return cv
        }
    }

    /**
     * Draws clickable words in plain black with no underline, so they look like the surrounding
     * text. Subclasses supply onClick.
     */
    abstract inner class WordSpan(private val word: String) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }
    }
}
