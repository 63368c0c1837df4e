/*
 * Runs a hangman word-guessing game over a shuffled word list loaded for the word set passed in
 * the launching intent. onCreate binds the views, loads the words and calls showNextWord.
 * showNextWord masks the next word with underscores and lays out a shuffled grid of twenty letter
 * buttons. Each tap goes through onLetterPressed, which either reveals the matching letters or
 * counts a miss toward ten. A solved word raises the score, stores a new best score per word set
 * in shared preferences and records the word in the data database; ten misses turn the next button
 * into REPLAY. The next button shows a loaded interstitial ad first and advances only after the ad
 * closes or fails, and word audio streams through a MediaPlayer guarded by the audioLoading flag.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.chat.AppSettings
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds
import org.apmem.tools.layouts.FlowLayout
import java.util.Collections
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

class HangmanVC : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the "+7 Points" banner; ClearRewardTextRunnable empties it through getRewardText once
     * the slide-out animation ends.
     */
    private lateinit var rewardText: TextView
    private lateinit var letterContainer: FlowLayout
    /**
     * Guess state with the same length as the trimmed word, holding underscores where no letter is
     * revealed yet; while an underscore remains, the round is open.
     */
    private lateinit var maskedWord: String
    /**
     * Word list for wordSet, shuffled when loaded and again whenever the end is reached.
     */
    private var words: ArrayList<String>? = null
    /**
     * Index of the word on screen; it starts at -1 so the first showNextWord increments it to 0.
     */
    private var wordIndex: Int = 0
    /**
     * Words solved in a row; advanceWord resets it after a round lost with ten misses.
     */
    private var score: Int = 0
    /**
     * Misses in the current round, from 0 to 10; it picks the hangman drawable, and 10 ends the
     * round.
     */
    private var wrongCount: Int = 0
    /**
     * Reloaded from shared preferences for every new word, so it always reflects the stored value
     * for wordSet.
     */
    private var bestScore: Int = 0
    /**
     * Physical screen diagonal in inches, used to size the letter buttons.
     */
    private var screenDiagonal: Double = 0.0
    /**
     * Table id read from the intent; it also suffixes the best-score preference key and is stored
     * with each solved word.
     */
    private var wordSet: Int = 0
    /**
     * Non-null only between a successful load and the moment the ad is shown or fails.
     */
    private var interstitialAd: InterstitialAd? = null
    private lateinit var scoreText: TextView
    private var bestScoreText: TextView? = null
    private lateinit var answerText: TextView
    private lateinit var nextButton: Button
    private lateinit var wordBackground: RelativeLayout
    private lateinit var manImage: ImageView
    private lateinit var doneImage: ImageView
    private lateinit var soundButton: ImageButton
    private lateinit var dictButton: ImageButton
    private lateinit var player: MediaPlayer
    /**
     * True from the start of a playAudio request until completion, error or a setup exception, so
     * repeated taps cannot start overlapping streams.
     */
    private var audioLoading: Boolean = false
    /**
     * Pool of filler letters that pad the button grid.
     */
    private val alphabet = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    )

    /**
     * Shuffles the list in place, so the first round already starts at a random word.
     */
    private fun loadWords() {
        val wordEntries = AppSettings.getDynamicDb()!!.getWordListByTable(wordSet)
        words = wordEntries
        if (wordEntries != null) {
            Collections.shuffle(wordEntries)
        }
    }

    private fun showRewardPoints() {
        rewardText.text = "+7 Points"
        rewardText.visibility = View.VISIBLE
        YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(700L)
            .repeat(0)
            .playOn(rewardText)
    }

    /**
     * Slides the banner out; the text is emptied only in onAnimationEnd, so it stays visible while
     * it moves away.
     */
    private fun hideRewardText() {
        YoYo.with(Techniques.SlideOutDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(400L)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    Handler().post(ClearRewardTextRunnable(this@HangmanVC))
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            .playOn(rewardText)
    }

    /**
     * Ten misses means the round was lost, so the streak drops to zero before the next word
     * appears.
     */
    private fun advanceWord() {
        if (wrongCount >= 10) {
            score = 0
            scoreText.text = score.toString()
        }
        showNextWord()
    }

    /**
     * Each effect gets its own player, released in its completion listener, so effects never share
     * or leak the word-audio player.
     */
    private fun playSoundEffect(resourceId: Int) {
        val soundPlayer = MediaPlayer.create(this, resourceId)
        soundPlayer.start()
        soundPlayer.setOnCompletionListener { mediaPlayer -> releasePlayer(mediaPlayer) }
    }

    /**
     * Returns early when there is no network or while an earlier clip is still loading or playing.
     * Any exception during setup resets audioLoading so a later tap can retry.
     */
    fun playAudio(audioUrl: String) {
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Internet unavailable.")
                return
            }
            if (audioLoading) {
                return
            }
            audioLoading = true
            // A fresh player is created for each request; onDestroy releases only the one assigned
            // last.
            player = MediaPlayer()
            val uri = Uri.parse(audioUrl)
            // setDataSource with request headers is looked up by reflection
            val method = player.javaClass.getMethod(
                "setDataSource", Context::class.java, Uri::class.java, Map::class.java
            )
            val headers = HashMap<String, String>()
            // Sends a browser-style User-Agent header with the audio request.
            headers["User-Agent"] = "Mozilla/5.0"
            method.invoke(player, this, uri, headers)
            player.setOnCompletionListener { mediaPlayer -> onAudioCompleted(this, mediaPlayer) }
            player.setOnPreparedListener { mediaPlayer -> startPlayback(mediaPlayer) }
            player.setOnErrorListener { mediaPlayer, errorCode, serverErrorCode ->
                onAudioError(this, mediaPlayer, errorCode, serverErrorCode)
            }
            // Preparation runs asynchronously; startPlayback starts the sound from the prepared
            // callback, and the completion and error callbacks clear audioLoading.
            player.prepareAsync()
        } catch (e: Exception) {
            audioLoading = false
        }
    }

    private fun updateBestScoreText() {
        bestScoreText?.text = bestScore.toString()
    }

    /**
     * Clears the reference once the ad shows so it is never shown twice. On dismissal or on a
     * failure to show, it requests a new ad and only then moves to the next word.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    requestAd(this@HangmanVC)
                    advanceAfterAd(this@HangmanVC)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    requestAd(this@HangmanVC)
                    advanceAfterAd(this@HangmanVC)
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            interstitialAd?.show(this)
        }
    }

    /**
     * When the last word has been shown, the index resets to -1 and the list is reshuffled, so the
     * increment below lands on 0. For example, with 5 words at index 4, the next word is the first
     * word of the new order. An empty list gives size - 1 = -1, so no word is shown.
     */
    private fun showNextWord() {
        if (wordIndex >= words!!.size - 1) {
            wordIndex = -1
            Collections.shuffle(words!!)
        }
        if (wordIndex < words!!.size - 1) {
            hideRewardText()
            nextButton.visibility = View.INVISIBLE
            scoreText.text = score.toString()
            // Resets every per-round view: normal background, zero misses, blank gallows, and
            // sound and dictionary buttons hidden until the word is solved.
            wordBackground.setBackgroundColor(resources.getColor(R.color.hangman_normal))
            wrongCount = 0
            updateHangmanImage()
            manImage.visibility = View.VISIBLE
            doneImage.visibility = View.INVISIBLE
            soundButton.visibility = View.INVISIBLE
            dictButton.visibility = View.INVISIBLE
            loadBestScore()
            updateBestScoreText()
            wordIndex++
            val word = words!![wordIndex].trim { it <= ' ' }.uppercase(Locale.getDefault())
            maskedWord = maskWord(word, null)
            answerText.text = formatSpacedUpper(maskedWord)
            // Collects the word's distinct characters in first-seen order; for example, "APPLE"
            // gives A, P, L, E.
            val uniqueLetters = ArrayList<String>()
            val wordLength = word.length
            for (index in 0 until wordLength) {
                val letter = word[index].toString()
                if (!uniqueLetters.contains(letter)) {
                    uniqueLetters.add(letter)
                }
            }
            // Pads the grid to 20 buttons with random alphabet letters the word lacks. "APPLE" has
            // 4 distinct letters, so 16 fillers are added, and the index bound stops the loop if
            // the alphabet runs out. A word with 20 or more distinct letters gets no fillers.
            if (uniqueLetters.size < 20) {
                val remaining = 20 - uniqueLetters.size
                val extraLetters = ArrayList(alphabet.asList())
                Collections.shuffle(extraLetters)
                var filled = 0
                var index = 0
                while (filled < remaining && index < extraLetters.size) {
                    if (!uniqueLetters.contains(extraLetters[index])) {
                        uniqueLetters.add(extraLetters[index])
                        filled++
                    }
                    index++
                }
            }
            // Shuffles so the word's own letters are not grouped at the start of the grid.
            Collections.shuffle(uniqueLetters)
            letterContainer.removeAllViews()
            for (letter in uniqueLetters) {
                addLetterButton(letter)
            }
        }
    }

    /**
     * Writes with commit, which saves synchronously, under a key specific to wordSet, and only
     * when the current score beats the stored best.
     */
    private fun saveBestScore() {
        if (score > bestScore) {
            bestScore = score
            val editor = getSharedPreferences("hangman", Context.MODE_PRIVATE).edit()
            editor.putInt("hangman_bestscore_" + wordSet, score)
            editor.commit()
        }
    }

    /**
     * Ignores taps once ten misses are reached or no underscore remains. The tapped button is
     * disabled first, so each letter can count only once per round.
     */
    private fun onLetterPressed(button: Button) {
        if (wrongCount != 10 && maskedWord.contains("_")) {
            setButtonEnabled(button, false)
            // The comparison is case-insensitive, and revealed characters keep the word's own
            // case. For example, word "Apple" with letter "P" turns "_____" into "_pp__".
            val word = words!![wordIndex].trim { it <= ' ' }
            val letter = button.text.toString()
            var foundMatch = false
            val updatedWord = StringBuilder(maskedWord)
            val wordLength = word.length
            for (index in 0 until wordLength) {
                if (word[index].toString().equals(letter, ignoreCase = true)) {
                    updatedWord.setCharAt(index, word[index])
                    foundMatch = true
                }
            }
            if (foundMatch) {
                maskedWord = updatedWord.toString()
            } else {
                wrongCount++
                updateHangmanImage()
            }
            answerText.text = formatSpacedUpper(maskedWord)
            // The tenth miss colours the background as failed and offers REPLAY; advanceWord then
            // resets the score.
            if (wrongCount == 10) {
                wordBackground.setBackgroundColor(resources.getColor(R.color.hangman_fail))
                nextButton.visibility = View.VISIBLE
                nextButton.text = "REPLAY"
            }
            // The round is solved when the revealed text equals the word ignoring case, which
            // happens once every underscore is filled.
            if (maskedWord.trim { it <= ' ' }.equals(word.trim { it <= ' ' }, ignoreCase = true)) {
                wordBackground.setBackgroundColor(resources.getColor(R.color.hangman_correct))
                score++
                scoreText.text = score.toString()
                nextButton.visibility = View.VISIBLE
                nextButton.text = "NEXT WORD"
                manImage.visibility = View.INVISIBLE
                doneImage.visibility = View.VISIBLE
                soundButton.visibility = View.VISIBLE
                dictButton.visibility = View.VISIBLE
                playSoundEffect(R.raw.coinpickup)
                showRewardPoints()
                // Also credits the app-wide score through addScore, passing
                // AppSettings.getEasyLevel().
                addScore(this, AppSettings.getEasyLevel())
                if (score > bestScore) {
                    saveBestScore()
                    updateBestScoreText()
                }
                // Records the solved word in lowercase with its word set id and the tag "Hangman".
                AppSettings.getDataDb()!!.addWord(
                    maskedWord.trim { it <= ' ' }.lowercase(Locale.getDefault()),
                    wordSet.toString(),
                    "Hangman"
                )
            }
        }
    }

    /**
     * Buttons are square: 30sp converted to pixels plus 26 px on screens up to about 4.7 inches
     * diagonal, or plus 50 px on larger ones.
     */
    private fun addLetterButton(letter: String) {
        val extraSize = if (screenDiagonal <= 4.699999809265137) 26 else 50
        val button = Button(this)
        button.text = letter.uppercase(Locale.getDefault())
        button.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.button0)
        val buttonSize = AppSettings.spToPixels(30.0f, this) + extraSize
        val layoutParams = FlowLayout.LayoutParams(buttonSize, buttonSize)
        layoutParams.setMargins(10, 10, 0, 0)
        button.layoutParams = layoutParams
        button.gravity = Gravity.CENTER
        // Taps are routed through the companion's onLetterButtonClick to onLetterPressed.
        button.setOnClickListener { view -> onLetterButtonClick(this, view) }
        letterContainer.addView(button)
    }

    /**
     * Zero misses maps to resource 0, which clears the background. Any count outside 0 to 10
     * returns early and leaves the image unchanged.
     */
    private fun updateHangmanImage() {
        val drawableRes = when (wrongCount) {
            0 -> 0
            1 -> R.drawable.hangman_01
            2 -> R.drawable.hangman_02
            3 -> R.drawable.hangman_03
            4 -> R.drawable.hangman_04
            5 -> R.drawable.hangman_05
            6 -> R.drawable.hangman_06
            7 -> R.drawable.hangman_07
            8 -> R.drawable.hangman_08
            9 -> R.drawable.hangman_09
            10 -> R.drawable.hangman_10
            else -> return
        }
        manImage.setBackgroundResource(drawableRes)
    }

    /**
     * Swaps the background together with the enabled state, so disabled letters look different.
     */
    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        button.setBackgroundResource(if (enabled) R.drawable.button0 else R.drawable.button0_disabled)
    }

    /**
     * Builds the audio address from a fixed base, then the file name's first character as a
     * folder, then the full file name; an empty name would throw at word[0].
     */
    private fun buildAudioUrl(word: String): String {
        return "https://cdn.example/enwords/" + word[0] + "/" + word
    }

    /**
     * Defaults to 0 when no best score is stored yet for this word set.
     */
    private fun loadBestScore() {
        bestScore = getSharedPreferences("hangman", Context.MODE_PRIVATE).getInt("hangman_bestscore_" + wordSet, 0)
    }

    /**
     * Returns one underscore for each character of the word, spaces included.
     */
    private fun maskWord(word: String, position: IntArray?): String {
        val wordLength = word.length
        var masked = ""
        for (index in 0 until wordLength) {
            masked += "_"
        }
        return masked
    }

    /**
     * Converts each axis from pixels to inches using its dpi and applies Pythagoras. For example,
     * 1080 by 1920 at 440 dpi gives about 2.45 and 4.36 inches, for a diagonal of about 5.0.
     */
    private fun getScreenDiagonal(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels
        return sqrt(
            (widthPixels.toDouble() / displayMetrics.xdpi).pow(2.0) +
                (heightPixels.toDouble() / displayMetrics.ydpi).pow(2.0)
        )
    }

    /**
     * Puts a space after every character, trims the trailing one and uppercases the result;
     * "_pp__" becomes "_ P P _ _".
     */
    private fun formatSpacedUpper(word: String): String {
        val length = word.length
        var spaced = ""
        for (index in 0 until length) {
            spaced += word[index].toString() + " "
        }
        return spaced.trim { it <= ' ' }.uppercase(Locale.getDefault())
    }

    /**
     * The load finishes asynchronously in the callback. Load errors, and a missing ads library
     * (NoClassDefFoundError), are swallowed, so the game keeps working without ads.
     */
    private fun loadAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                }
            )
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }

    /**
     * The next button shows a pending ad first, and that ad's callbacks advance the word; sound
     * and dictionary both act on the word currently shown.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnNext -> {
                if (interstitialAd != null) {
                    showInterstitialAd()
                } else {
                    advanceWord()
                }
            }
            R.id.imgPlaySound -> {
                // The audio file name is the lowercase trimmed word plus ".mp3".
                val word = words!![wordIndex].trim { it <= ' ' }.lowercase(Locale.getDefault()) + ".mp3"
                playAudio(buildAudioUrl(word))
            }
            R.id.imgDict -> {
                val word = words!![wordIndex].trim { it <= ' ' }.lowercase(Locale.getDefault())
                WordMeaningDialog2(this, word).show()
            }
            R.id.relBack -> finish()
        }
    }

    /**
     * Every view must be bound before showNextWord runs, because it updates them, and wordIndex
     * must be -1 so the first word shown is at index 0. The intent must carry extras with a
     * "wordset" int. Ads load only when getHideAds returns 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_hangman)
        getWindow().setStatusBarColor(Color.parseColor("#65B7F5"))
        findViewById<TextView>(R.id.txtNavTitle).text = "Hangman"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        val bundle = getIntent().getExtras()!!
        wordSet = bundle.getInt("wordset")
        // Initialises the words database before loadWords reads from getDynamicDb.
        AppSettings.initWordsDb(this)
        screenDiagonal = getScreenDiagonal()
        scoreText = findViewById<TextView>(R.id.txtScore)
        letterContainer = findViewById<FlowLayout>(R.id.flowButtons)
        answerText = findViewById<TextView>(R.id.txtAnswer)
        nextButton = findViewById<Button>(R.id.btnNext)
        wordBackground = findViewById<RelativeLayout>(R.id.relWord)
        manImage = findViewById<ImageView>(R.id.imgMan)
        doneImage = findViewById<ImageView>(R.id.imgDone)
        soundButton = findViewById<ImageButton>(R.id.imgPlaySound)
        dictButton = findViewById<ImageButton>(R.id.imgDict)
        bestScoreText = findViewById<TextView>(R.id.txtBestScore)
        rewardText = findViewById<TextView>(R.id.text_reward)
        rewardText.setTypeface(TypefaceCache.loadTypeface(AppSettings.mediumFont, this))
        answerText.setTypeface(TypefaceCache.loadTypeface(AppSettings.mediumFont, this))
        nextButton.setTypeface(TypefaceCache.loadTypeface(AppSettings.regularFont, this))
        scoreText.setTypeface(TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this))
        nextButton.setOnClickListener(this)
        soundButton.setOnClickListener(this)
        dictButton.setOnClickListener(this)
        wordIndex = -1
        score = 0
        loadWords()
        showNextWord()
        val hideAdsValue = getHideAds(this)
        if (hideAdsValue == 0) {
            loadAd()
        }
    }

    /**
     * The player is lateinit and assigned only by playAudio, so it is released only if a clip was
     * ever requested.
     */
    override fun onDestroy() {
        if (::player.isInitialized) {
            player.release()
        }
        super.onDestroy()
    }

    /**
     * Static bridges that give listeners, callbacks and ClearRewardTextRunnable access to the
     * activity's private state and methods.
     */
    companion object {
        @JvmStatic
        fun getRewardText(viewController: HangmanVC): TextView {
            return viewController.rewardText
        }

        @JvmStatic
        fun requestAd(viewController: HangmanVC) {
            viewController.loadAd()
        }

        @JvmStatic
        fun advanceAfterAd(viewController: HangmanVC) {
            viewController.advanceWord()
        }

        @JvmStatic
        private fun releasePlayer(mediaPlayer: MediaPlayer) {
            mediaPlayer.release()
        }

        @JvmStatic
        private fun onAudioCompleted(viewController: HangmanVC, mediaPlayer: MediaPlayer) {
            // Clears the loading flag so the sound button works again, then frees the finished
            // player.
            viewController.audioLoading = false
            mediaPlayer.release()
        }

        @JvmStatic
        private fun startPlayback(mediaPlayer: MediaPlayer) {
            mediaPlayer.start()
        }

        @JvmStatic
        private fun onAudioError(
            viewController: HangmanVC,
            mediaPlayer: MediaPlayer,
            errorCode: Int,
            serverErrorCode: Int
        ): Boolean {
            // Clears the flag and releases the player on any playback error; returning false
            // reports the error as not handled.
            viewController.audioLoading = false
            mediaPlayer.release()
            return false
        }

        @JvmStatic
        private fun onLetterButtonClick(viewController: HangmanVC, view: View) {
            // The cast holds because only letter Buttons get this listener, in addLetterButton.
            viewController.onLetterPressed(view as Button)
        }
    }
}
