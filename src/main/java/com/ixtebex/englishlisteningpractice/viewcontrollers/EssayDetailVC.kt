/*
 * Shows one essay lesson whose title, lesson id and transcript asset path arrive as intent extras.
 * The transcript is turned into clickable spans, one per token, and each opens a word-meaning
 * dialog; a companion asset supplies an HTML-formatted expressions list. A ViewFlipper switches
 * between the two views, and isTranscriptShown keeps the flipper and the two tab button colors in
 * step. The bookmark state is read from and written to the data db, so AppSettings.initDataDb must
 * run before any bookmark call. An ad banner is built only when ads are not hidden, and it is
 * released in onDestroy.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.HideAdsKt.getHideAds
import app.chat.AppSettings
import java.util.Locale

/**
 * Acts as the single click listener for the back area, the bookmark button and both tab buttons,
 * dispatching on view id in onClick.
 */
class EssayDetailVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var btnBookmark: ImageButton
    /**
     * Mirrors the bookmark icon; onClick passes its negation to saveBookmark to toggle it.
     */
    private var isBookmarked = false
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var expressionsView: TextView? = null
    private var transcriptButton: Button? = null
    private var expressionsButton: Button? = null
    private var viewFlipper: ViewFlipper? = null

    /**
     * Starts true, so the first effective tab switch can only be to expressions.
     */
    private var isTranscriptShown = true
    private var adView: AdView? = null

    /**
     * Holds the raw token, punctuation included; cleaning is deferred until a tap.
     */
    private inner class WordClickSpan(private var word: String) : ClickableSpan() {
        override fun onClick(textView: View) {
            // Strips quotes and sentence punctuation before lowercasing, so a tapped “Hello,”
            // looks up hello.
            word = word.replace("\"", "").replace(",", "").replace(".", "")
                .replace("?", "").replace("!", "")
                .replace("\u201C", "").replace("\u201D", "")
            WordMeaningDialog2(this@EssayDetailVC, word.lowercase(Locale.getDefault())).show()
        }

        /**
         * Keeps the spans looking like ordinary black text rather than underlined links.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }
    }

    /**
     * Updates the flag and icon first, then persists the lesson with Title and Content from the
     * extras; a missing Title or Content throws via !!.
     */
    private fun saveBookmark(lessonId: Int, favorite: Boolean) {
        isBookmarked = favorite
        btnBookmark.setBackgroundResource(if (isBookmarked) R.drawable.favorite else R.drawable.infavorite)
        val args = intent.extras
        AppSettings.getDataDb()!!.setLessonFavorite(args!!.getInt("LessonID"), favorite, args.getString("Title")!!, args.getString("Content")!!, "")
    }

    private fun updateBookmarkIcon() {
        val args = intent.extras
        val favoriteStr = AppSettings.getDataDb()!!.isLessonFavorite(args!!.getInt("LessonID"))
        // Only the stored string "1", in any case, counts as bookmarked; any other value shows the
        // empty icon.
        isBookmarked = favoriteStr.equals("1", ignoreCase = true)
        btnBookmark.setBackgroundResource(if (isBookmarked) R.drawable.favorite else R.drawable.infavorite)
    }

    /**
     * Turns each line into a bulleted HTML line ending in <br>. The checks run in order (colon,
     * then (v.), (n.), (n), (adj.), (adv.)), and a later match overwrites an earlier one. For
     * example, "run (v.) to move fast" becomes bold "run (v.):" followed by " to move fast". On
     * any exception the raw text is returned unformatted.
     */
    private fun formatExpressions(expressions: String): String {
        return try {
            // Only trailing empty lines are dropped; a blank line inside the text still yields a
            // lone bullet.
            val lines = expressions.split("\\r?\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var str = ""
            for (line in lines) {
                var lineFix = "<font color='#1622bd'>&bull;</font> ${line.trim { it <= ' ' }}"
                if (line.contains(":")) {
                    // With several colons only the text between the first and second colon follows
                    // the bold label.
                    val lineParts = line.trim { it <= ' ' }.split("\\:".toRegex()).toTypedArray()
                    // A line ending in ":" has an empty second part.
                    lineFix = "<font color='#1622bd'>&bull;<b>${lineParts[0].trim { it <= ' ' }}:</b></font> ${lineParts[1].trim { it <= ' ' }}"
                }
                if (line.contains("(v.)")) {
                    val pos = line.indexOf("(v.)") + 4
                    lineFix = "<font color='#1622bd'>&bull;<b>${line.substring(0, pos)}:</b></font> ${line.substring(pos)}"
                }
                if (line.contains("(n.)")) {
                    val pos = line.indexOf("(n.)") + 4
                    lineFix = "<font color='#1622bd'>&bull;<b>${line.substring(0, pos)}:</b></font> ${line.substring(pos)}"
                }
                if (line.contains("(n)")) {
                    val pos = line.indexOf("(n)") + 3
                    lineFix = "<font color='#1622bd'>&bull;<b>${line.substring(0, pos)}:</b></font> ${line.substring(pos)}"
                }
                if (line.contains("(adj.)")) {
                    val pos = line.indexOf("(adj.)") + 6
                    lineFix = "<font color='#1622bd'>&bull;<b>${line.substring(0, pos)}:</b></font> ${line.substring(pos)}"
                }
                if (line.contains("(adv.)")) {
                    val pos = line.indexOf("(adv.)") + 6
                    lineFix = "<font color='#1622bd'>&bull;<b>${line.substring(0, pos)}:</b></font> ${line.substring(pos)}"
                }
                str += "$lineFix<br>"
            }
            str
        } catch (e: Exception) {
            expressions
        }
    }

    /**
     * Sets up Google Ad Mob.
     */
    private fun setupAdBanner() {
        // The listener hides the banner when loading fails and shows it once an ad loads.
        try {
            val bannerContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE
            bannerContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size and unit id must both be set before loadAd is called.
            adView!!.adSize = AppSettings.getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun loadTranscript() {
        try {
            val args = intent.extras
            val filePath = args!!.getString("FilePath")!!
            // Derives the expressions asset by replacing the last four characters, so
            // essays/12.txt becomes essays/12e.txt.
            val expressionsFilePath = filePath.substring(0, filePath.length - 4) + "e.txt"
            val expressions = AppSettings.readAssetText(this, expressionsFilePath)
            expressionsView!!.text = Html.fromHtml(formatExpressions(expressions))
            var transcript = AppSettings.readAssetText(this, filePath)
            // Removes markup because the transcript is shown as plain spans, not parsed HTML; bold
            // tags survive only as brackets.
            transcript = transcript.replace("<br>", " ").replace("{", "").replace("}", "")
                .replace("'", "\u2019").replace("<b>", "[").replace("</b>", "]")

            val cs = SpannableStringBuilder()
            // Splits on single whitespace characters, so runs produce empty tokens: "a\n\nb" gives
            // a, "", b and renders as "a \nb ". A single newline yields no break.
            val words = transcript.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in words) {
                val spannedWord = SpannableString(s)
                val clickableSpan = WordClickSpan(s)
                spannedWord.setSpan(clickableSpan, 0, spannedWord.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (s != "") {
                    cs.append(spannedWord).append(" ")
                } else {
                    cs.append("\n")
                }
            }
            contentView!!.text = cs
            // Without LinkMovementMethod the ClickableSpans would never receive taps.
            contentView!!.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Expects the flag to be updated before the call: it moves forward when leaving the transcript
     * and back when returning.
     */
    private fun flipView() {
        if (!isTranscriptShown) {
            viewFlipper!!.showNext()
        } else {
            viewFlipper!!.showPrevious()
        }
    }

    fun cmdExpressions_Click(v: View) {
        // The guard ignores taps on the active tab, so the flipper never drifts out of step with
        // the flag.
        if (isTranscriptShown) {
            isTranscriptShown = false
            transcriptButton!!.setTextColor(Color.rgb(203, 203, 210))
            expressionsButton!!.setTextColor(Color.rgb(244, 253, 0))
            flipView()
        }
    }

    fun cmdTranscript_Click(v: View) {
        // Mirror of cmdExpressions_Click; the same guard keeps each flip matched to one state
        // change.
        if (!isTranscriptShown) {
            isTranscriptShown = true
            expressionsButton!!.setTextColor(Color.rgb(203, 203, 210))
            transcriptButton!!.setTextColor(Color.rgb(244, 253, 0))
            flipView()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack -> finish()
            R.id.btnBookmark -> {
                val args = intent.extras
                saveBookmark(args!!.getInt("LessonID"), !isBookmarked)
            }
            R.id.cmdExpressions -> cmdExpressions_Click(view)
            R.id.cmdTranscript -> cmdTranscript_Click(view)
        }
    }

    /**
     * Requires intent extras containing Title, LessonID and FilePath; without them the !! calls
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_essaydetail)
        this.window.statusBarColor = Color.parseColor("#65B7F5")

        val navTitle = findViewById<TextView>(R.id.txtNavTitle)
        val args = intent.extras
        navTitle.text = args!!.getString("Title")
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Must come before updateBookmarkIcon, which dereferences getDataDb with !!.
        AppSettings.initDataDb(this)

        btnBookmark = findViewById(R.id.btnBookmark)
        btnBookmark.setOnClickListener(this)
        updateBookmarkIcon()

        titleView = findViewById<TextView>(R.id.txtTitle)
        contentView = findViewById<TextView>(R.id.txtContent)
        expressionsView = findViewById<TextView>(R.id.txtExpressions)

        transcriptButton = findViewById<Button>(R.id.cmdTranscript)
        expressionsButton = findViewById<Button>(R.id.cmdExpressions)

        viewFlipper = findViewById<ViewFlipper>(R.id.viewflipper)

        transcriptButton!!.setOnClickListener(this)
        expressionsButton!!.setOnClickListener(this)

        loadTranscript()
        // Records this lesson as the last one visited under the IELTS_ESSAY key.
        AppSettings.getDataDb()!!.saveConvoLastVisit("IELTS_ESSAY", args.getInt("LessonID"))

        // Builds the banner only when getHideAds returns 0; otherwise adView stays null.
        if (getHideAds(this) == 0) {
            setupAdBanner()
        }
    }

    override fun onDestroy() {
        // Safe-call because adView is null whenever ads were hidden or construction failed.
        adView?.destroy()
        super.onDestroy()
    }
}
