/*
 * Shows one IELTS Task 1 lesson: it reads the title, lesson id and content path from the intent
 * extras, shows a chart picked from the path's base name, and loads subject and body text from
 * assets. Each word of that text is a tappable span that opens WordMeaningDialog2 with the word
 * cleaned and lowercased. onCreate binds the views before loadContent runs, records the visit,
 * then adds a banner ad unless ads are hidden; onDestroy releases that ad. Loading failures are
 * swallowed, so a view simply stays blank.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

/**
 * The activity is its own click listener, and only the back area is registered with it.
 */
class IELTSTaskOneVC : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays null when ads are hidden, so every later use goes through a safe call or follows
     * setupAdView's assignment.
     */
    private var adView: AdView? = null

    /**
     * These three are assigned in onCreate before loadContent reads them; touching one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var subjectView: TextView
    private lateinit var contentView: TextView
    private lateinit var chartImage: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_ieltstaskonedetail)
        // Must run before getDataDb is called further down in onCreate.
        AppSettings.initDataDb(this)
        window.statusBarColor = Color.parseColor("#65B7F5")

        // Placeholder only; loadContent overwrites it with the Title extra.
        findViewById<TextView>(R.id.txtNavTitle).text = "Detail"

        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        subjectView = findViewById<TextView>(R.id.txtSubject)
        contentView = findViewById<TextView>(R.id.txtContent)
        chartImage = findViewById<ImageView>(R.id.imgchart)

        loadContent()

        // This is outside any try, so a launch with no extras crashes here; a missing LessonID key
        // yields 0.
        AppSettings.getDataDb()?.saveConvoLastVisit("IELTS_TASK1", intent.extras!!.getInt("LessonID"))

        // The ad is created only when getHideAds reports 0.
        if (getHideAds(this) == 0) {
            setupAdView()
        }
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.relBack) {
            finish()
        }
    }

    // Shows the text with every word clickable; an empty token becomes a line break.
    private fun applyClickableWords(text: String, view: TextView) {
        try {
            // A <br> becomes a space, so "a<br><br>b" turns into "a  b" and splits into "a", "",
            // "b", which renders as "a \nb ". Braces are dropped, ASCII apostrophes become ’ and
            // bold tags become square brackets.
            val cleanText = text.replace("<br>", " ")
                .replace("{", "")
                .replace("}", "")
                .replace("'", "\u2019")
                .replace("<b>", "[")
                .replace("</b>", "]")

            val ssb = SpannableStringBuilder()
            // Trailing empty tokens are dropped so trailing whitespace adds no blank lines;
            // leading or inner empty tokens are kept and become line breaks.
            val words = cleanText.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (word in words) {
                val clickableWord = SpannableString(word)
                // The span covers the whole token, punctuation included; WordSpan strips that only
                // when tapped.
                clickableWord.setSpan(WordSpan(word), 0, clickableWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (word.isNotEmpty()) {
                    ssb.append(clickableWord).append(" ")
                } else {
                    ssb.append("\n")
                }
            }

            view.text = ssb
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            view.movementMethod = LinkMovementMethod.getInstance()
        } catch (ignored: Exception) {
        }
    }

    private fun loadContent() {
        try {
            findViewById<TextView>(R.id.txtNavTitle).text = intent.extras!!.getString("Title")

            // All three steps derive the same base name from ContentPath; if it is missing the
            // method returns before setting the image. For "ieltstask1/005.txt" the base is "005",
            // giving drawable it005 and assets taskone005t.txt for the subject and taskone005c.txt
            // for the body.
            val path = intent.extras?.getString("ContentPath") ?: return
            val imageResId = getChartResId(getFileBaseName(path))
            // getChartResId returns 0 for any base name outside its list.
            chartImage.setImageResource(imageResId)

            val subjectPath = intent.extras?.getString("ContentPath") ?: return
            val subjectBaseName = getFileBaseName(subjectPath)
            val subjectText = AppSettings.readAssetText(this, "transcripts/ieltstask1/taskone${subjectBaseName}t.txt")
            applyClickableWords(subjectText, subjectView)

            val contentPath = intent.extras?.getString("ContentPath") ?: return
            val contentBaseName = getFileBaseName(contentPath)
            val contentText = AppSettings.readAssetText(this, "transcripts/ieltstask1/taskone${contentBaseName}c.txt")
            applyClickableWords(contentText, contentView)
        } catch (ignored: Exception) {
        }
    }

    private fun getFileBaseName(path: String): String {
        // Keeps everything after the first slash, or the whole string when there is none, since
        // indexOf gives -1; "a/b/c.txt" becomes "b/c".
        var fileName = path.substring(path.indexOf("/") + 1)
        fileName = fileName.replace(".txt", "")
        return fileName
    }

    /**
     * Only the exact strings "001" through "034" map to a chart; anything else yields 0.
     */
    private fun getChartResId(fileBaseName: String): Int {
        return when {
            fileBaseName.equals("001", ignoreCase = true) -> R.drawable.it001
            fileBaseName.equals("002", ignoreCase = true) -> R.drawable.it002
            fileBaseName.equals("003", ignoreCase = true) -> R.drawable.it003
            fileBaseName.equals("004", ignoreCase = true) -> R.drawable.it004
            fileBaseName.equals("005", ignoreCase = true) -> R.drawable.it005
            fileBaseName.equals("006", ignoreCase = true) -> R.drawable.it006
            fileBaseName.equals("007", ignoreCase = true) -> R.drawable.it007
            fileBaseName.equals("008", ignoreCase = true) -> R.drawable.it008
            fileBaseName.equals("009", ignoreCase = true) -> R.drawable.it009
            fileBaseName.equals("010", ignoreCase = true) -> R.drawable.it010
            fileBaseName.equals("011", ignoreCase = true) -> R.drawable.it011
            fileBaseName.equals("012", ignoreCase = true) -> R.drawable.it012
            fileBaseName.equals("013", ignoreCase = true) -> R.drawable.it013
            fileBaseName.equals("014", ignoreCase = true) -> R.drawable.it014
            fileBaseName.equals("015", ignoreCase = true) -> R.drawable.it015
            fileBaseName.equals("016", ignoreCase = true) -> R.drawable.it016
            fileBaseName.equals("017", ignoreCase = true) -> R.drawable.it017
            fileBaseName.equals("018", ignoreCase = true) -> R.drawable.it018
            fileBaseName.equals("019", ignoreCase = true) -> R.drawable.it019
            fileBaseName.equals("020", ignoreCase = true) -> R.drawable.it020
            fileBaseName.equals("021", ignoreCase = true) -> R.drawable.it021
            fileBaseName.equals("022", ignoreCase = true) -> R.drawable.it022
            fileBaseName.equals("023", ignoreCase = true) -> R.drawable.it023
            fileBaseName.equals("024", ignoreCase = true) -> R.drawable.it024
            fileBaseName.equals("025", ignoreCase = true) -> R.drawable.it025
            fileBaseName.equals("026", ignoreCase = true) -> R.drawable.it026
            fileBaseName.equals("027", ignoreCase = true) -> R.drawable.it027
            fileBaseName.equals("028", ignoreCase = true) -> R.drawable.it028
            fileBaseName.equals("029", ignoreCase = true) -> R.drawable.it029
            fileBaseName.equals("030", ignoreCase = true) -> R.drawable.it030
            fileBaseName.equals("031", ignoreCase = true) -> R.drawable.it031
            fileBaseName.equals("032", ignoreCase = true) -> R.drawable.it032
            fileBaseName.equals("033", ignoreCase = true) -> R.drawable.it033
            fileBaseName.equals("034", ignoreCase = true) -> R.drawable.it034
            else -> 0
        }
    }

    /**
     * The listener is attached and the view added to its container before the request; the ad size
     * must be set before loadAd.
     */
    private fun setupAdView() {
        try {
            val bannerContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Hides the banner when loading fails, so no empty space is left.
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
            }
            bannerContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ignored: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * clickedWord is rewritten on each tap; repeating the stripping leaves the same result, so
     * later taps look up the same word.
     */
    private inner class WordSpan(private var clickedWord: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // Removes straight and curly double quotes plus , . ? !, but keeps ’ and the brackets
            // made from bold tags; "“Hello,”" becomes "hello" after lowercasing.
            clickedWord = clickedWord.replace("\"", "")
                .replace(",", "")
                .replace(".", "")
                .replace("?", "")
                .replace("!", "")
                .replace("“", "")
                .replace("”", "")
            WordMeaningDialog2(this@IELTSTaskOneVC, clickedWord.lowercase(Locale.getDefault())).show()
        }

        override fun updateDrawState(ds: TextPaint) {
            // Black and not underlined, so the tappable words look like plain text.
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }
    }
}
