/*
 * Shows a pronunciation text asset chosen by the "ProID" extra, and plays a matching mp3 from the
 * app's external files folder when a marked word is tapped. onCreate reads the extras and calls
 * loadContent, which reads the asset and hands it to showText and buildClickableText; for IDs 40
 * and 41, formatDefinitions first re-marks the entries. Each tap runs playSound, which builds a
 * file name and plays it with a new MediaPlayer that is released when playback completes.
 * onDestroy releases the last player and the ad view, and a banner ad is requested only when
 * getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.HideAdsKt.getHideAds
import java.io.File

class PronunciationOthersVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var txtText:TextView
    private var adView: AdView? = null
    private var mMediaPlayer: MediaPlayer? = null

    /**
     * Draws each clickable word in plain black with no underline, so spans do not look like links.
     */
    abstract inner class WordSpan(private val wordvalue: String) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_pronunciationothers)
        window.statusBarColor = Color.parseColor("#65B7F5")
        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
        // This title is overwritten by the "Title" extra in loadContent unless that step throws.
        txtNavTitle.text = "Settings"
        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)
        txtText = findViewById<TextView>(R.id.txtContent)
        val b = intent.extras
        // The activity requires extras; without them the non-null assertion throws here.
        val proId = b!!.getInt("ProID")
        loadContent(proId)
        val hideads = getHideAds(this)
        if (hideads == 0) {
            try {
                loadAd()
            } catch (ee: NoClassDefFoundError) {
                run { adView?.visibility = View.GONE }
            } catch (ee: Exception) {
                run { adView?.visibility = View.GONE }
            }
        }
    }

    private fun loadContent(id: Int) {
        // Any failure here, such as a missing asset or "Title" extra, is swallowed and leaves the
        // text empty.
        try {
            val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
            val b = intent.extras
            txtNavTitle.text = b!!.getString("Title")!!
            // For example, ID 12 reads "phonemic/12.o.txt".
            val sFileName = "phonemic/$id.o.txt"
            val content = AppSettings.readAssetText(this, sFileName)
            showText(content, txtText)
        } catch (ee: Exception) {
        }
    }

    private fun showText(text: String, txtContent: TextView): String {
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        txtContent.movementMethod = LinkMovementMethod.getInstance()
        txtContent.setText(buildClickableText(text), TextView.BufferType.SPANNABLE)
        return ""
    }

    // Every "{word}" becomes a clickable span that plays the word's audio
    private fun buildClickableText(text: String): SpannableStringBuilder {
        var text = text
        val b = intent.extras
        val iProID = b!!.getInt("ProID")
        // These two IDs have their existing braces and bold and break tags removed, and then get
        // new braces from formatDefinitions.
        if (iProID == 40 || iProID == 41) {
            text = text.replace("{", "")
            text = text.replace("}", "")
            text = text.replace("<br>", "")
            text = text.replace("<b>", "")
            text = text.replace("</b>", "")
            text = formatDefinitions(text)
        }
        var ssb = SpannableStringBuilder(text)
        var firstIndex = text.indexOf("{")
        while (firstIndex != -1) {
            // lastIndex points one past the closing brace, so each "{" is expected to have a "}"
            // after it.
            val lastIndex = text.indexOf("}", firstIndex) + 1
            val clickableTitle = text.substring(firstIndex, lastIndex)
            val newClickableTitle = clickableTitle.replace("{", " ")
            // Each brace is replaced with a space, so the length stays the same and indexes found
            // in the original text still match ssb. For example, "{cat}" becomes " cat ".
            ssb = ssb.replace(firstIndex, lastIndex, newClickableTitle.replace("}", " "))
            ssb.setSpan(object : WordSpan(clickableTitle) {
                override fun onClick(widget: View) {
                    // clickableTitle still has its braces; playSound strips them.
                    playSound(clickableTitle)
                }
            }, firstIndex, lastIndex, 0)
            // Searching the unchanged original text after this word finds the next marked word.
            firstIndex = text.indexOf("{", lastIndex)
        }
        return ssb
    }

    // Turns "label: a, b" lines into "label: {a}, {b}" so each entry becomes clickable
    private fun formatDefinitions(definitions: String): String {
        var result = ""
        // Trailing empty lines are dropped before the lines are processed.
        val lineArr = definitions.split(Regex("\\n")).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lineArr) {
            var tmpLine = line
            // Only lines with a colon after the first character are rewritten; other lines pass
            // through unchanged.
            if (line.indexOf(":") > 0) {
                val subLine = line.substring(line.indexOf(":") + 1).trim { it <= ' ' }
                val str = line.substring(0, line.indexOf(":"))
                val subLineArr = subLine.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                var newSubLine = ""
                for (subL in subLineArr) {
                    newSubLine += "{" + subL.trim { it <= ' ' } + "}, "
                }
                newSubLine = newSubLine.trim { it <= ' ' }
                // Drops the trailing comma. For example, "Vowel: cat, dog" becomes "{cat}, {dog},"
                // and then "Vowel: {cat}, {dog}".
                newSubLine = newSubLine.substring(0, newSubLine.length - 1)
                tmpLine = "$str: $newSubLine"
            }
            result = result + tmpLine + "\n"
        }
        // Removes the newline added after the last line.
        result = result.substring(0, result.length - 1)
        return result
    }

    private fun playSound(word: String) {
        try {
            var fileName = word
            fileName = fileName.replace("{", "")
            fileName = fileName.replace("}", "")
            fileName = fileName.replace(",", "")
            fileName = fileName.replace("-", " ")
            if (fileName.endsWith(".")) {
                fileName = fileName.substring(0, fileName.length - 1)
            }
            // For example, "{Good-bye.}" loses its braces and final period, its hyphen becomes a
            // space, and it ends as "good bye.mp3".
            fileName = "${fileName.trim { it <= ' ' }.lowercase()}.mp3"
            if (fileName.equals("rendezvous.mp3", ignoreCase = true)) fileName = "rendevouz.mp3"
            var baseName = fileName
            baseName = baseName.replace(".mp3", "")
            // Names whose base starts with "." get a "100." prefix, so ".ing" becomes
            // "100..ing.mp3".
            if (baseName.startsWith(".")) {
                fileName = "100.$fileName"
            }

            val file = File(getAudioPath(fileName))
            // If the audio file is not on the device, the tap does nothing.
            if (!file.exists()) return
            // Each tap creates a new player and stores it in mMediaPlayer, so onDestroy can
            // release the most recent one.
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.isLooping = false
            mMediaPlayer!!.setDataSource(getAudioPath(fileName))
            mMediaPlayer!!.prepare()
            mMediaPlayer!!.start()
            mMediaPlayer!!.setOnCompletionListener { mp ->
                releasePlayer(mp)
            }
        } catch (e: Exception) {
            // Any failure releases the player and drops its reference without reporting it.
            releasePlayer(mMediaPlayer)
            mMediaPlayer = null
        }
    }

    private fun getAudioPath(sFileName: String): String {
        // Resolves to the external files directory, then AppSettings.phonicFolder, then the file
        // name. If external storage is unavailable, the assertion throws and playSound's catch
        // block handles it.
        return getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder+ "/"+ sFileName
    }

    private fun loadAd() {
        val container = findViewById<LinearLayout>(R.id.adViewContainer)
        adView = AdView(this)
        adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                adView!!.visibility = View.GONE
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adView!!.visibility = View.VISIBLE
            }
        }
        // The view is shown before the request completes; the listener hides it again if the load
        // fails.
        adView!!.visibility = View.VISIBLE
        container.addView(adView)
        val adRequest = AdRequest.Builder().build()
        // The ad size is set before loadAd is called.
        adView!!.adSize = AppSettings.getAdSize(this)
        adView!!.loadAd(adRequest)
    }

    private fun releasePlayer(mp: MediaPlayer?) {
        if (mp != null) {
            mp.release()
        }
    }

    override fun onDestroy() {
        // Both the ad and the player are released before super.onDestroy.
        adView?.destroy()
        releasePlayer(mMediaPlayer)
        mMediaPlayer = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {
        val iId = v.id

        // Only the back control is handled, and it closes the activity.
        if (iId == R.id.relBack) {
            finish()
        }
    }

}
