/*
 * Runs a timed spelling quiz in which each word's phonetic text is shown and the user rebuilds the
 * word by tapping shuffled letter buttons. onCreate loads the word list from the vocabulary
 * database, shuffles it, shows the first item and starts a QuizTimer. Letter taps build up
 * wordText, and when it matches the word ignoring case they stop the timer, raise the score and
 * enable Next. Next and timer expiry both clear the buttons and go through loadNextQuiz, which
 * moves quizIndex forward and rebuilds the buttons for the new word. A banner ad is added only
 * when getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.animation.Animator
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.WordInfo as FrequentWord
import app.chat.TypefaceCache
import app.chat.VocabDatabase as Vocab
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.apmem.tools.layouts.FlowLayout
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

/**
 * The activity is its own click listener, so back, Next and Reset share one onClick that
 * dispatches by view id.
 */
class PronunciationQuizVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var buttonContainer: FlowLayout
    private lateinit var wordText: TextView
    private lateinit var nextButton: Button
    private lateinit var resetButton: Button
    private lateinit var pronounceText: TextView
    private lateinit var timeText: TextView
    private lateinit var scoreText: TextView
    private lateinit var rewardText: TextView
    /**
     * onCreate sets this to -1 so that the first loadNextQuiz increment lands on index 0.
     */
    private var quizIndex: Int = 0
    private var word: String? = null
    /**
     * Holds the current word's characters as single-character strings in shuffled order; button i
     * shows letters[i].
     */
    private var letters: MutableList<String>? = null
    private var clickCount = 0
    private lateinit var quizzes: ArrayList<FrequentWord>
    private var timer: QuizTimer? = null
    /**
     * Set to true on a correct spelling and back to false when the next word loads;
     * QuizTimer.onFinish checks it so that a solved word is not advanced a second time.
     */
    private var answered = false
    private var score = 0
    private var adView: AdView? = null
    /**
     * With a 100 ms tick, onTick shows whole seconds left by integer division, so 12,950 ms
     * remaining displays as "12".
     */
    private val totalTime: Long = 45000
    private val tickMs: Long = 100

    /**
     * Builds the AdView in code, adds it to adViewContainer and loads it; the listener hides it on
     * failure and shows it on load. Any exception, including NoClassDefFoundError, hides an
     * already created view, so the quiz still runs without the ad.
     */
    private fun setupAdBanner() {
        try {
            val layout: ViewGroup = this.findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })

            adView!!.setVisibility(View.VISIBLE)

            // Add the AdView to the view hierarchy.
            layout.addView(adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            // Start loading the ad.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e1: NoClassDefFoundError) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        } catch (e2: Exception) {
            if (adView != null) adView!!.setVisibility(View.GONE)
        }
    }

    /**
     * Adds one 50 dp square button per character of word in shuffled order. The tag and text hold
     * the uppercase letter, and the tag is what gets appended on a tap. Exceptions are swallowed,
     * so a null word leaves the container empty.
     */
    private fun showLetterButtons() {
        try {
            letters = word!!.toCharList()
            Collections.shuffle(letters)
            for (i in 0 until letters!!.size) {
                val button = Button(this)
                button.setBackgroundResource(R.drawable.charbutton)
                button.setId(i)
                button.setIncludeFontPadding(false)
                button.setTag(letters!!.get(i).uppercase(Locale.getDefault()))
                button.setText(letters!!.get(i).uppercase(Locale.getDefault()))
                // White, the same colour reset_click restores.
                button.setTextColor(Color.WHITE)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
                button.setTypeface(null, Typeface.BOLD)
                val lp: FlowLayout.LayoutParams =
                    FlowLayout.LayoutParams(
                        AppSettings.dpToPixels(50f, this),
                        AppSettings.dpToPixels(50f, this)
                    )
                // These margins are raw pixels, while the button size above is converted from dp.
                lp.setMargins(10, 10, 0, 0)

                // add button to the layout
                buttonContainer.addView(button, lp)


                // setOnClickListener
                button.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View) {
                        // Appends the tapped letter to the typed text; each button is then greyed
                        // and disabled, so each letter can be used only once until Reset.
                        wordText.setText(
                            (wordText.getText().toString().trim { it <= ' ' } +
                                    v.getTag().toString().trim { it <= ' ' }).trim { it <= ' ' })
                        (v as Button).setTextColor(Color.GRAY)
                        v.setEnabled(false)
                        clickCount++
                        if (wordText.getText().toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
                                .equals(word!!.lowercase(Locale.getDefault()).trim { it <= ' ' }, ignoreCase = true)) {
                            // Cancelling here keeps onFinish from firing for a word that is
                            // already solved.
                            timer!!.cancel()
                            nextButton.setEnabled(true)
                            nextButton.setBackgroundColor(Color.rgb(43, 172, 30))
                            resetButton.setEnabled(false)
                            answered = true
                            score += 1
                            updateScoreText()
                            showReward()
                            // Stores score through addScore at the current hard level; this is
                            // separate from the on-screen score counter.
                            addScore(this@PronunciationQuizVC, AppSettings.getHardLevel())
                        }
                    }
                })
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Bounces the reward label in; it stays visible until hideReward slides it out.
     */
    private fun showReward() {
        rewardText.setText("+5 Points")
        rewardText.setVisibility(View.VISIBLE)
        val effect: YoYo.AnimationComposer = YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
        effect.playOn(rewardText)
    }

    /**
     * Slides the reward label out and empties its text once the animation ends.
     */
    private fun hideReward() {
        val effect: YoYo.AnimationComposer = YoYo.with(Techniques.SlideOutDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Posting runs the text clear on the current looper after the animation
                    // callback has returned.
                    Handler().post(object : Runnable {
                        override fun run() {
                            rewardText.setText("")
                        }
                    })
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        effect.playOn(rewardText)
    }

    /**
     * Increments quizIndex first. If the new index is in range, it resets the per-word state and
     * builds new buttons; past the end it shows the completion alert and cancels the timer.
     * Callers clear the old buttons beforehand, because showLetterButtons only adds buttons.
     */
    private fun loadNextQuiz() {
        answered = false
        quizIndex++
        if (quizIndex < quizzes!!.size) {
            word = quizzes!!.get(quizIndex).getWord()
            pronounceText.setText(quizzes!!.get(quizIndex).getWordPhonic())
            wordText.setText("")
            clickCount = 0
            // Next stays disabled and grey until the word is spelled correctly.
            nextButton.setEnabled(false)
            nextButton.setBackgroundColor(Color.rgb(138, 144, 137))
            resetButton.setEnabled(true)
            letters?.clear()
            showLetterButtons()
        } else {
            AppSettings.showErrorAlert(
                this@PronunciationQuizVC,
                "Awesome! You've completed all quizzes."
            )
            timer!!.cancel()
        }
    }

    /**
     * Called from QuizTimer.onFinish. It loads only if another word exists: with 10 words, index 8
     * loads index 9, while index 9 shows the alert instead.
     */
    private fun advanceQuiz() {
        // Called when the timer finishes without a correct answer.
        // Go to the next item
        nextButton.setEnabled(true)
        if (quizIndex < quizzes!!.size - 1) {
            clearLetterButtons()
            loadNextQuiz()
            // start() on a CountDownTimer begins again from the full 45 seconds.
            timer!!.start()
        } else {
            AppSettings.showErrorAlert(
                this@PronunciationQuizVC,
                "You've completed all quizzes."
            )
            nextButton.setEnabled(false)
            timer!!.cancel()
        }
    }

    /**
     * Renders the label in white and the score number in bold yellow through HTML markup.
     */
    private fun updateScoreText() {
        scoreText.setText(
            Html.fromHtml(
                "<font color='#ffffff'>Score </font><b><font color='Yellow'>$score</font></b>",
            )
        )
    }

    private fun clearLetterButtons() {
        buttonContainer.removeAllViews()
    }

    /**
     * Splits a string into one string per UTF-16 char, so "dog" becomes ["d", "o", "g"].
     */
    private fun String.toCharList(): ArrayList<String> {
        val result: ArrayList<String> = ArrayList()
        for (c in toCharArray()) {
            result.add(c.toString())
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_pronunciationquiz)

        window.setStatusBarColor(Color.parseColor("#65B7F5"))

        findViewById<TextView>(R.id.txtNavTitle).setText("Pronunciation Quiz")
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        buttonContainer = findViewById(R.id.buttonContainer)
        wordText = findViewById(R.id.txtWord)
        nextButton = findViewById(R.id.cmdNext)
        resetButton = findViewById(R.id.cmdReset)
        pronounceText = findViewById(R.id.txtPronounce)
        timeText = findViewById(R.id.txtTime)
        scoreText = findViewById(R.id.txtScore)

        nextButton.setOnClickListener(this)
        resetButton.setOnClickListener(this)

        rewardText = findViewById(R.id.text_reward)
        rewardText.setTypeface(
            TypefaceCache.loadTypeface(
                AppSettings.mediumFont,
                this@PronunciationQuizVC
            )
        )
        rewardText.setText("")

        nextButton.setEnabled(false)
        nextButton.setBackgroundColor(Color.rgb(138, 144, 137))
        // Starting at -1 makes the first loadNextQuiz show quizzes[0].
        quizIndex = -1
        updateScoreText()

        AppSettings.initFixedDb(this)
        // The !! throws if the words database is still null after initFixedDb.
        val db: Vocab = AppSettings.getWordsDb()!!
        quizzes = db.getFrequentWords()
        // Shuffling gives a different word order in each session.
        Collections.shuffle(quizzes)
        loadNextQuiz()
        // The timer is created after the first word is loaded and is then started for that word.
        timer = QuizTimer(totalTime, tickMs)
        timer!!.start()

        if (getHideAds(this) == 0) setupAdBanner()
    }

    /**
     * Cancelling the timer stops further ticks from writing to views of the finished activity.
     */
    override fun onDestroy() {
        timer?.cancel()
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(view: View) {
        val id: Int = view.getId()
        if (id == R.id.relBack) {
            finish()
        } else if (id == R.id.cmdNext) {
            next_click(view)
        } else if (id == R.id.cmdReset) {
            reset_click(view)
        }
    }

    /**
     * Clears the typed text and re-enables every letter button in white. The shuffled order is
     * kept and the countdown keeps running.
     */
    fun reset_click(v: View) {
        wordText.setText("")
        clickCount = 0
        for (i in 0..<buttonContainer.getChildCount()) {
            val b = buttonContainer.getChildAt(i)
            if (b is Button) {
                b.setEnabled(true)
                b.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Clears the old buttons before loadNextQuiz adds the new ones, then slides out any reward
     * label.
     */
    fun next_click(v: View) {
        clearLetterButtons()
        loadNextQuiz()
        hideReward()
        // Each new word gets a fresh full countdown; after the last word loadNextQuiz has already
        // stopped the timer, so it is not started again.
        if (quizIndex < quizzes.size) timer!!.start()
    }

    /**
     * An inner class, so its ticks can update timeText and read answered directly.
     */
    private inner class QuizTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            timeText.setText((millisUntilFinished / 1000).toString())
        }

        /**
         * Shows 0, then advances only when the word was not solved in time.
         */
        override fun onFinish() {
            timeText.setText("0")
            // Time ran out without a correct answer: move on.
            if (!answered) {
                this.cancel()
                advanceQuiz()
            }
        }
    }
}
