/*
 * Runs a multiple-choice quiz that shows a phrasal verb's meaning and offers four phrases: one
 * correct, three drawn from other entries. onCreate loads and shuffles the entries, builds an
 * index array and shows the first question. Each answer click scores or marks the choice, locks
 * the buttons and reveals the next button; clicking it hides the reward label and loads the
 * following question. The correct button is tracked only through view tags, "1" on it and "0" on
 * the others. After the last entry the list is reshuffled and play restarts from index zero, while
 * the best score persists in shared preferences.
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
import app.chat.PhrasalVerb
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds
import java.util.Collections

/**
 * Handles its own clicks through onClick, which onCreate registers on each button and on the back
 * area.
 */
class PhrasalVerbQuizVC : AppCompatActivity(), View.OnClickListener {

    private val navTitleTextView by lazy { findViewById<TextView>(R.id.txtNavTitle) }
    private val nextButton by lazy { findViewById<Button>(R.id.cmdNextQuestion) }
    /**
     * Correct answers in this session; written to storage only through saveBestScore, and only
     * when it exceeds bestScore.
     */
    private var score = 0
    private var bestScore = 0
    private val questionMeaning by lazy { findViewById<TextView>(R.id.txtQuizMeaning) }
    private val answerButton1 by lazy { findViewById<Button>(R.id.cmdAnswer1) }
    private val answerButton2 by lazy { findViewById<Button>(R.id.cmdAnswer2) }
    private val answerButton3 by lazy { findViewById<Button>(R.id.cmdAnswer3) }
    private val answerButton4 by lazy { findViewById<Button>(R.id.cmdAnswer4) }
    /**
     * Starts at -1 so the first loadNextQuestion call advances it to index 0; answer_click sets it
     * back to -1 after the last entry.
     */
    private var currentIndex = -1
    private lateinit var questions: ArrayList<PhrasalVerb>
    /**
     * Internal rather than private so ClearRewardTextTask can clear it; assigned in onCreate
     * before any animation can use it.
     */
    internal lateinit var rewardText: TextView
    /**
     * Index array over questions that pickDecoyAnswers reorders; resetOrder rebuilds it whenever
     * questions is reshuffled, so its size matches the list.
     */
    private var order: IntArray? = null
    /**
     * Set by loadNextQuestion and pickDecoyAnswers before the button texts read them.
     */
    private lateinit var currentEntry: PhrasalVerb
    private lateinit var decoyEntry1: PhrasalVerb
    private lateinit var decoyEntry2: PhrasalVerb
    private lateinit var decoyEntry3: PhrasalVerb
    private var adView: AdView? = null

    private fun loadNextQuestion() {
        try {
            // Advance first, because callers leave currentIndex one before the question to show.
            currentIndex += 1
            resetButtonBackgrounds()
            enableAnswerButtons()
            nextButton.visibility = View.INVISIBLE
            // Past the end nothing is drawn and the buttons keep their old texts; answer_click
            // resets the index after the last entry, before this can happen.
            if (currentIndex < questions.size) {
                currentEntry = questions[currentIndex]
                pickDecoyAnswers()
                questionMeaning.text = Html.fromHtml(currentEntry.meaning)
                // Chooses which button carries the right phrase while the other three get the
                // decoys; for example, 3 puts the phrase on button 3, decoy 1 on button 2, decoy 2
                // on button 1 and decoy 3 on button 4.
                val correctLocation = AppSettings.randomInRange(1, 4)
                when (correctLocation) {
                    1 -> {
                        answerButton1.text = currentEntry.phrase
                        answerButton2.text = decoyEntry1.phrase
                        answerButton3.text = decoyEntry2.phrase
                        answerButton4.text = decoyEntry3.phrase
                        // Tags mark the right button; answer_click and highlightCorrectButton
                        // compare the tag text with "1".
                        answerButton1.tag = "1"
                        answerButton2.tag = "0"
                        answerButton3.tag = "0"
                        answerButton4.tag = "0"
                    }
                    2 -> {
                        answerButton2.text = currentEntry.phrase
                        answerButton1.text = decoyEntry1.phrase
                        answerButton3.text = decoyEntry2.phrase
                        answerButton4.text = decoyEntry3.phrase
                        answerButton1.tag = "0"
                        answerButton2.tag = "1"
                        answerButton3.tag = "0"
                        answerButton4.tag = "0"
                    }
                    3 -> {
                        answerButton3.text = currentEntry.phrase
                        answerButton2.text = decoyEntry1.phrase
                        answerButton1.text = decoyEntry2.phrase
                        answerButton4.text = decoyEntry3.phrase
                        answerButton1.tag = "0"
                        answerButton2.tag = "0"
                        answerButton3.tag = "1"
                        answerButton4.tag = "0"
                    }
                    4 -> {
                        answerButton4.text = currentEntry.phrase
                        answerButton2.text = decoyEntry1.phrase
                        answerButton3.text = decoyEntry2.phrase
                        answerButton1.text = decoyEntry3.phrase
                        answerButton1.tag = "0"
                        answerButton2.tag = "0"
                        answerButton3.tag = "0"
                        answerButton4.tag = "1"
                    }
                }
            }
        } catch (ex: Exception) {
            // Errors while preparing the question are ignored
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

    private fun shuffleQuestions() {
        Collections.shuffle(questions)
    }

    // Takes the first three shuffled entries other than the current one as wrong answers
    private fun pickDecoyAnswers() {
        // Passes currentIndex along with the array; the scan below still skips that index wherever
        // it ends up.
        AppSettings.shuffleKeepingIndex(order!!, currentIndex)
        var decoyNo = 0
        var i = 0
        // Walks order until three decoys are found, skipping the current entry; order [2,0,3,1]
        // with currentIndex 0 gives decoys 2, 3 and 1. At least four entries are needed to find
        // three.
        while (true) {
            if (order!![i] != currentIndex) {
                if (decoyNo == 0) decoyEntry1 = questions[order!![i]]
                if (decoyNo == 1) decoyEntry2 = questions[order!![i]]
                if (decoyNo == 2) {
                    decoyEntry3 = questions[order!![i]]
                    break
                }
                decoyNo += 1
            }
            i++
        }
    }

    private fun loadBestScore() {
        // The file and key names must match those in saveBestScore.
        val sp = getSharedPreferences("pverbquiz", MODE_PRIVATE)
        // Defaults to 0 when nothing has been saved yet.
        bestScore = sp.getInt("pverbquiz_bestscore", 0)
    }

    private fun resetOrder() {
        // Identity mapping 0..size-1; size 4 gives [0,1,2,3].
        order = IntArray(questions.size)
        for (i in order!!.indices) {
            order!![i] = i
        }
    }

    private fun loadAd() {
        try {
            // The ad view is built in code and added to this container at runtime.
            val container = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                // Hides the banner on failure so it takes no space, and shows it again once an ad
                // arrives.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // Size is set before loadAd is called.
            adView!!.adSize = AppSettings.getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    private fun showRewardAnimation() {
        // Shown on each correct answer; hideRewardAnimation and ClearRewardTextTask remove it when
        // the next question is requested.
        rewardText.text = "+5 Points"
        rewardText.visibility = View.VISIBLE
        val animate = YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
        animate.playOn(rewardText)
    }

    private fun hideRewardAnimation() {
        val animate = YoYo.with(Techniques.SlideOutDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(anim: Animator) {}
                override fun onAnimationEnd(anim: Animator) {
                    // Clearing is posted rather than done inline, so the text empties after this
                    // listener returns; Handler() binds to the current thread's looper.
                    Handler().post(ClearRewardTextTask(this@PhrasalVerbQuizVC))
                }
                override fun onAnimationCancel(anim: Animator) {}
                override fun onAnimationRepeat(anim: Animator) {}
            })
        animate.playOn(rewardText)
    }

    private fun resetButtonBackgrounds() {
        // Restores the neutral look before each question, undoing the correct or wrong highlights
        // from the last answer.
        answerButton1.setBackgroundResource(R.drawable.bluebutton)
        answerButton2.setBackgroundResource(R.drawable.bluebutton)
        answerButton3.setBackgroundResource(R.drawable.bluebutton)
        answerButton4.setBackgroundResource(R.drawable.bluebutton)
    }

    private fun highlightCorrectButton() {
        // Only the first button tagged "1" is highlighted; each branch of loadNextQuestion tags
        // exactly one.
        when {
            answerButton1.tag.toString() == "1" -> answerButton1.setBackgroundResource(R.drawable.correctbutton)
            answerButton2.tag.toString() == "1" -> answerButton2.setBackgroundResource(R.drawable.correctbutton)
            answerButton3.tag.toString() == "1" -> answerButton3.setBackgroundResource(R.drawable.correctbutton)
            answerButton4.tag.toString() == "1" -> answerButton4.setBackgroundResource(R.drawable.correctbutton)
        }
    }

    private fun saveBestScore() {
        // Only a higher score is written, so an equal score leaves the stored best untouched.
        if(score <= bestScore) return
        bestScore = score
        val sp = getSharedPreferences("pverbquiz", MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("pverbquiz_bestscore", score)
        // commit writes synchronously before returning.
        editor.commit()
    }

    fun answer_click(view: View) {
        // Reads the tag set by loadNextQuestion to tell a right choice from a wrong one.
        if (view.tag.toString() == "1") {
            score += 1
            navTitleTextView.text = "Score: $score   |   Best: $bestScore"
            view.setBackgroundResource(R.drawable.correctbutton)
            showRewardAnimation()
            // Passes the difficulty level to the shared score store, separate from the local score
            // above.
            addScore(this, AppSettings.getHardLevel())
            // Example: best 3, score becomes 4; the title first shows Best: 3, then saveBestScore
            // raises bestScore to 4 and the title is rewritten.
            if(score > bestScore) {
                saveBestScore()
                navTitleTextView.text = "Score: $score   |   Best: $bestScore"
            }
        } else {
            view.setBackgroundResource(R.drawable.wrongbutton)
            highlightCorrectButton()
        }
        // Locks all four choices so a question can't be answered twice; loadNextQuestion enables
        // them again.
        disableAnswerButtons()
        // After the last entry, reshuffles and rebuilds order so the next loadNextQuestion starts
        // at index 0 with a fresh sequence.
        if (currentIndex >= questions.size - 1) {
            currentIndex = -1
            order = null
            shuffleQuestions()
            resetOrder()
        }
        // Shown only after an answer; loadNextQuestion hides it again.
        nextButton.visibility = View.VISIBLE
    }

    fun nextquestion_click(view: View) {
        // Starts the slide-out of the reward label before the next question fills the buttons.
        hideRewardAnimation()
        loadNextQuestion()
    }

    override fun onClick(v: View) {
        // Routes clicks by view id: all answer buttons share one handler, and relBack closes the
        // activity.
        when(v.id) {
            R.id.cmdAnswer1,
            R.id.cmdAnswer2,
            R.id.cmdAnswer3,
            R.id.cmdAnswer4 -> answer_click(v)
            R.id.cmdNextQuestion -> nextquestion_click(v)
            R.id.relBack -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_phrasalverbquiz)

        window.statusBarColor = Color.parseColor("#65B7F5")

        // Loaded before the title is written so the title shows the stored best.
        loadBestScore()
        navTitleTextView.text = "Score: 0   |   Best: $bestScore"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        // Assigned before anything can trigger the reward animations, which, like
        // ClearRewardTextTask, read this field.
        rewardText = findViewById<TextView>(R.id.text_reward)
        rewardText.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        rewardText.text = ""
        // Called before loadPhrasalVerbs reads the entries.
        AppSettings.initFixedDb(this)
        // The !! throws if the loader returns null, ending onCreate.
        questions = AppSettings.loadPhrasalVerbs(this, true)!!
        Collections.shuffle(questions)
        shuffleQuestions()
        // Built after questions is set, since its size comes from the list and pickDecoyAnswers
        // reads it during loadNextQuestion.
        resetOrder()
        loadNextQuestion()
        // Ads load only when the stored hide flag is 0; otherwise adView stays null.
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    override fun onDestroy() {
        // Releases the banner made in loadAd; the safe call skips this when no banner was created.
        adView?.destroy()
        adView = null
        super.onDestroy()
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }
}
