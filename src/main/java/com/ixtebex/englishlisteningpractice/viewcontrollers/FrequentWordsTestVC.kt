/*
 * Runs a letter-unscramble quiz over the app's frequent words. onCreate binds the views, loads and
 * shuffles the word list, then nextWord shows one word at a time as shuffled letter buttons in a
 * flow layout. Tapping letters builds the answer in quizText, and once every letter is placed the
 * result is checked against the word database. wordIndex, typedCount, letters, hintsLeft and
 * hintsUsed are shared by all handlers. A banner ad is added unless ads are hidden.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.WordInfo as FrequentWord
import app.chat.HideAdsKt.getHideAds
import org.apmem.tools.layouts.FlowLayout
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class FrequentWordsTestVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var buttonContainer: FlowLayout
    private lateinit var quizText: TextView
    private lateinit var infoText: TextView
    private lateinit var wordClassText: TextView
    private lateinit var nextButton: Button
    private lateinit var hintButton: Button
    private lateinit var resetButton: Button
    /**
     * Set only by nextWord, so reading it before the first nextWord call throws.
     */
    private lateinit var currentWord: String
    /**
     * Letter taps since the word appeared or was reset; onLetterClick compares it with the size of
     * letters.
     */
    private var typedCount = 0
    /**
     * Shuffled one-character strings of currentWord; null until createLetterButtons first runs,
     * and its size bounds both completion and hints.
     */
    private var letters: MutableList<String>? = null
    private var wordIndex = 0
    /**
     * hintsLeft is spent across all words and grows by one per correct answer; hintsUsed is the
     * prefix length revealed for the current word only.
     */
    private var hintsLeft = 0
    private var hintsUsed = 0
    private var adView: AdView? = null
    private lateinit var words: ArrayList<FrequentWord>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_frequentwordstest)

        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary Building"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        buttonContainer = findViewById(R.id.buttonContainer)
        quizText = findViewById(R.id.txtQuiz)
        infoText = findViewById(R.id.txtInfo)
        wordClassText = findViewById(R.id.txtWordClass)
        nextButton = findViewById(R.id.cmdNext)
        hintButton = findViewById(R.id.cmdHint)
        resetButton = findViewById(R.id.cmdReset)

        nextButton.setOnClickListener(this)
        hintButton.setOnClickListener(this)
        resetButton.setOnClickListener(this)
        findViewById<View>(R.id.cmdFinish).setOnClickListener(this)

        nextButton.isEnabled = false
        // Starts at -1 because nextWord increments before reading, so the first word is index 0.
        wordIndex = -1
        hintsLeft = 30
        hintsUsed = 0
        updateHintButton()

        // Prepare available words
        AppSettings.initFixedDb(this)
        // initFixedDb must run first so that getWordsDb returns a database here.
        words = AppSettings.getWordsDb()!!.getFrequentWords()
        words.shuffle()
        nextWord()

        if (getHideAds(this) == 0) {
            loadAd()
        }
    }


    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack -> finish()
            R.id.cmdFinish -> finish()
            R.id.cmdNext -> next_click(v)
            R.id.cmdReset -> reset_click(v)
            R.id.cmdHint -> hint_click(v)
        }
    }

    private fun clearButtons() {
        buttonContainer.removeAllViews()
    }

    private fun onLetterClick(btn: Button) {
        // Each tag is an uppercase letter, so tapping C then A gives "CA".
        quizText.text = "${quizText.text.toString().trim()}${btn.tag.toString().trim()}".trim()
        btn.isEnabled = false
        typedCount++
        if(typedCount >= letters!!.size) {
            // All letters placed: check the word
            if(AppSettings.getWordsDb()!!.isWordInWords(quizText.text.toString().trim().lowercase())) {
                infoText.setTextColor(Color.rgb(50, 146, 66))
                infoText.text = "CORRECT!"
                nextButton.isEnabled = true
                hintButton.isEnabled = false
                resetButton.isEnabled = false
                hintsLeft++ // reward a hint
                updateHintButton()
                updateTitle()
            } else {
                infoText.setTextColor(Color.rgb(239, 23, 79))
                infoText.text = "WRONG!"
                // The tapped buttons stay disabled after a wrong answer, so Reset is the way to
                // try again.
                return
            }
        }
    }

    private fun splitIntoLetters(str: String): ArrayList<String> {
        val letterArray = ArrayList<String>()
        // Duplicates are kept: "all" gives ["a", "l", "l"], one button per letter.
        for (char in str.toCharArray()) {
            letterArray.add(char.toString())
        }
        return letterArray
    }

    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The view is shown when an ad loads and hidden when loading fails.
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            val adSize = AppSettings.getAdSize(this)
            // The size is set before loadAd is called.
            adView!!.adSize = adSize
            adView!!.loadAd(adRequest)
        }catch (e: NoClassDefFoundError)
        {
            // If the ad setup throws, the view is hidden when it exists, so the quiz still works
            // without an ad.
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }catch (e: Exception)
        {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    private fun createLetterButtons() {
        try {
            //Let's build our quiz
            letters = splitIntoLetters(currentWord)
            letters?.shuffle()
            for (i in letters!!.indices) {
                val button = Button(this)
                button.id = i
                // onLetterClick reads the letter back from the tag, not from the text.
                button.tag = letters!![i].uppercase()
                button.text = letters!![i].uppercase()
                button.setTypeface(null, Typeface.BOLD)
                val params = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 0, 2, 2)
                // Buttons are only added here; removing old ones is left to clearButtons.
                buttonContainer.addView(button, params)

                button.setOnClickListener {
                    onLetterClick(button)
                }
            }
        }
        catch (e: Exception) { }
    }

    private fun nextWord() {
        //Let's take another one
        wordIndex++
        if(wordIndex < words.size) {
            currentWord = words[wordIndex].word
            infoText.text = ""
            quizText.text = ""
            wordClassText.text = words[wordIndex].getWordClassName()
            typedCount = 0
            hintsUsed = 0
            nextButton.isEnabled = false
            hintButton.isEnabled = true
            resetButton.isEnabled = true

            // The old list is emptied before createLetterButtons builds a new one.
            letters?.clear()
            createLetterButtons()
        } else {
            AppSettings.showErrorAlert(this, "Awesome! You've completed all quizzes of frequent words.")
        }
    }

    private fun updateTitle() {
        // Shown after a correct answer as a 1-based count of the word reached.
        findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary Building - ${wordIndex + 1}"
    }

    private fun updateHintButton() {
        hintButton.text = "Hints ($hintsLeft)"
    }

    fun hint_click(v: View) {
        // Once every letter has been revealed, further taps show the whole word without spending a
        // hint.
        if(hintsUsed >= letters!!.size) {
            AppSettings.showErrorAlert(this, "The word is \"${currentWord.uppercase()}\"")
        } else {
            if(hintsLeft <= 0) {
                return
            }
            hintsLeft--
            hintsUsed++
            updateHintButton()

            // For "cat" with hintsUsed 2 the hint is "ca", shown as "CA".
            val hint = currentWord.substring(0,hintsUsed)
            // When the prefix covers the whole word, the message names the word instead of its
            // beginning.
            val msg = if(hintsUsed < currentWord.length) "The word begins with \"${hint.uppercase()}\""
                else "The word is \"${hint.uppercase()}\""

            AppSettings.showErrorAlert(this, msg)
        }
    }

    fun next_click(v: View) {
        // Old buttons must go first, because nextWord adds a new set without removing any.
        clearButtons()
        nextWord()
    }

    fun reset_click(v: View) {
        quizText.text = ""
        infoText.text = ""
        typedCount = 0
        // Every letter button is enabled again; both hint counters and the current word stay as
        // they were.
        for (i in 0 until buttonContainer.childCount) {
            val button = buttonContainer.getChildAt(i)
            if (button is Button) {
                button.isEnabled = true
            }
        }
    }
}
