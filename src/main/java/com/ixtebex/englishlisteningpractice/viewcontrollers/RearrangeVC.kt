/*
 * Runs a sentence-rebuilding quiz: it loads a list of sentences, shuffles them, and for each one
 * fills a FlowLayout with buttons for its words in random order. Tapping a button appends its word
 * to the quiz text and disables it, and once every word is tapped the result is compared with the
 * sentence. The fields shuffledWords, sentenceWords, clickCount and hintsUsed hold per-sentence
 * state that loadNextSentence resets, while hintsLeft persists across sentences. Hints reveal the
 * sentence word by word, and each correct answer returns one hint to the pool.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.Sentence
import app.chat.HideAdsKt.getHideAds
import org.apmem.tools.layouts.FlowLayout
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class RearrangeVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Null until the first createWordButtons call; its size is the number of taps that completes a
     * sentence.
     */
    private var shuffledWords: MutableList<String>? = null
    /**
     * Words in the sentence's own order, which buildHintPrefix reads to build hint prefixes.
     */
    private lateinit var sentenceWords: List<String>
    private lateinit var sentence: String
    private lateinit var finishButton: Button
    private lateinit var nextButton: Button
    private lateinit var buttonContainer: FlowLayout
    private lateinit var quizView: TextView
    private lateinit var infoView: TextView
    private lateinit var resetButton:Button
    /**
     * Counts word buttons tapped for the current sentence and is compared with shuffledWords size.
     */
    private var clickCount = 0
    private var sentenceIndex = 0
    private lateinit var sentences: ArrayList<Sentence>
    private lateinit var hintButton: Button
    /**
     * Shared by all sentences in the session and never reset by loadNextSentence.
     */
    private var hintsLeft: Int = 0
    private var hintsUsed: Int = 0

    /**
     * Called before loading the next sentence so that old word buttons do not stay next to the new
     * ones.
     */
    private fun clearButtons() {
        buttonContainer.removeAllViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_rearrange)

        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Sentence Building"

        // The back area goes through onClick, where it finishes the activity like the Finish
        // button.
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // get references to UI elements
        buttonContainer = findViewById(R.id.buttonContainer)
        quizView = findViewById(R.id.txtQuiz)
        infoView = findViewById(R.id.txtInfo)
        nextButton = findViewById(R.id.cmdNext); nextButton.setOnClickListener(this)

        finishButton = findViewById(R.id.cmdFinish); finishButton.setOnClickListener(this)

        hintButton = findViewById(R.id.cmdHint)
        hintButton.setOnClickListener(this)

        resetButton = findViewById(R.id.cmdReset);resetButton.setOnClickListener(this)


        nextButton.isEnabled = false // disable until sentence complete
        sentenceIndex = -1 // will be incremented to 0 in first loadNextSentence() call
        // The session starts with a pool of 30 hints.
        hintsLeft = 30
        hintsUsed = 0
        updateHintButton()

        // The fixed database is initialised before getWordsDb is read, and the !! throws if that
        // call returns null.
        AppSettings.initFixedDb(this)
        val words_db = AppSettings.getWordsDb()!!

        // get sentences from database, or from the lesson's transcript when a lesson row starts it
        sentences = if (intent.extras!!.getInt("quiz_type") == 1) SentenceQuizVC.lessonSentences(this)
            else words_db.getSentencesByLength(intent.extras!!.getInt("Level"))

        // Level 1 also appends each line of an asset file as a sentence; "a b\nc d\n" gives "a b"
        // and "c d" because only trailing empty lines are dropped.
        if (intent.extras!!.getInt("Level") == 1) {
            val strData = AppSettings.readAssetText(this, "db/sentences1.txt")
            val sentences1 = strData.split("\n").dropLastWhile { it.isEmpty() }
            val arrSentences = ArrayList<Sentence>()
            for (sentence1 in sentences1) {
                arrSentences.add(Sentence(1, sentence1, "", ""))
            }
            sentences.addAll(arrSentences)
        }

        // shuffle sentences
        sentences.shuffle()

        // load first sentence
        loadNextSentence()
        // An ad is requested only when getHideAds returns 0.
        if (getHideAds(this)==0)
            loadAd()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // adView is non-null only if loadAd created it.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
    private var adView: AdView? =null
    /**
     * Builds the banner in code, adds it to the container and hides it if loading fails or the ads
     * classes cannot be used.
     */
    private fun loadAd() {
        try{
            val layout = findViewById<LinearLayout>(R.id.adViewContainer)

            // Create an ad.
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The listener shows the banner when an ad arrives and hides it on failure.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility=View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility=View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE

            // Add the AdView to the view hierarchy.
            layout.addView(adView)

            // Request an ad.
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd because the Ads SDK requires an ad size before
            // loading.
            adView!!.adSize = AppSettings.getAdSize(this)
            adView!!.loadAd(adRequest)
        }catch(e : NoClassDefFoundError){
            adView?.visibility=View.GONE
        }catch(e : Exception){
            adView?.visibility=View.GONE
        }

    }





    /**
     * Splits the sentence twice, once for the shuffled buttons and once for the original order
     * used by hints.
     */
    private fun createWordButtons() {
        try{
        // split sentence into words and randomise order
        shuffledWords = splitWords(sentence)
        sentenceWords = splitWords(sentence)
        shuffledWords!!.shuffle()

        // create word buttons
        for (i in shuffledWords!!.indices) {

            // create button
            val b = Button(this)
            // Ids are the indexes 0 to n-1, but each word button has its own listener and so never
            // reaches onClick.
            b.id = i

            // set tag and text to word name
            b.tag = shuffledWords!![i]
            b.text = shuffledWords!![i]

            // set layout params then append button to container
            val params = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 2, 2)
            buttonContainer.addView(b, params)

            // setup onClick function for button
            b.setOnClickListener { view -> onWordButtonClick(view) }

        }}catch (e : Exception){

        }
    }

    /**
     * Splitting is on single spaces, so "a  b" yields "a", "", "b" (an empty word button) while "a
     * b " yields just "a", "b".
     */
    private fun splitWords(strSplit: String): MutableList<String> {
        // split on spaces and drop trailing empty words
        return strSplit.split(" ").dropLastWhile { it.isEmpty() }.toMutableList()

    }

    /**
     * The first tap gives "" + " " + "I", trimmed to "I", and each later tap adds a space and the
     * next word. Control characters are trimmed too.
     */
    private fun onWordButtonClick(view: View) {

        // concatenate button tag
        val concatenated = quizView.text.toString().trim { it <= ' ' } + " " + view
            .tag.toString().trim { it <= ' ' }

        // set composite sentence
        quizView.text = concatenated.trim { it <= ' ' }

        // disable selected button
        view.isEnabled = false

        // increment click count
        clickCount++

        // check if sentence complete
        if (clickCount < shuffledWords!!.size) return

        // sentence complete so check if correct
        if (quizView.text.toString().lowercase().trim { it <= ' ' }
        .equals(sentence.lowercase().trim { it <= ' ' }, ignoreCase = true)) {
            // On a correct answer Next is enabled, Hint and Reset are disabled and one hint is
            // refunded.
            infoView.setTextColor(Color.rgb(50, 146, 66))
            infoView.text = "CORRECT!"
            nextButton .isEnabled =true
            hintButton.isEnabled = false
            resetButton.isEnabled = false
            hintsLeft++
            updateHintButton()
            updateTitle()
        }else{
            // After a wrong answer every button is disabled, so only Reset lets the user try
            // again.
            infoView.setTextColor(Color.rgb(239, 23, 79))
            infoView.text = "WRONG!"
        }
    }

    /**
     * Past the last sentence it only shows an alert, and the previous sentence's state stays on
     * screen.
     */
    private fun loadNextSentence() {
        // increment sentence counter
        sentenceIndex++

        // check if we have come to the end of the sentences list.
        if (sentenceIndex < sentences.size) {


            // load sentence
            sentence = sentences[sentenceIndex].text

            // set default info text
            infoView.text = ""

            // clear composite sentence
            quizView.text = ""

            // reset click count
            clickCount = 0

            // hintsUsed restarts for each sentence, but hintsLeft carries over.
            hintsUsed = 0

            // disable nextButton until sentence complete
            nextButton.isEnabled = false

            hintButton.setEnabled(true)

            resetButton.isEnabled = true


            // delete previous words
            if (shuffledWords != null) shuffledWords!!.clear()

            createWordButtons()
        }else{
            AppSettings.showErrorAlert(this@RearrangeVC, "Awesome! You've completed all frequent sentences.")
        }
    }
    /**
     * Shows the 1-based position; for example, sentenceIndex 0 shows "Sentence Building - 1". It
     * is updated only on a correct answer.
     */
    private fun updateTitle() {
        findViewById<TextView>(R.id.txtNavTitle).text = "Sentence Building - " + (sentenceIndex+1).toString()
    }


    private fun updateHintButton() {
        hintButton.text = "Hints" + " (" + hintsLeft + ")"
    }

    /**
     * Each hint reveals one more word. For a four-word sentence, hints one to three show prefixes
     * of one to three words and the fourth shows the whole sentence. Later taps show the sentence
     * without spending a hint, and with no hints left a tap does nothing.
     */
    fun hint_click(v: View) {
        // if we've revealed the whole sentence with hints, show the full sentence
        if (hintsUsed >= shuffledWords!!.size) {
            AppSettings.showErrorAlert(this@RearrangeVC, "The sentence is \"$sentence\"")
            return
        }

        // prevent further use if no hints left
        if (hintsLeft <= 0) {
            return
        }

        hintsLeft--
        hintsUsed++
        updateHintButton()

        val hintSentence = buildHintPrefix()

        // not all words revealed yet, show a prefix hint
        if (hintsUsed < shuffledWords!!.size) {

            AppSettings.showErrorAlert(this@RearrangeVC, "The sentence begins with \"$hintSentence\"")
        }
        else {
            // if we reach hintsUsed == shuffledWords.size show the full sentence
            AppSettings.showErrorAlert(this@RearrangeVC, "The sentence is \"$hintSentence\"")

        }
    }


    /**
     * Joins the first hintsUsed words of sentenceWords; the guard in hint_click keeps hintsUsed at
     * or below the word count.
     */
    private fun buildHintPrefix(): String {
        var hint = ""
        if (hintsUsed <= 0) {
            return ""
        }

        for (i in 0..< hintsUsed) {
            val word = sentenceWords[i]
            hint += "$word "
        }

        return hint.trim { it <= ' ' }
    }

    /**
     * Dispatches the toolbar and action buttons by view id.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.relBack,R.id.cmdFinish-> finish()
            R.id.cmdHint-> {hint_click(v)}
            R.id.cmdNext-> {next_click(v)}
            R.id.cmdReset -> {reset_click(v)}
        }
    }

    fun next_click(v: View) {
        (this).clearButtons()
        loadNextSentence ()
    }

    /**
     * Clears the attempt and re-enables every word button, but hints already used stay counted for
     * this sentence.
     */
    fun reset_click(v: View) {
        quizView.text = ""
        infoView.text = ""
        clickCount = 0
        for (i in 0..<buttonContainer.childCount) {
            val b = buttonContainer.getChildAt(i)

            if (b is Button) {
                b.isEnabled = true
            }
        }
    }
}
