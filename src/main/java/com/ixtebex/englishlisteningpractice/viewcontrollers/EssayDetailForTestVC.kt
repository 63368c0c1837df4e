/*
 * Runs a fill-in-the-blank listening test. The text is loaded from an asset named by the launching
 * intent, and every braced word becomes a tappable span, shown masked with underscores. Tapping an
 * unanswered blank opens a dialog listing the shuffled answer words; a correct pick reveals the
 * word in place and bumps the score. Once every blank is right, the lesson id is appended to a
 * stored list of passed tests. All of this shares the activity's spannable text, counters and
 * choice list, which the nested span class edits directly through its activity reference.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ArrayAdapter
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
import app.chat.BlankClickSpan
import app.chat.BlankData
import app.chat.HideAdsKt.getHideAds
import java.util.Collections
import java.util.Locale

class EssayDetailForTestVC : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null
    private lateinit var contentView: TextView
    private lateinit var spannedText: SpannableStringBuilder
    /**
     * Number of braced words found in the text; reaching it with correctCount means the test is
     * passed.
     */
    private var blankCount = 0
    private var correctCount = 0
    private var selectedWord = ""

    private lateinit var passedTestIds: String

    /**
     * Each blank keeps a reference to the activity so that it can edit that activity's shared
     * text, counters and choice list from inside the click handler.
     */
    class WordBlankSpan(blankData: BlankData, private val vc: EssayDetailForTestVC) : BlankClickSpan(blankData) {

        override fun onClick(widget: View) {
            if (!blankData.isAnswered) {
                val builder = AlertDialog.Builder(vc, R.style.MyAlertDialogStyle)
                builder.setTitle("Choose a word")

                val adap = ArrayAdapter(vc, android.R.layout.select_dialog_singlechoice, vc.wordChoices)

                builder.setAdapter(adap, DialogInterface.OnClickListener { _, optionIndex ->
                    vc.selectedWord = adap.getItem(optionIndex)!!

                    // trim with a `<= ' '` predicate strips spaces and control characters at both
                    // ends, and both sides are lowercased before the comparison.
                    val selectedWord = vc.selectedWord.lowercase(Locale.getDefault()).trim { it <= ' ' }
                    val answerWord = blankData.word.lowercase(Locale.getDefault()).trim { it <= ' ' }

                    if (selectedWord.equals(answerWord.replace("{","").replace("}",""), true)) {
                        // The replacement has the same length as the masked text, because each
                        // brace becomes a space. The other blanks' start and end indices therefore
                        // stay valid.
                        vc.spannedText = vc.spannedText.replace(blankData.startIndex, blankData.endIndex,
                            blankData.word.replace("{"," ").replace("}"," "))
                        vc.contentView.setText(vc.spannedText, TextView.BufferType.SPANNABLE)
                        vc.correctCount++
                        blankData.isAnswered = true
                        if (vc.correctCount >= vc.blankCount) {
                            AppSettings.showErrorAlert(vc, "AWESOME! You've passed this test.")
                            // Starting an empty list with a comma wraps every id in commas. For
                            // example, "" becomes "," and then ",7,", and a later pass gives
                            // ",7,12,".
                            if (vc.passedTestIds.isEmpty()) {
                                vc.passedTestIds = "${vc.passedTestIds},"
                            }
                            vc.passedTestIds = "${vc.passedTestIds}${vc.intent.extras!!.getInt("LessonID")},"
                            AppSettings.writeTextFile(vc, "passedtestlist.txt", vc.passedTestIds)
                        } else {
                            // Removes the word just used, so each new dialog offers only the words
                            // not yet placed.
                            vc.wordChoices.removeAt(optionIndex)
                            AppSettings.showErrorAlert(vc, "CORRECT!")
                        }
                    } else {
                        AppSettings.showErrorAlert(vc, "WRONG!")
                    }
                })
                builder.setNegativeButton("Cancel") { dialog, id ->
                    dialog.cancel()
                }
                builder.show()
            } else {
                // A blank that is already answered, or a test already passed, just shows its word.
                AppSettings.showErrorAlert(vc, blankData.word.replace("{","").replace("}",""))
            }
        }

    }

    /**
     * Answer pool shared by all blanks, filled by highlightBlanks and shuffled once.
     */
    private val wordChoices = ArrayList<String>()

    // Every {word} in the text becomes a clickable blank; the stripped words are the answer choices.
    private fun highlightBlanks(input: String): SpannableStringBuilder {
        spannedText = SpannableStringBuilder(input)

        var startIndex = input.indexOf("{")
        while (startIndex != -1) {
            // Indices are taken from the unmodified input. They still match spannedText because
            // every replacement keeps the length the same. For example, "{cat}" at 10..15 becomes
            // "_____" at 10..15.
            val endIndex = input.indexOf("}", startIndex) + 1
            val word = input.substring(startIndex, endIndex)
            // When the PassedTest extra is true, words are shown unmasked and the blank is marked
            // answered, so no quiz dialog opens for it.
            spannedText = spannedText.replace(startIndex, endIndex, if (!this.intent.extras!!.getBoolean("PassedTest")) maskWord(word) else word.replace("{"," ").replace("}"," "))
            val blankItem = BlankData(word, startIndex, endIndex)
            blankItem.isAnswered = this.intent.extras!!.getBoolean("PassedTest")
            wordChoices.add(word.replace("{","").replace("}",""))
            blankCount++
            spannedText.setSpan(WordBlankSpan(blankItem, this), startIndex, endIndex, 0)
            startIndex = input.indexOf("{", endIndex)
        }

        // Shuffling keeps the order of the choices from giving away the order of the blanks in the
        // text.
        Collections.shuffle(wordChoices)

        return spannedText
    }

    private fun maskWord(word: String): String {
        return "_".repeat(word.length)
    }

    private fun loadAd() {
        try {
            val mAdContainer = this.findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)

            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            // The ad view is hidden if loading fails, so the container doesn't hold an empty slot.
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE

            mAdContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()

            adView!!.setAdSize( AppSettings.getAdSize(this))

            adView!!.loadAd(adRequest)


        } catch (e: java.lang.NoClassDefFoundError) {
            // adView may still be null if construction threw, hence the safe call.
            adView?.visibility = View.GONE
        } catch (e: java.lang.Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun loadContent() {
        try {
            val navTitle = this.findViewById<TextView>(R.id.txtNavTitle)
            navTitle.text = this.intent.extras!!.getString("Title")

            val assetName = this.intent.extras!!.getString("FilePath")!!
            var content = AppSettings.readAssetText(this, assetName)
            // Markup is converted before highlightBlanks runs, so the blank indices are computed
            // on the final text.
            content = content.replace("<br>","\n").replace("<b>","[").replace("</b>","]")
            showText(content)
        } catch (e:Exception) {
            AppSettings.showErrorAlert(this, "This test could not be loaded.")
        }
    }

    private fun showText(text: String): String {
        // LinkMovementMethod is what sends taps on the TextView to the clickable blank spans.
        this.contentView.movementMethod = LinkMovementMethod.getInstance()
        this.contentView.setText(highlightBlanks(text), TextView.BufferType.SPANNABLE)
        return ""
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.relBack -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_essaydetailfortest)

        this.window.statusBarColor = Color.parseColor("#65B7F5")

        val navTitle = this.findViewById<TextView>(R.id.txtNavTitle)
        navTitle.text = "Settings"
        val navBack = this.findViewById<RelativeLayout>(R.id.relBack)
        navBack.setOnClickListener(this)

        contentView = this.findViewById(R.id.txtContent)

        // Must be read before any blank can be tapped, because the click handler appends to this
        // lateinit field and writes it back.
        passedTestIds = AppSettings.readFileText(this, "passedtestlist.txt")

        loadContent()

        // Ads load only when getHideAds returns 0.
        if (getHideAds(this) == 0) loadAd()
    }

    override fun onDestroy() {
        // Releases the ad view before the activity itself is torn down.
        adView?.destroy()
        super.onDestroy()
    }
}
