/*
 * Runs a four-choice quiz on irregular verbs: each question shows one verb's question text, and
 * the user must find its word among three other entries from the same list. onCreate loads and
 * shuffles the verb list, builds the index array `order`, and shows the first question.
 * showNextQuestion fills the buttons and tags the correct one "1". Clicks route through onClick to
 * answer_click, which scores, colours the buttons and locks them, and after the last question
 * resets state for a new shuffled round. The best score is kept in the "verbquiz" preferences, and
 * a banner ad is created only when getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.animation.Animator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.IrregularVerb
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds
import java.util.Collections

class VerbQuizVC : AppCompatActivity(), View.OnClickListener {

    private var adView: AdView? = null

    private var questions: ArrayList<IrregularVerb>? = null
    /**
     * Starts at -1 so the first increment in showNextQuestion lands on 0; answer_click sets it
     * back to -1 for the same reason when a round ends.
     */
    private var questionIndex = -1

    /**
     * Holds the list indices 0..size-1; pickWrongWords reorders it per question, so the
     * distractors change while `questions` keeps its round order.
     */
    private var order: IntArray? = null

    private var correctWord: IrregularVerb? = null
    private var wrongWord1: IrregularVerb? = null
    private var wrongWord2: IrregularVerb? = null
    private var wrongWord3: IrregularVerb? = null

    private var questionText: TextView? = null
    private var meaningsText: TextView? = null

    private var answerButton1: Button? = null
    private var answerButton2: Button? = null
    private var answerButton3: Button? = null
    private var answerButton4: Button? = null
    private var nextButton: Button? = null
    private lateinit var rewardText: TextView

    /**
     * Session score, starting at 0 on each launch; bestScore is read from preferences in onCreate
     * and raised by saveBestScore.
     */
    private var score = 0
    private var bestScore = 0

    private fun showNextQuestion() {
        // Any exception raised while building the question is swallowed by the empty catch,
        // leaving the buttons as they were.
        try {
            questionIndex++
            resetButtonBackgrounds()
            enableAnswerButtons()
            // The Next button stays hidden until answer_click reveals it, so a question must be
            // answered before moving on.
            nextButton!!.visibility = View.INVISIBLE
            // answer_click resets the index after the last question, so in normal play this check
            // always holds.
            if (questionIndex < questions!!.size) {
                correctWord = questions!![questionIndex]
                pickWrongWords()
                questionText!!.text = Html.fromHtml(correctWord!!.getQuestionHtml())
                // The button tagged "1" holds the correct answer
                when (AppSettings.randomInRange(1, 4)) {
                    1 -> {
                        answerButton1!!.text = correctWord!!.word
                        answerButton2!!.text = wrongWord1!!.word
                        answerButton3!!.text = wrongWord2!!.word
                        answerButton4!!.text = wrongWord3!!.word
                        answerButton1!!.tag = "1"
                        answerButton2!!.tag = "0"
                        answerButton3!!.tag = "0"
                        answerButton4!!.tag = "0"
                    }
                    2 -> {
                        answerButton2!!.text = correctWord!!.word
                        answerButton1!!.text = wrongWord1!!.word
                        answerButton3!!.text = wrongWord2!!.word
                        answerButton4!!.text = wrongWord3!!.word
                        answerButton1!!.tag = "0"
                        answerButton2!!.tag = "1"
                        answerButton3!!.tag = "0"
                        answerButton4!!.tag = "0"
                    }
                    3 -> {
                        answerButton3!!.text = correctWord!!.word
                        answerButton2!!.text = wrongWord1!!.word
                        answerButton1!!.text = wrongWord2!!.word
                        answerButton4!!.text = wrongWord3!!.word
                        answerButton1!!.tag = "0"
                        answerButton2!!.tag = "0"
                        answerButton3!!.tag = "1"
                        answerButton4!!.tag = "0"
                    }
                    4 -> {
                        answerButton4!!.text = correctWord!!.word
                        answerButton2!!.text = wrongWord1!!.word
                        answerButton3!!.text = wrongWord2!!.word
                        answerButton1!!.text = wrongWord3!!.word
                        answerButton1!!.tag = "0"
                        answerButton2!!.tag = "0"
                        answerButton3!!.tag = "0"
                        answerButton4!!.tag = "1"
                    }
                    else -> {}
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Called after every answer so one question cannot be scored twice; showNextQuestion enables
     * the buttons again.
     */
    private fun disableAnswerButtons() {
        answerButton1!!.isEnabled = false
        answerButton2!!.isEnabled = false
        answerButton3!!.isEnabled = false
        answerButton4!!.isEnabled = false
    }

    private fun enableAnswerButtons() {
        answerButton1!!.isEnabled = true
        answerButton2!!.isEnabled = true
        answerButton3!!.isEnabled = true
        answerButton4!!.isEnabled = true
    }

    private fun shuffleQuestions() {
        Collections.shuffle(questions)
    }

    // Takes the first three shuffled entries other than the current question as wrong answers
    private fun pickWrongWords() {
        AppSettings.shuffleKeepingIndex(order!!, questionIndex)
        // Example: with order [2,0,3,1] and questionIndex 0, index 0 gives wrongWord1 =
        // questions[2], index 1 is skipped because it is the current question, index 2 gives
        // wrongWord2 = questions[3], and index 3 gives wrongWord3 = questions[1]. The loop can
        // only return once it finds three other indices, so the list needs at least four entries.
        var index = 0
        var choice = 0
        do {
            if (order!![index] != questionIndex) {
                when (choice) {
                    0 -> wrongWord1 = questions!![order!![index]]
                    1 -> wrongWord2 = questions!![order!![index]]
                    2 -> {
                        wrongWord3 = questions!![order!![index]]
                        return
                    }
                }
                choice++
            }
            index++
        } while (true)
    }

    /**
     * Uses the same preferences file and key that saveBestScore writes.
     */
    private fun loadBestScore() {
        // 0 is returned when nothing has been saved yet.
        bestScore = getSharedPreferences("verbquiz", MODE_PRIVATE).getInt("verbquiz_bestscore", 0)
    }

    /**
     * Builds the identity order, e.g. size 5 gives [0,1,2,3,4]. It must run after `questions` is
     * set and again after each reshuffle.
     */
    private fun initOrder() {
        order = IntArray(questions!!.size)
        for (i in order!!.indices) order!![i] = i
    }

    /**
     * The banner is made visible before loading, then shown or hidden by the listener.
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to hide the
     * view.
     */
    private fun setupAd() {
        try {
            val layout = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Plays a 700 ms bounce on the reward label; the next Next-button press slides it out through
     * hideRewardAnimation.
     */
    private fun showRewardAnimation() {
        rewardText!!.text = "+5 Points"
        rewardText!!.visibility = View.VISIBLE
        val composer = YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
        composer.playOn(rewardText)
    }

    /**
     * This also runs after a wrong answer, when the label is already empty.
     */
    private fun hideRewardAnimation() {
        val composer = YoYo.with(Techniques.SlideOutDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(400)
            .repeat(0)
        composer.withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                // A no-argument Handler posts to the current thread's looper. The text is cleared
                // after the slide-out ends, so the label is empty before the next reward sets it.
                val handler = Handler()
                handler.post(object : Runnable {
                    override fun run() {
                        rewardText!!.text = ""
                    }
                })
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        composer.playOn(rewardText)
    }

    private fun resetButtonBackgrounds() {
        answerButton1!!.setBackgroundResource(R.drawable.bluebutton)
        answerButton2!!.setBackgroundResource(R.drawable.bluebutton)
        answerButton3!!.setBackgroundResource(R.drawable.bluebutton)
        answerButton4!!.setBackgroundResource(R.drawable.bluebutton)
    }

    /**
     * Only the first button tagged "1" is highlighted; showNextQuestion tags exactly one per
     * question.
     */
    private fun highlightCorrectButton() {
        when {
            answerButton1!!.tag.toString() == "1" -> answerButton1!!.setBackgroundResource(R.drawable.correctbutton)
            answerButton2!!.tag.toString() == "1" -> answerButton2!!.setBackgroundResource(R.drawable.correctbutton)
            answerButton3!!.tag.toString() == "1" -> answerButton3!!.setBackgroundResource(R.drawable.correctbutton)
            answerButton4!!.tag.toString() == "1" -> answerButton4!!.setBackgroundResource(R.drawable.correctbutton)
        }
    }

    /**
     * Writes only when the session score beats the stored best. commit() writes synchronously, so
     * the new best is saved before returning.
     */
    private fun saveBestScore() {
        if (score > bestScore) {
            bestScore = score
            val editor = getSharedPreferences("verbquiz", MODE_PRIVATE).edit()
            editor.putInt("verbquiz_bestscore", score)
            editor.commit()
        }
    }

    /**
     * Either branch ends the same way: the answers are locked and the Next button is shown.
     */
    fun answer_click(view: View) {
        if (view.tag.toString() == "1") {
            score++
            val txtTitle = findViewById<TextView>(R.id.txtNavTitle)
            // The title is drawn with the old best first. Example: score 7 with best 6 shows
            // "Best: 6", then saveBestScore raises best to 7 and the title is redrawn below.
            txtTitle.text = "Score: $score   |   Best: $bestScore"
            view.setBackgroundResource(R.drawable.correctbutton)
            showRewardAnimation()
            // Passes AppSettings.getHardLevel() to addScore after every correct answer, separately
            // from the quiz's own best score.
            addScore(this, AppSettings.getHardLevel())
            if (score > bestScore) {
                saveBestScore()
                txtTitle.text = "Score: $score   |   Best: $bestScore"
            }
        } else {
            view.setBackgroundResource(R.drawable.wrongbutton)
            highlightCorrectButton()
        }
        disableAnswerButtons()
        // True once the last index (size - 1) is answered. The round restarts: index -1,
        // reshuffled questions and a rebuilt order, so the next press shows question 0 of a new
        // order.
        if (questionIndex >= questions!!.size - 1) {
            questionIndex = -1
            order = null
            shuffleQuestions()
            initOrder()
        }
        nextButton!!.visibility = View.VISIBLE
    }

    /**
     * Hides the reward label first, then advances to the next question.
     */
    fun nextquestion_click(view: View) {
        hideRewardAnimation()
        showNextQuestion()
    }

    /**
     * One listener serves the back area, all four answer buttons and the Next button, each
     * dispatched by view id.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack -> finish()
            R.id.cmdAnswer1, R.id.cmdAnswer2, R.id.cmdAnswer3, R.id.cmdAnswer4 -> answer_click(view)
            R.id.cmdNextQuestion -> nextquestion_click(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_verbquiz)
        window.statusBarColor = Color.parseColor("#65B7F5")

        loadBestScore()
        val txtTitle = findViewById<TextView>(R.id.txtNavTitle)
        txtTitle.text = "Score: 0   |   Best: $bestScore"

        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        // The views must be looked up before showNextQuestion runs, because it dereferences them
        // with !!.
        meaningsText = findViewById<TextView>(R.id.txtMeanings)
        questionText = findViewById<TextView>(R.id.txtQuizMeaning)
        answerButton1 = findViewById<Button>(R.id.cmdAnswer1)
        answerButton2 = findViewById<Button>(R.id.cmdAnswer2)
        answerButton3 = findViewById<Button>(R.id.cmdAnswer3)
        answerButton4 = findViewById<Button>(R.id.cmdAnswer4)
        nextButton = findViewById<Button>(R.id.cmdNextQuestion)
        answerButton1!!.setOnClickListener(this)
        answerButton2!!.setOnClickListener(this)
        answerButton3!!.setOnClickListener(this)
        answerButton4!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        rewardText = findViewById(R.id.text_reward)
        rewardText!!.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        rewardText!!.text = ""

        // initFixedDb must run before getWordsDb; the !! throws if no word database is returned.
        AppSettings.initFixedDb(this)
        questions = AppSettings.getWordsDb()!!.irregularVerbs
        // Collections.shuffle reorders the list in place; shuffleQuestions on the next line
        // shuffles it again before order is built.
        Collections.shuffle(questions)
        shuffleQuestions()
        initOrder()

        // The first question is shown only after questions and order exist, because pickWrongWords
        // needs both.
        showNextQuestion()

        // When ads are hidden, adView stays null and the ?. calls in the lifecycle methods below
        // do nothing.
        if (getHideAds(this) == 0) setupAd()
    }

    /**
     * Forwards pause, resume and destroy to the banner so it follows the activity's lifecycle.
     */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }
}
