/*
 * Runs a vocabulary lesson as a series of pages in one ViewFlipper: choosing a topic and word
 * count, browsing unlearnt words and selecting them, reviewing the chosen list, two four-option
 * quizzes (word to meaning, meaning to word) sharing one page, a listen-and-spell letter quiz, and
 * a result page. A new lesson starts with a session id of 0 and gets its id from the database once
 * the selection is complete; a positive session id from the intent resumes a stored session
 * instead. Progress lives in per-word done flags on the VocabWord objects in selectedWords, which
 * the test builders read and recordAnswer sets and persists. The stages run in a fixed order
 * (translation, English, listening, result), and each stage is skipped when no word still needs
 * it. testMode tells the shared answer and continue clicks in onClick which stage they belong to.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import app.chat.AnswerSet
import app.chat.AppSettings
import app.chat.TypefaceCache
import com.ixtebex.englishlisteningpractice.R
import app.vocab.VocabWord
import org.apmem.tools.layouts.FlowLayout
import java.lang.reflect.Method
import java.util.Arrays
import java.util.Collections

class WordsSelectVC : AppCompatActivity(), View.OnClickListener {

    // settings page
    private lateinit var titleText: TextView
    /**
     * Index of the ViewFlipper child shown first, taken from the intent extra "page".
     */
    private var page: Int = 0
    /**
     * Topic passed to every database query; btn_continue_init sets it to 0, 1 or 2 from the
     * checked topic radio button.
     */
    private var topicId: Int = 0
    /**
     * A positive value means a stored session is being resumed; for a new lesson it stays 0 until
     * selectWord replaces it with the id returned by createLearningSession.
     */
    private var sessionId: Int = 0
    /**
     * Multiplied by the word count to get the progress bar maximum, e.g. 8 words give a maximum of
     * 24.
     */
    private val stagesPerWord: Int = 3
    /**
     * Defaults to 3; btn_continue_init replaces it with the chosen count and caps it at the number
     * of unlearnt words available.
     */
    private var wordsToSelect: Int = 3
    /**
     * From the "words_list" extra; when true, the review page only shows the list and its continue
     * button closes the activity instead of starting tests.
     */
    private var reviewOnly: Boolean = false
    private lateinit var reviewList: ListView
    private lateinit var adapter: WordAdapter
    private lateinit var wordText: TextView
    private lateinit var definitionText: TextView
    private lateinit var selectButton: Button
    private lateinit var playButton: ImageButton

    // data
    private var allWords: ArrayList<VocabWord>? = null
    /**
     * Unlearnt words of the topic in shuffled order, browsed with currentIndex during selection.
     */
    private var questionWords: ArrayList<VocabWord>? = null
    /**
     * Words in the current lesson, either picked by the user or loaded for a resumed session;
     * their done flags drive every test builder, the progress count and the missed-words text.
     */
    private var selectedWords: ArrayList<VocabWord>? = null
    /**
     * Words still lacking the listening flag, rebuilt by buildReviewList; listenIndex points into
     * it.
     */
    private var testWords: ArrayList<VocabWord>? = null

    // init page
    private lateinit var viewFlipper: ViewFlipper
    /**
     * Read only when the setup page's continue button is pressed.
     */
    private lateinit var topicGroup: RadioGroup
    private lateinit var countGroup: RadioGroup

    // test page1
    private var translationTests: ArrayList<AnswerSet>? = null
    /**
     * One AnswerSet per selected word not yet done in the meaning-to-word quiz, rebuilt each time
     * that stage starts.
     */
    private var englishTests: ArrayList<AnswerSet>? = null
    private lateinit var questionText: TextView
    private lateinit var answerText1: TextView
    private lateinit var answerText2: TextView
    private lateinit var answerText3: TextView
    private lateinit var answerText4: TextView
    private lateinit var answerLayout1: RelativeLayout
    private lateinit var answerLayout2: RelativeLayout
    private lateinit var answerLayout3: RelativeLayout
    private lateinit var answerLayout4: RelativeLayout
    /**
     * Shows the number of done flags across selectedWords out of stagesPerWord times the word
     * count.
     */
    private lateinit var progressBar: ProgressBar

    // test page3
    private lateinit var letterFlow: FlowLayout
    private val mediaRequestCode = 5500
    private val listenRequestCode = 5556
    /**
     * Stops a second stream from starting while one is preparing or playing; cleared on
     * completion, on error and when setup throws.
     */
    private var isPlaying = false
    /**
     * A new player is created for each playback and released by its own completion or error
     * listener.
     */
    private lateinit var mediaPlayer : MediaPlayer
    private lateinit var spellingText: TextView
    /**
     * Letters spelled so far followed by underscores, e.g. "CA_" after two correct taps for "cat".
     */
    private var maskedWord: String? = null
    private lateinit var listenAudioButton: ImageButton
    private lateinit var listenAudioButton2: ImageButton
    /**
     * Pool of decoy letters for the spelling buttons.
     */
    private val alphabet = arrayOf("A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z")
    /**
     * Screen diagonal in inches, used by addLetterButton to size the letter buttons.
     */
    private var screenSize: Double = 0.0
    private var listenIndex: Int = 0
    /**
     * Button marked wrong on the previous tap, restored to the normal background on the next
     * letter tap.
     */
    private var lastWrongButton: Button? = null

    // result page
    private lateinit var resultText: TextView
    /**
     * ViewFlipper child that holds the result page.
     */
    private val resultPageIndex = 6
    private var currentIndex : Int = 0
    private var translationIndex: Int = 0
    private var englishIndex: Int = 0
    /**
     * 1 for the translation quiz, 2 for the English quiz, 3 for listening; answer taps are ignored
     * while it is 0 or 3 because onClick only handles 1 and 2.
     */
    private var testMode: Int = 0
    /**
     * Set by showResult; decides whether the result page's continue button returns to the review
     * list or closes the activity.
     */
    private var allFinished: Boolean = false

    /**
     * One listener shared by every row's sound button; getView stores the row's word in the button
     * tag so the tap plays that word.
     */
    private val wordClickListener = View.OnClickListener { v ->
        val w = v.tag as VocabWord
        playVocabAudio(w, v as ImageButton)
    }

    /**
     * Stored in each inflated row's tag so a recycled row reuses its sound button without another
     * lookup.
     */
    private class ContentViewHolder {
        var soundButton: ImageButton? = null
    }

    /**
     * Fills the review ListView with one row per selected word: the word, its meaning and a sound
     * button.
     */
    private inner class WordAdapter(context: Context, textViewResourceId: Int, items: ArrayList<VocabWord>) : ArrayAdapter<VocabWord>(context, textViewResourceId, items) {
        private val items: ArrayList<VocabWord>
        private val typeface: Typeface

        init {
            this.items = items
            // Typeface is loaded once per adapter and reused for every row.
            typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this@WordsSelectVC)
        }

        /**
         * Inflates a row only when no recycled view is given, otherwise takes the holder from the
         * recycled view's tag, then binds the item at position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            var holder: ContentViewHolder ?= null
            if (view == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.row_effective_word, null)
                holder = ContentViewHolder()
                holder.soundButton = view!!.findViewById<ImageButton>(R.id.btn_sound)
                holder.soundButton!!.setOnClickListener(wordClickListener)
                view.tag = holder
            } else {
                holder = view.tag as ContentViewHolder
            }
            val w = items[position]
            // Tag is set on every bind because a recycled row can show a different word than it
            // showed before.
            holder.soundButton!!.tag = w
            val titleText = view!!.findViewById<TextView>(R.id.title_text)
            titleText.typeface = typeface
            titleText.text = w.word
            view.findViewById<TextView>(R.id.subtitle_text).text = w!!.meaning
            return view
        }
    }

    /**
     * Wires every page's views and click handlers to this activity, reads the launch extras, then
     * either resumes the stored session or prepares the setup page for a new lesson.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_word_select)
        getWindow().setStatusBarColor(Color.parseColor("#65B7F5"))

        findViewById<TextView>(R.id.txtNavTitle).text = "Settings"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        // Computed here so it is ready before any letter buttons are built.
        screenSize = screenDiagonalInches()
        // These extras are read with !!, so the launching intent must supply them.
        topicId = intent.extras!!.getInt("topic")
        page = intent.extras!!.getInt("page")
        sessionId = intent.extras!!.getInt("session_id")
        reviewOnly = intent.extras!!.getBoolean("words_list")
        findViewById<TextView>(R.id.txtNavTitle).text = if (sessionId > 0) "Lesson ${sessionId} - Learning" else "New Lesson"
        // Starts empty so selection counting and the title text work for a new lesson.
        selectedWords = ArrayList<VocabWord>()

        findViewById<View>(R.id.btn_select).setOnClickListener(this)
        findViewById<View>(R.id.btn_next).setOnClickListener(this)
        findViewById<View>(R.id.btn_previous).setOnClickListener(this)
        findViewById<View>(R.id.btn_continue_init).setOnClickListener(this)
        findViewById<View>(R.id.btn_continue_review).setOnClickListener(this)

        letterFlow = findViewById(R.id.flowButtons);
        titleText = findViewById(R.id.text_title)
        wordText = findViewById(R.id.text_word)
        definitionText = findViewById(R.id.text_definition)
        selectButton = findViewById(R.id.btn_select)
        playButton = findViewById(R.id.btn_play)
        playButton!!.setOnClickListener(this)
        viewFlipper = findViewById(R.id.viewflipper)
        reviewList = findViewById(R.id.lstReview)
        topicGroup = findViewById(R.id.topic_select_group)
        countGroup = findViewById(R.id.words_count_select_group)
        answerText1 = findViewById(R.id.text_answer1)
        answerText1.setOnClickListener(this)
        findViewById<View>(R.id.rel_meaning_1).setOnClickListener(this)
        answerText2 = findViewById(R.id.text_answer2)
        answerText2.setOnClickListener(this)
        findViewById<View>(R.id.rel_meaning_2).setOnClickListener(this)
        answerText3 = findViewById(R.id.text_answer3)
        answerText3.setOnClickListener(this)
        findViewById<View>(R.id.rel_meaning_3).setOnClickListener(this)
        answerText4 = findViewById(R.id.text_answer4)
        answerText4.setOnClickListener(this)
        findViewById<View>(R.id.rel_meaning_4).setOnClickListener(this)
        questionText = findViewById(R.id.text_word_1)
        findViewById<View>(R.id.btn_continue_1).setOnClickListener(this)
        answerLayout1 = findViewById(R.id.rel_meaning_1)
        answerLayout2 = findViewById(R.id.rel_meaning_2)
        answerLayout3 = findViewById(R.id.rel_meaning_3)
        answerLayout4 = findViewById(R.id.rel_meaning_4)
        spellingText = findViewById(R.id.text_word_3)
        findViewById<View>(R.id.btn_continue_3).setOnClickListener(this)
        listenAudioButton = findViewById(R.id.btn_play_audio_3)
        listenAudioButton.setOnClickListener(this)
        listenAudioButton2 = findViewById(R.id.btn_play_audio_4)
        listenAudioButton2.setOnClickListener(this)
        listenWordText = findViewById(R.id.text_word_4)
        findViewById<View>(R.id.btn_speak).setOnClickListener(this)
        findViewById<View>(R.id.btn_continue_4).setOnClickListener(this)
        resultText = findViewById(R.id.text_info_6)
        findViewById<View>(R.id.btn_later).setOnClickListener(this)
        findViewById<View>(R.id.btn_continue_6).setOnClickListener(this)
        progressBar = findViewById(R.id.progressBar1)
        // Shows the page requested by the caller.
        viewFlipper.setDisplayedChild(page)
        AppSettings.initDynamicDb(this)

        // Resume path: loads the topic's distractor pool and the session's words with their stored
        // done flags, so the progress bar starts at the flags already counted.
        if (sessionId > 0) {
            allWords = AppSettings.getFixedDb()!!.getRandomDefinitions(topicId!!)
            selectedWords = AppSettings.getFixedDb()!!.getLearningProgress(sessionId!!)
            if (selectedWords != null) Collections.shuffle(selectedWords)
            progressBar.max = stagesPerWord * selectedWords!!.size
            progressBar.progress = countLearned(selectedWords!!)
            // Normal resume prepares testWords and opens the review page, where continuing starts
            // the test stages; review-only mode just lists the words.
            if(!reviewOnly){
                buildReviewList()
                showSelectedReview()
            }
            else{
                titleText.text = "Words List"
                findViewById<TextView>(R.id.btn_continue_review).text = "CLOSE"
                showReviewList()
            }
        } else {
            // New lesson: the topic radio labels show how many words of each topic are completed.
            val stats = AppSettings.getFixedDb()!!.getTopicStats()
            findViewById<RadioButton>(R.id.rad_core_vocab).text = "Core (${stats.core} words completed)"
            findViewById<RadioButton>(R.id.rad_ielts_vocab).text = "IELTS (${stats.ielts} words completed)"
            findViewById<RadioButton>(R.id.rad_toeic_vocab).text = "TOEIC (${stats.toeic} words completed)"
            titleText.text = "Initialize your lesson"
        }
        currentIndex = 0
    }

    /**
     * Divides pixel counts by dpi on each axis and applies Pythagoras; e.g. 1080 by 1920 pixels at
     * 400 dpi gives 2.7 and 4.8 inches, so sqrt(7.29 + 23.04) is about 5.51 inches.
     */
    private fun screenDiagonalInches(): Double { //find screen size for text sizing
        val displayMetrics = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels.toDouble()
        val height = displayMetrics.heightPixels.toDouble()
        val widthDpi = displayMetrics.xdpi.toDouble()
        val heightDpi = displayMetrics.ydpi.toDouble()
        val widthInches = width / widthDpi
        val heightInches = height / heightDpi
        return Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))
    }

    /**
     * Wraps around, e.g. with 5 words index 4 moves to 0.
     */
    private fun nextWord() {
        currentIndex = if (currentIndex < questionWords!!.size - 1) currentIndex + 1 else 0 //infinite looping
        showCurrentWord()
    }

    private fun closeActivity(){
        finish()
    }

    /**
     * Starts the first stage that has pending words; each build call replaces its list before the
     * size check, so the check sees the current flags. When every stage is empty it goes straight
     * to the result.
     */
    private fun startReviewPhase() {
        buildTranslationTests()
        if (translationTests!!.size > 0) {// translation challenge available
            startTranslationTest()
            return
        }
        buildEnglishTests()
        if (englishTests!!.size > 0) {
            startEnglishTest()
            return
        }
        buildReviewList()
        if (testWords!!.size > 0) { // listening challenge available
            startListenTest()
            return
        }
        showResult()
    }

    /**
     * Moves to the next translation question or, after the last one, falls through the remaining
     * stages in the same order as startReviewPhase. The options are re-enabled because
     * checkAnswer1 disabled them.
     */
    private fun advanceTranslationTest() {
        if (translationIndex < translationTests!!.size - 1) {
            translationIndex++
            showTranslationQuestion()
        } else {
            buildEnglishTests()
            if (englishTests!!.size > 0) {
                startEnglishTest()
            } else {
                buildReviewList()
                if (testWords!!.size > 0) {
                    startListenTest()
                } else {
                    showResult()
                }
            }
        }
        setOptionsEnabled(true)
    }

    /**
     * Same progression for the English quiz, followed by listening and then the result.
     */
    private fun advanceEnglishTest() {
        if (englishIndex < englishTests!!.size - 1) {
            englishIndex++
            showEnglishQuestion()
            setOptionsEnabled(true)
        } else {
            buildReviewList()
            if (testWords!!.size > 0) {
                startListenTest()
            } else {
                showResult()
            }
        }
    }

    /**
     * Continue moves on even when the current word is unfinished; unfinished words then appear in
     * the missed list on the result page.
     */
    private fun advanceListenTest() {
        if (listenIndex < testWords!!.size - 1) {
            listenIndex++
            showListenQuestion()
        } else {
            showResult()
        }
    }

    /**
     * An empty missed-words text means every selected word has all three flags; only then is the
     * session marked with status 1 in the database.
     */
    private fun showResult() {
        val missed = buildMissedWordsText()
        val message: String
        if (missed.equals("", ignoreCase = true)) {
            message = "AWESOME\n\nYou've finished all tests successfully.\n\nLearn again if you forget any words."
            allFinished = true
            AppSettings.getFixedDb()!!.updateLearningStatus(sessionId, 1)
        } else {
            message = "GOOD\n\nThese are the words you have not finished.\n\n${missed}\n\nLet's try again."
            allFinished = false
        }
        resultText!!.text = message
        viewFlipper.setDisplayedChild(resultPageIndex)
    }

    /**
     * Page 3 is shared with the English quiz; testMode tells onClick which checker to use.
     */
    private fun startTranslationTest() {
        translationIndex = 0
        testMode = 1
        titleText.text = "Choose correct translation"
        viewFlipper.setDisplayedChild(3)
        showTranslationQuestion()
    }

    private fun startEnglishTest() {
        englishIndex = 0
        testMode = 2
        titleText.text = "Choose correct english word"
        viewFlipper.setDisplayedChild(3)
        showEnglishQuestion()
    }

    private lateinit var listenWordText: TextView

    /**
     * The listening quiz uses page 4.
     */
    private fun startListenTest() {
        listenIndex = 0
        testMode = 3
        titleText.text = "Listen and build correct word"
        viewFlipper.setDisplayedChild(4)
        showListenQuestion()
    }

    /**
     * questionWords gives the browsing order; allWords is the pool from which wrong options are
     * drawn.
     */
    private fun loadWords() {
        questionWords = AppSettings.getFixedDb()!!.getUnlearntWords(topicId)
        if (questionWords != null) Collections.shuffle(questionWords)
        allWords = AppSettings.getFixedDb()!!.getRandomDefinitions(topicId!!)
    }

    /**
     * The red background is reverted on the next letter tap by checkLetterButton.
     */
    private fun markWrong(b: Button) {
        b.setBackgroundResource(R.drawable.button0_wrong)
    }

    /**
     * Also reached from the result page when words remain, so another round starts from the review
     * list.
     */
    private fun showSelectedReview() {
        viewFlipper.setDisplayedChild(2)
        titleText.text = "Good! Now review your selected words"
        showReviewList()
    }

    /**
     * Builds a fresh adapter over selectedWords each time, so the list reflects the current
     * selection.
     */
    private fun showReviewList() {
        try {
            adapter = WordAdapter(this, R.layout.row_effective_word, selectedWords!!)
            reviewList!!.setAdapter(adapter)
        }
        catch(e: Exception){}
    }

    /**
     * Clears the right and wrong tints from the previous question and re-enables the options.
     */
    private fun resetOptionBackgrounds() {
        answerLayout1.setBackgroundResource(R.drawable.btn_answer)
        answerLayout2.setBackgroundResource(R.drawable.btn_answer)
        answerLayout3.setBackgroundResource(R.drawable.btn_answer)
        answerLayout4.setBackgroundResource(R.drawable.btn_answer)
        setOptionsEnabled(true)
    }

    /**
     * Marks the browsed word as selected so revisiting it shows the disabled SELECTED state, and
     * adds duplicate() of it to selectedWords. When the count reaches wordsToSelect (e.g. the 8th
     * of 8), the session is created and the review page opens.
     */
    private fun selectWord() {
        if (selectedWords!!.size < wordsToSelect) {
            questionWords!!.get(currentIndex).isSelected = true

            selectedWords!!.add(questionWords!!.get(currentIndex).duplicate())
            selectButton!!.setBackgroundResource(R.drawable.btn_selected)
            selectButton.setText("SELECTED")
            selectButton.setEnabled(false)
            titleText.text = "${selectedWords!!.size}/$wordsToSelect Words Selected"
            if (selectedWords!!.size == wordsToSelect) {
                // testWords refers to the same list as selectedWords until buildReviewList
                // replaces it.
                testWords = selectedWords
                // Later saveProgress calls use this new session id.
                sessionId = AppSettings.getFixedDb()!!.createLearningSession(selectedWords!!, topicId!!)
                viewFlipper.setDisplayedChild(2)
                titleText.text = "Good! Now review your selected words"
                showReviewList()
            }
        }
    }

    /**
     * Shows the word as the question and its four options in AnswerSet order, which
     * buildTranslationTests has already shuffled.
     */
    private fun showTranslationQuestion() {
        resetOptionBackgrounds()
        val t = translationTests!!.get(translationIndex)
        questionText.text = t.vocab.word
        answerText1.text = t.answers[0]
        answerText2.text = t.answers[1]
        answerText3.text = t.answers[2]
        answerText4.text = t.answers[3]
    }

    /**
     * The reverse quiz shows the meaning and offers four English words.
     */
    private fun showEnglishQuestion() {
        resetOptionBackgrounds()
        val t = englishTests!!.get(englishIndex)
        questionText.text = t.vocab.meaning
        answerText1.text = t.answers[0]
        answerText2.text = t.answers[1]
        answerText3.text = t.answers[2]
        answerText4.text = t.answers[3]
    }

    /**
     * Ignores out-of-range indices; the select button's look and enabled state follow the word's
     * isSelected flag.
     */
    private fun showCurrentWord() {
        if (currentIndex >= 0 && currentIndex < questionWords!!.size) {
            val incomingWord = questionWords!!.get(currentIndex)
            titleText!!.text = "${selectedWords!!.size}/$wordsToSelect words selected"
            wordText.text = incomingWord.word
            definitionText!!.text = incomingWord.meaning
            if (incomingWord.isSelected) {
                selectButton.setBackgroundResource(R.drawable.btn_selected)
                selectButton.setText("SELECTED")
                selectButton.setEnabled(false)
            } else {
                selectButton.setBackgroundResource(R.drawable.btn_select)
                selectButton.setText("SELECT")
                selectButton.setEnabled(true)
            }
        }
    }

    /**
     * Shows one underscore per letter of the trimmed, uppercased word and builds one button per
     * letter, keeping repeated letters. Decoy letters that do not occur in the word are added
     * until there are 20 buttons; e.g. "CAT" gets 17 of the 23 letters outside the word. A word of
     * 20 or more letters gets no decoys.
     */
    private fun showListenQuestion(){
        val currentWord = testWords!!.get(listenIndex).word
        val w = currentWord.trim { it <= ' ' }.uppercase()
        maskedWord = padWithUnderscores(w.length, "")
        spellingText.text = maskedWord
        spellingText.setTextColor(resources.getColor(R.color.colorWordText))

        val letters = ArrayList(w.map { it.toString() })

        // pad with random extra letters up to 20 buttons
        if(letters.size < 20){
            val diff = 20 - letters.size
            var addedCount = 0
            // The alphabet copy is shuffled each time, so the decoy letters change from question
            // to question.
            val letterList = ArrayList(Arrays.asList(*alphabet))
            Collections.shuffle(letterList)
            for (alphabetVal in letterList) {
                if(addedCount >= diff) break
                if(!letters.contains(alphabetVal)){
                    letters.add(alphabetVal)
                    addedCount++
                }
            }
        }

        // Shuffling mixes the word's own letters in with the decoys.
        Collections.shuffle(letters)
        letterFlow.removeAllViews()
        for (letter in letters) {
            addLetterButton(letter)
        }
    }

    /**
     * Turns a bare file name into the audio URL and streams it.
     */
    private fun playAudioFile(audioFile: String, sender: ImageButton){
        val uri = buildAudioUrl(audioFile)
        playAudio(uri)
    }

    /**
     * The file name is the word itself with ".mp3" appended.
     */
    private fun playVocabAudio(w: VocabWord, sender: ImageButton){
        val audioFile = w!!.word + ".mp3"
        val uri = buildAudioUrl(audioFile)
        playAudio(uri)
    }

    /**
     * Puts the file under a folder named after its first character, case kept, e.g. "apple.mp3"
     * becomes base + "a/apple.mp3".
     */
    private fun buildAudioUrl(fileName: String): String{
        val host = "https://audio.example"
        val audioLocation = "/enwords/"
        val baseUrl = host + audioLocation
        val characterDir = fileName.substring(0, 1)
        return baseUrl + characterDir + "/" + fileName
    }

    /**
     * Shows an alert when offline and returns without starting anything if a stream is already
     * active. Otherwise it sets the source through the setDataSource(Context, Uri, Map) overload,
     * obtained by reflection, so a User-Agent header is sent, then prepares asynchronously and
     * starts in the prepared callback.
     */
    public fun playAudio(audioUrl: String){
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Internet unavailable.")
                return
            }
            if(isPlaying) {
                return
            }
            // Set before preparing, so taps made while the stream buffers are ignored.
            isPlaying = true
            mediaPlayer = MediaPlayer()
            val uri = Uri.parse(audioUrl)
            var method: Method? = null
            method = mediaPlayer.javaClass.getMethod("setDataSource", Context::class.java, Uri::class.java, Map::class.java)
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"
            method!!.invoke(mediaPlayer, this, uri, headers)
            // Releasing on completion frees the player and lets the next tap play again.
            mediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp ->
                isPlaying = false
                mp.release()
            })
            mediaPlayer.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp ->
                mp.start()
            })
            // Returning false means the error was not handled by this listener.
            mediaPlayer.setOnErrorListener(MediaPlayer.OnErrorListener{ mp, what, extra ->
                isPlaying = false
                mp.release()
                false
            })
            mediaPlayer.prepareAsync()
        }
        catch(e: Exception){
            // Clears the guard when setup throws, so a later tap can try again.
            isPlaying = false
        }
    }

    /**
     * Appends underscores up to requiredLength, e.g. length 5 and "CA" give "CA___"; a word
     * already that long or longer is returned unchanged.
     */
    private fun padWithUnderscores(requiredLength: Int, word: String): String {
        var w = word
        val paddingLength = requiredLength - w.length
        for (i in 0 until paddingLength) {
            w += "_"
        }
        return w
    }

    /**
     * After a wrong pick, tints the first option whose text equals the word's meaning, ignoring
     * case, with the correct-answer colour.
     */
    private fun highlightCorrectMeaning1() {
        val answer1 = answerText1.text.toString()
        if (answer1.equals(translationTests!!.get(translationIndex).vocab.meaning, ignoreCase = true)) {
            answerLayout1.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer2 = answerText2.text.toString()
        if (answer2.equals(translationTests!!.get(translationIndex).vocab.meaning, ignoreCase = true)) {
            answerLayout2.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer3 = answerText3.text.toString()
        if (answer3.equals(translationTests!!.get(translationIndex).vocab.meaning, ignoreCase = true)) {
            answerLayout3.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer4 = answerText4.text.toString()
        if (answer4.equals(translationTests!!.get(translationIndex).vocab.meaning, ignoreCase = true)) {
            answerLayout4.setBackgroundColor(Color.rgb(149, 250, 145))
        }
    }

    /**
     * Same as highlightCorrectMeaning1, but compares the options with the English word.
     */
    private fun highlightCorrectMeaning2() {
        val answer1 = answerText1.text.toString()
        if (answer1.equals(englishTests!!.get(englishIndex).vocab.word, ignoreCase = true)) {
            answerLayout1.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer2 = answerText2.text.toString()
        if (answer2.equals(englishTests!!.get(englishIndex).vocab.word, ignoreCase = true)) {
            answerLayout2.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer3 = answerText3.text.toString()
        if (answer3.equals(englishTests!!.get(englishIndex).vocab.word, ignoreCase = true)) {
            answerLayout3.setBackgroundColor(Color.rgb(149, 250, 145))
            return
        }
        val answer4 = answerText4.text.toString()
        if (answer4.equals(englishTests!!.get(englishIndex).vocab.word, ignoreCase = true)) {
            answerLayout4.setBackgroundColor(Color.rgb(149, 250, 145))
        }
    }

    /**
     * Sets the stage's done flag on the tested word, saves it under the current session and topic,
     * then recounts the progress bar. In mode 3 the word comes from testWords, whose entries are
     * the same objects as in selectedWords, so the recount includes the new flag.
     */
    private fun recordAnswer(mode: Int) {
        var wordObject: VocabWord? = null
        if (mode == 1) {
            wordObject = translationTests!!.get(translationIndex).vocab
            wordObject!!.isTranslationDone = true
            AppSettings.getFixedDb()!!.saveProgress(wordObject, sessionId!!, topicId!!)
        } else if (mode == 2) {
            wordObject = englishTests!!.get(englishIndex).vocab
            wordObject!!.isEnglishDone = true
            AppSettings.getFixedDb()!!.saveProgress(wordObject, sessionId!!, topicId!!)
        } else if (mode == 3) {
            wordObject = testWords!!.get(listenIndex)
            wordObject!!.isListenDone = true
            AppSettings.getFixedDb()!!.saveProgress(wordObject, sessionId!!, topicId!!)
        }
        progressBar!!.progress = countLearned(selectedWords!!)
    }

    /**
     * The isEnabled check allows one answer per question, because the options stay disabled until
     * Continue. A tap on either the text or its container arrives here with the text view. A right
     * answer is tinted and recorded; a wrong one is tinted in the other colour and the right
     * option is shown.
     */
    private fun checkAnswer1(answerText: TextView, containerLayout: RelativeLayout) {
        if (!answerText.isEnabled) return
        val answer = answerText.text.toString()
        val result = answer.equals(translationTests!!.get(translationIndex).vocab.meaning, ignoreCase = true)
        if (result) {
            containerLayout.setBackgroundColor(Color.rgb(149, 250, 145))
            recordAnswer(1)
        } else {
            containerLayout.setBackgroundColor(Color.rgb(255, 195, 186))
            highlightCorrectMeaning1()
        }
        setOptionsEnabled(false)
    }

    /**
     * Meaning-to-word version; it compares the tapped text with the English word.
     */
    private fun checkAnswer2(answerText: TextView, containerLayout: RelativeLayout) {
        if (!answerText.isEnabled) return
        val answer = answerText.text.toString()
        val result = answer.equals(englishTests!!.get(englishIndex).vocab.word, ignoreCase = true)
        if (result) {
            containerLayout.setBackgroundColor(Color.rgb(149, 250, 145))
            recordAnswer(2)
        } else {
            containerLayout.setBackgroundColor(Color.rgb(255, 195, 186))
            highlightCorrectMeaning2()
        }
        setOptionsEnabled(false)
    }

    /**
     * Keeps only words without the listening flag, in random order.
     */
    private fun buildReviewList() { //array of test records for testing
        testWords = ArrayList()
        for (w in selectedWords!!) {
            if (!w.isListenDone) testWords!!.add(w)
        }
        Collections.shuffle(testWords)
    }

    /**
     * Each word still lacking the translation flag gets its own meaning plus up to three meanings
     * of other words, taken from the front of the shuffled pool while skipping entries spelled
     * like the word. The options are shuffled so the right one has no fixed position.
     */
    private fun buildTranslationTests() {
        translationTests = ArrayList()
        for (w in selectedWords!!) {
            if (w.isTranslationDone) continue
            val options = ArrayList<String>()
            options.add(w.meaning)
            // The pool is reshuffled for each word so questions get different wrong options.
            if (allWords != null) Collections.shuffle(allWords)
            var optionCounter = 0
            for (c in allWords!!) {
                if (c.word.equals(w.word, ignoreCase = true)) continue
                options.add(c.meaning)
                optionCounter++
                if (optionCounter >= 3) break
            }
            Collections.shuffle(options)
            val t = AnswerSet(w, options)
            translationTests!!.add(t)
        }
        Collections.shuffle(translationTests)
    }

    /**
     * Mirrors buildTranslationTests; it skips pool entries with the same meaning, so no second
     * correct word appears among the options.
     */
    private fun buildEnglishTests() {
        englishTests = ArrayList()
        for (w in selectedWords!!) {
            if (w.isEnglishDone) continue
            val options = ArrayList<String>()
            options.add(w.word)
            if (allWords != null) Collections.shuffle(allWords)
            var counter = 0
            for (c in allWords!!) {
                if (c.meaning.equals(w.meaning, ignoreCase = true)) continue
                options.add(c.word)
                counter++
                if (counter >= 3) break
            }
            Collections.shuffle(options)
            val t = AnswerSet(w, options)
            englishTests!!.add(t)
        }
        Collections.shuffle(englishTests)
    }

    /**
     * Collects, without repeats, the words missing the translation, English or listening flag, in
     * that order, and joins them with commas. E.g. ["cat", "dog"] builds "cat, dog, ", which trims
     * to "cat, dog," and loses its last character to give "cat, dog". It returns an empty string
     * when nothing is missing.
     */
    private fun buildMissedWordsText(): String {
        val missed = ArrayList<String>()
        for (w in selectedWords!!) {
            if (w.isTranslationDone) continue
            if (!missed.contains(w.word)) missed.add(w.word)
        }
        for (w in selectedWords!!) {
            if (w.isEnglishDone) continue
            if (!missed.contains(w.word)) missed.add(w.word)
        }
        for (w in testWords!!) {
            if (w.isListenDone) continue
            if (!missed.contains(w.word)) missed.add(w.word)
        }
        var text = ""
        if (missed.size > 0) {
            for (m in missed!!) {
                text += "${m}, "
            }
            text = text.trim { it <= ' ' }
            // Drops the trailing comma that remains after trimming.
            text = text.substring(0, text.trim { it <= ' ' }.length - 1)
        }
        return text
    }

    /**
     * Adds one for each done flag set on each word, including isSpellingDone.
     */
    private fun countLearned(selectedWords: ArrayList<VocabWord>): Int {
        var counter = 0
        for (w in selectedWords) {
            if (w.isTranslationDone) counter++
            if (w.isEnglishDone) counter++
            if (w.isListenDone) counter++
            if (w.isSpellingDone) counter++
        }
        return counter
    }

    /**
     * Only the text views are toggled; container taps still reach the checkers, which test the
     * text view's enabled state.
     */
    private fun setOptionsEnabled(enabled: Boolean) {
        answerText1.setEnabled(enabled)
        answerText2.setEnabled(enabled)
        answerText3.setEnabled(enabled)
        answerText4.setEnabled(enabled)
    }

    /**
     * Each button is square, with a side of 30sp converted to pixels plus 18 on screens of 4.7
     * inches or less and 35 otherwise; e.g. if spToPixels returns 90, a 5.5-inch screen gets
     * 125-pixel buttons.
     */
    private fun addLetterButton(letter: String) {

        val adjust = if(screenSize <= 4.7f) 18 else 35
        val button = Button(this)
        button.setText(letter.uppercase())

        button!!.setTypeface(TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this))
        button!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        button!!.setTextColor(Color.rgb(52, 53, 54))
        button!!.setPadding(0,0,2,0)
        button!!.setBackgroundResource(R.drawable.char_button)
        val textSize = AppSettings.spToPixels(30F, this)
        val size = textSize + adjust
        val param = FlowLayout.LayoutParams(size, size)
        param.setMargins(10, 10, 0, 0)
        button.setLayoutParams(param)
        button.setGravity(Gravity.CENTER)
        // The listener passes its own button so a correct tap can hide exactly that button.
        button!!.setOnClickListener {
            checkLetterButton(button!!)
        }
        letterFlow.addView(button)
    }

    /**
     * Ignores taps once the word is complete. A tap counts as correct when the letters so far plus
     * this letter, lowercased, form a prefix of the answer; e.g. for "cat" with mask "C__",
     * tapping "A" gives "ca" and the mask becomes "CA_". Completing the word colours it and
     * records the listening flag.
     */
    private fun checkLetterButton(button: Button) {
        if(lastWrongButton != null){ lastWrongButton!!.setBackgroundResource(R.drawable.char_button) }
        if(!maskedWord!!.contains("_")) return
        val correctWord = testWords!!.get(listenIndex).word.trim { it <= ' ' }
        val letter = button!!.text.toString()
        // The mask holds uppercase button letters, so both sides are lowercased before the prefix
        // test.
        val typedWord = (maskedWord!!.replace("_", "") + letter).lowercase()
        val partialMatch = correctWord.lowercase().startsWith(typedWord)
        if(partialMatch){
            hideButton(button)
            // Uses the trimmed answer's length, the same length showListenQuestion used for the
            // first mask.
            maskedWord = padWithUnderscores(correctWord.length, maskedWord!!.replace("_", "") + letter)
            spellingText.text = maskedWord
            if(!maskedWord!!.contains("_")){
                spellingText.setTextColor(resources.getColor(R.color.colorWordTextCompleted))
                recordAnswer(3)
            }
        }
        else{
            lastWrongButton = button
            markWrong(button)
        }
    }

    private fun hideButton(button: Button){
        // INVISIBLE keeps the button's space, so the remaining buttons do not shift in the flow
        // layout.
        button.setVisibility(View.INVISIBLE)
    }

    /**
     * Single click handler for every page, dispatched by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_select -> selectWord()
            R.id.btn_previous -> {
                // Wraps from the first word to the last.
                currentIndex = if (currentIndex > 0) currentIndex - 1 else questionWords!!.size - 1 //infinite looping
                showCurrentWord()
            }
            R.id.btn_next -> nextWord()
            R.id.relBack -> WordsSelectVC@finish()
            R.id.btn_continue_init -> {
                // If no topic radio is checked, topicId keeps its previous value.
                if (topicGroup.getCheckedRadioButtonId() == R.id.rad_core_vocab) topicId = 0 else if (topicGroup.getCheckedRadioButtonId() == R.id.rad_ielts_vocab) topicId = 1 else if (topicGroup.getCheckedRadioButtonId() == R.id.rad_toeic_vocab) topicId = 2
                loadWords()
                // When no unlearnt words remain, only the alert is shown and the flipper stays on
                // the setup page.
                if (AppSettings.getFixedDb()!!.getUnlearntCount(topicId) <= 0) {
                    AppSettings.showErrorAlert(this, "You completed all words of this set. " +
                            "Please learn again to make sure that you remembered them, or select another vocabulary set.")
                } else {
                    viewFlipper.setDisplayedChild(1)
                    if (countGroup!!.getCheckedRadioButtonId() == R.id.rad_8_words) wordsToSelect = 8 else if (countGroup!!.getCheckedRadioButtonId() == R.id.rad_12_words) wordsToSelect = 12 else if (countGroup!!.getCheckedRadioButtonId() == R.id.rad_15_words) wordsToSelect = 15 else if (countGroup!!.getCheckedRadioButtonId() == R.id.rad_20_words) wordsToSelect = 20
                    // Caps the count at what is available, e.g. 8 chosen with only 5 unlearnt
                    // words gives 5.
                    if (questionWords!!.size < wordsToSelect) wordsToSelect = questionWords!!.size
                    titleText!!.text = "${selectedWords!!.size}/$wordsToSelect words selected"
                    showCurrentWord()
                }
                // The progress bar is reset whether or not the selection page opened.
                progressBar.max = stagesPerWord * wordsToSelect
                progressBar.progress = 0
            }
            // In review-only mode this button closes the activity; otherwise it starts the first
            // pending test stage.
            R.id.btn_continue_review -> {
                if(reviewOnly) {
                    closeActivity()
                }
                else  {
                    startReviewPhase()
                }
            }
            R.id.btn_later -> {
                closeActivity()
            }
            // Goes back to the review list for another round unless every word finished all
            // stages.
            R.id.btn_continue_6 -> {
                if (!allFinished) showSelectedReview() else closeActivity()
            }
            // The option text and its container both route to the same checker; the quiz stage
            // comes from testMode.
            R.id.text_answer1, R.id.rel_meaning_1 -> {
                when (testMode) {
                    1 -> checkAnswer1(answerText1, answerLayout1)
                    2 -> checkAnswer2(answerText1, answerLayout1)
                }
            }
            R.id.text_answer2, R.id.rel_meaning_2 -> {
                when (testMode) {
                    1 -> checkAnswer1(answerText2, answerLayout2)
                    2 -> checkAnswer2(answerText2, answerLayout2)
                }
            }
            R.id.text_answer3, R.id.rel_meaning_3 -> {
                when (testMode) {
                    1 -> checkAnswer1(answerText3, answerLayout3)
                    2 -> checkAnswer2(answerText3, answerLayout3)
                }
            }
            R.id.text_answer4, R.id.rel_meaning_4 -> {
                when (testMode) {
                    1 -> checkAnswer1(answerText4, answerLayout4)
                    2 -> checkAnswer2(answerText4, answerLayout4)
                }
            }
            // The shared quiz page's continue button advances whichever quiz testMode names.
            R.id.btn_continue_1 -> {
                when (testMode) {
                    1 -> advanceTranslationTest()
                    2 -> advanceEnglishTest()
                }
            }
            R.id.btn_continue_3 -> {
                advanceListenTest()
            }
            // Replays the word currently being spelled.
            R.id.btn_play_audio_3 -> {
                val audioFile = testWords!!.get(listenIndex).word + ".mp3"
                playAudioFile(audioFile, listenAudioButton)
            }
            // Plays the word currently shown on the selection page.
            R.id.btn_play -> {
                val audioFile = questionWords!![currentIndex].word + ".mp3"
                playAudioFile(audioFile, playButton)
            }
        }
    }
}
