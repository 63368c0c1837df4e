/*
 * Runs a timed, multiple-choice sentence-completion quiz built from a text asset, with a score and
 * an optional banner ad. onCreate binds the views, parses and shuffles the questions, shows the
 * first one and starts a 16-second countdown. Picking an answer stops the countdown, colours the
 * buttons and locks them until Next. Next loads the following question and restarts the countdown.
 * The correct option is never kept as a field: it lives in the answer buttons' tags, "1" for right
 * and "0" otherwise, which answer_click and highlightCorrectAnswer read back.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.QuizItem
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class QuizFormVC : AppCompatActivity(), View.OnClickListener {

    private var adView: AdView? = null
    private var score = 0
    /**
     * Each question gets 16 seconds; the timer refreshes the display every 100 ms.
     */
    private val totalTimeMillis: Long = 16000
    private val tickIntervalMillis: Long = 100
    /**
     * Starts at -1 from onCreate, so the first loadNextQuestion call moves it to 0.
     */
    private var currentIndex = 0
    private var quizzes = ArrayList<QuizItem>()
    private var currentQuiz: QuizItem? = null

    private lateinit var quizText: TextView
    private lateinit var answerButton1: Button
    private lateinit var answerButton2: Button
    private lateinit var answerButton3: Button
    private lateinit var answerButton4: Button
    private lateinit var nextButton: Button
    private lateinit var finishButton: Button
    private lateinit var headerText: TextView
    private lateinit var infoText: TextView
    private lateinit var scoreText: TextView
    private lateinit var timeText: TextView
    private lateinit var timer: QuizTimer

    /**
     * Set only by a correct answer and cleared for each question; QuizTimer.onFinish checks it
     * before ending the question.
     */
    private var answered = false
    private var canAdvance = false

    /**
     * The timer is cancelled first so later ticks don't write to the views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        timer.cancel()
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

    /**
     * The index is advanced before the bounds check, so past the last question the buttons are
     * reset but their texts stay as they were.
     */
    private fun loadNextQuestion() {
        try {
            answered = false
            currentIndex++
            resetAnswerBackgrounds()
            enableAnswerButtons()
            if (currentIndex < quizzes.size) {
                currentQuiz = quizzes[currentIndex]
                val quiz = currentQuiz ?: return

                quizText.text = Html.fromHtml(quiz.question)
                answerButton1.text = quiz.answer1.replace("*", "")
                answerButton2.text = quiz.answer2.replace("*", "")
                answerButton3.text = quiz.answer3.replace("*", "")
                answerButton4.text = quiz.answer4.replace("*", "")

                // Every tag is reset to "0" first, so a marker from the previous question can't
                // carry over.
                answerButton1.tag = "0"
                answerButton2.tag = "0"
                answerButton3.tag = "0"
                answerButton4.tag = "0"

                // The correct answer is marked with '*' in the quiz data
                if (quiz.answer1.contains("*")) {
                    // Only the first starred answer is tagged; if none has a '*', no button is
                    // marked correct. For example, "sit^*sits^sitting^sat" tags button 2, which
                    // shows "sits".
                    answerButton1.tag = "1"
                } else if (quiz.answer2.contains("*")) {
                    answerButton2.tag = "1"
                } else if (quiz.answer3.contains("*")) {
                    answerButton3.tag = "1"
                } else if (quiz.answer4.contains("*")) {
                    answerButton4.tag = "1"
                }

                // A fourth answer ending in "_" hides that button, so the question offers three
                // options.
                if (quiz.answer4.endsWith("_", ignoreCase = true)) {
                    answerButton4.visibility = View.GONE
                } else {
                    answerButton4.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun disableAnswerButtons() {
        answerButton1.isEnabled = false
        answerButton2.isEnabled = false
        answerButton3.isEnabled = false
        answerButton4.isEnabled = false
    }

    private fun enableAnswerButtons() {
        answerButton1.isEnabled = true
        answerButton2.isEnabled = true
        answerButton3.isEnabled = true
        answerButton4.isEnabled = true
    }

    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this).apply {
                // The ad size must be set on the view before loadAd is called, which happens
                // below.
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        adView?.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView?.visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
            }
            adViewContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView?.setAdSize(AppSettings.getAdSize(this))
            adView?.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Each non-blank line gives one QuizItem. For "7|The cat ___ here.|sit^*sits^sitting^sat",
     * split gives the id 7, the question and four answers. Blank lines are skipped.
     */
    private fun loadQuizzes() {
        try {
            quizzes = ArrayList()
            try {
                val inputStream = assets.open("quizzes/sentencecompletion.txt")
                // A line with fewer than three fields or fewer than four answers throws an index
                // error. A non-numeric id throws a NumberFormatException. Either one reaches the
                // outer catch, which shows the alert and skips the shuffle, so the items read so
                // far stay in file order.
                BufferedReader(InputStreamReader(inputStream)).forEachLine { line ->
                    if (line.trim { it <= ' ' }.isEmpty()) return@forEachLine
                    // Each line: id|question|answer1^answer2^answer3^answer4
                    val split = line.split("|").dropLastWhile { it.isEmpty() }.toTypedArray()
                    val question = split[1].trim { it <= ' ' }
                    val answers = split[2].trim { it <= ' ' }.split("^").dropLastWhile { it.isEmpty() }.toTypedArray()

                    quizzes.add(
                        QuizItem(
                            id = split[0].toInt(),
                            question = question,
                            answer1 = answers[0].trim { it <= ' ' },
                            answer2 = answers[1].trim { it <= ' ' },
                            answer3 = answers[2].trim { it <= ' ' },
                            answer4 = answers[3].trim { it <= ' ' }
                        )
                    )
                }
            } catch (ex: IOException) {
            }
            quizzes.shuffle()
        } catch (ex: Exception) {
            AppSettings.showErrorAlert(this, "Error. Go back and open again.")
        }
    }

    private fun resetAnswerBackgrounds() {
        answerButton1.setBackgroundResource(R.drawable.bluebutton)
        answerButton2.setBackgroundResource(R.drawable.bluebutton)
        answerButton3.setBackgroundResource(R.drawable.bluebutton)
        answerButton4.setBackgroundResource(R.drawable.bluebutton)
    }

    /**
     * Called after a wrong pick so the player still sees which option was right.
     */
    private fun highlightCorrectAnswer() {
        when {
            answerButton1.tag.toString() == "1" -> answerButton1.setBackgroundResource(R.drawable.correctbutton)
            answerButton2.tag.toString() == "1" -> answerButton2.setBackgroundResource(R.drawable.correctbutton)
            answerButton3.tag.toString() == "1" -> answerButton3.setBackgroundResource(R.drawable.correctbutton)
            answerButton4.tag.toString() == "1" -> answerButton4.setBackgroundResource(R.drawable.correctbutton)
        }
    }

    /**
     * Reached only from QuizTimer.onFinish when time runs out unanswered. It enables Next and
     * locks the answers. On the last question, for example index 9 of 10 items, it shows the
     * completion alert and disables Next.
     */
    private fun finishQuestion() {
        nextButton.isEnabled = true
        disableAnswerButtons()
        if (currentIndex >= quizzes.size - 1) {
            AppSettings.showErrorAlert(this, "You've completed all quizzes.")
            nextButton.isEnabled = false
        }
    }

    private fun updateScore() {
        scoreText.text = Html.fromHtml("<b><font color='#ffffff'>Score </font><font color='Yellow'>$score</font></b>")
    }

    /**
     * The timer is cancelled first so that onFinish can't also end this question. A wrong pick
     * leaves answered false but changes no score.
     */
    fun answer_click(v: View) {
        timer.cancel()
        nextButton.isEnabled = true
        if (v.tag.toString() == "1") {
            score++
            v.setBackgroundResource(R.drawable.correctbutton)
            updateScore()
            answered = true
        } else {
            v.setBackgroundResource(R.drawable.wrongbutton)
            highlightCorrectAnswer()
        }
        disableAnswerButtons()
        // Same end-of-list check as finishQuestion; with 10 items it fires once currentIndex
        // reaches 9.
        if (currentIndex >= quizzes.size - 1) {
            AppSettings.showErrorAlert(this, "You've completed all quizzes.")
            nextButton.isEnabled = false
        }
    }

    /**
     * canAdvance is set to true in onCreate. After loading, start() restarts the countdown from
     * the full 16 seconds, and Next stays disabled until an answer or a timeout.
     */
    fun next_click(v: View) {
        if (canAdvance) {
            loadNextQuestion()
            timer.start()
            nextButton.isEnabled = false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack,
            R.id.cmdFinish -> finish()
            R.id.cmdAnswer1,
            R.id.cmdAnswer2,
            R.id.cmdAnswer3,
            R.id.cmdAnswer4 -> answer_click(v)
            R.id.cmdNext -> next_click(v)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every view must be bound before loadQuizzes and loadNextQuestion, because those use the
        // lateinit fields.
        setContentView(R.layout.avc_quizform)

        window.statusBarColor = Color.parseColor("#65B7F5")
        findViewById<TextView>(R.id.txtNavTitle).text = "Sentence Completion"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        quizText = findViewById(R.id.txtQuiz)
        headerText = findViewById(R.id.txtHeader)
        answerButton1 = findViewById(R.id.cmdAnswer1)
        answerButton2 = findViewById(R.id.cmdAnswer2)
        answerButton3 = findViewById(R.id.cmdAnswer3)
        answerButton4 = findViewById(R.id.cmdAnswer4)
        infoText = findViewById(R.id.txtInfo)
        nextButton = findViewById(R.id.cmdNext)
        finishButton = findViewById(R.id.cmdFinish)
        scoreText = findViewById(R.id.txtScore)
        timeText = findViewById(R.id.txtTime)

        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        finishButton.setOnClickListener(this)

        // Reset here so the first loadNextQuestion moves it to index 0.
        currentIndex = -1
        score = 0
        updateScore()
        canAdvance = true
        infoText.visibility = View.GONE

        loadQuizzes()
        loadNextQuestion()
        // The timer is created only after the first question is on screen.
        timer = QuizTimer(totalTimeMillis, tickIntervalMillis)
        timer.start()

        nextButton.isEnabled = false

        // The ad is loaded only when getHideAds returns 0.
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Inner class, so its callbacks can update the activity's views and call finishQuestion
     * directly.
     */
    private inner class QuizTimer(totalMillis: Long, intervalMillis: Long) :
        CountDownTimer(totalMillis, intervalMillis) {

        override fun onFinish() {
            val text = "<b><font color='#ffffff'>Time </font><font color='Yellow'>0</font></b>"
            timeText.text = Html.fromHtml(text)
            // After an answer the timer has already been cancelled, so this mainly runs on a real
            // timeout.
            if (!answered) {
                cancel()
                finishQuestion()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the fraction; for example, 15,400 ms left shows 15.
            val seconds = millisUntilFinished / 1000
            val text = "<b><font color='#ffffff'>Time </font><font color='Yellow'>$seconds</font></b>"
            timeText.text = Html.fromHtml(text)
        }
    }
}
