/*
 * Runs a word chain game in which the CPU and the player take turns, and each word must start with
 * the last letter of the word before it. nextCpuTurn picks the CPU's word, scores it, shows the
 * letter the player needs and starts the GameTimer. submit_click checks the player's word, records
 * and scores it, then calls nextCpuTurn again. When the timer runs out, or the CPU finds no word,
 * a dialog can call restartGame, which resets scores, used flags and the words database's
 * used-word list before the CPU opens again. onCreate must bind the views, initialise AppSettings'
 * database and build the timer before the first nextCpuTurn.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import com.ixtebex.englishlisteningpractice.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

class WordChainVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Counts down one player turn and redraws the remaining whole seconds on each tick, using
     * integer division: 16950 ms shows 16.
     */
    private inner class GameTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            timeView.setText(
                Html.fromHtml(
                    "<b><font color='#ffffff'>Time </font><font color='Yellow'>" +
                        millisUntilFinished / 1000 +
                        "</font></b>"
                )
            )
        }

        override fun onFinish() {
            timeView.setText(Html.fromHtml("<b><font color='#ffffff'>Time </font><font color='Yellow'>0</font></b>"))
            // The game-over dialog opens only while isGameOver is false.
            if (!isGameOver) {
                cancel()
                showGameOverDialog()
            }
        }
    }

    private lateinit var cpuWordView: TextView
    private lateinit var userWordView: TextView
    private lateinit var infoView: TextView
    private lateinit var inputView: TextView
    private lateinit var errorView: TextView
    private lateinit var scoreView: TextView
    private lateinit var timeView: TextView

    private lateinit var cpuWord: String
    private lateinit var userWord: String

    private var cpuScore = 0
    private var playerScore = 0
    private var isGameOver = false

    /**
     * Stays null until loadWords runs, then holds the shuffled entries from the bundled asset;
     * each entry's used flag keeps the CPU from picking it twice in one game.
     */
    private var words: MutableList<WordEntry>? = null

    private lateinit var timer: GameTimer
    /**
     * A 17000 ms turn ticking every 100 ms redraws the label ten times a second, though the number
     * shown changes only once per second.
     */
    private val timeLimitMillis = 17000
    private val tickMillis = 100

    private inner class WordEntry(val word: String) {
        var used: Boolean = false
    }

    private fun updateScoreView() {
        scoreView.text = " CPU: $cpuScore    |    You: $playerScore"
    }

    // Words starting with x, y or z come from the bundled list; mark the matching entry as used
    private fun markWordUsed(word: String) {
        if (word.lowercase(Locale.getDefault()).startsWith("x") ||
            word.lowercase(Locale.getDefault()).startsWith("y") ||
            word.lowercase(Locale.getDefault()).startsWith("z")
        ) {
            if (words != null) {
                for (entry in words!!) {
                    // Only the first matching entry is marked, so a duplicate line in the asset
                    // would stay available to the CPU.
                    if (entry.word.lowercase(Locale.getDefault()).equals(word.lowercase(Locale.getDefault()), ignoreCase = true)) {
                        entry.used = true
                        break
                    }
                }
            }
        }
    }

    /**
     * Both buttons share okListener, which restarts only on the positive button; "No" just closes
     * the dialog and leaves the finished round on screen.
     */
    private fun showGameOverDialog() {
        val okListener = DialogInterface.OnClickListener { dialog, id ->
            if (id == AlertDialog.BUTTON_POSITIVE) {
                restartGame()
                dialog.dismiss()
            }
        }

        // Skips building the dialog when the activity is already finishing.
        if (!this.isFinishing) {
            val alertBuilder = AlertDialog.Builder(
                this,
                R.style.MyAlertDialogStyle
            )
            // Back restarts the game instead of leaving a
            // dialog-less screen with no running turn. Returning true consumes every key while the
            // dialog is up.
            alertBuilder.setOnKeyListener { dialog, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    restartGame()
                    dialog.dismiss()
                }
                true
            }

            alertBuilder.setMessage(
                "GAME OVER! \n" +
                    "Your score: " + playerScore + "\n" +
                    "CPU's score: " + cpuScore + "\n" +
                    "Do you want to play again?"
            )
                .setPositiveButton("Yes", okListener)
                .setNegativeButton("No", okListener)
                .show()
        }
    }

    /**
     * Reads db/xwords.txt line by line into words, then shuffles it. Any exception is swallowed,
     * so words keeps whatever was read before the failure, possibly an empty list rather than
     * null.
     */
    private fun loadWords() {
        try {
            words = ArrayList()

            var line: String?

            val input = assets.open("db/xwords.txt")
            val reader = BufferedReader(InputStreamReader(input))

            while ((reader.readLine().also { line = it }) != null) {
                // The trim predicate strips spaces and control characters, including a trailing
                // '\r' from CRLF line endings.
                words!!.add(WordEntry(line!!.trim { it <= ' ' }))
            }
            input.close()
            reader.close()
            words!!.shuffle()
        } catch (e: Exception) {
        }
    }

    /**
     * Chooses and displays the CPU's reply to the current user word, or ends the round with a win
     * dialog when no reply exists.
     */
    private fun nextCpuTurn() {
        var lastChar: String

        // Detect last char from user's word
        val userText = userWordView.text.toString().trim { it <= ' ' }
        // On the first turn the user word is empty, so the CPU starts from "S"; otherwise "apple"
        // gives "e".
        lastChar = if (userText.isNotEmpty()) {
            userWordView.text.toString().substring(userText.length - 1).lowercase(Locale.getDefault())
        } else {
            "S"
        }

        cpuWord = ""
        // For x, y or z, takes the first unused entry in the shuffled local list that starts with
        // that lowercase letter and marks it used; every other letter is sent to the words
        // database.
        if (lastChar.equals("x", ignoreCase = true) ||
            lastChar.equals("y", ignoreCase = true) ||
            lastChar.equals("z", ignoreCase = true)
        ) {
            for (entry in words!!) {
                if (!entry.used && entry.word.startsWith(lastChar)) {
                    entry.used = true
                    cpuWord = entry.word
                    break
                }
            }
        } else {
            cpuWord = AppSettings.getWordsDb()!!.getRandomWordStartingWith(lastChar).trim { it <= ' ' }
        }

        // An empty word means neither source had a reply. The dialog is not cancelable, so the
        // player must restart or close the activity.
        if (cpuWord.isEmpty()) {
            val btnListener =
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        restartGame()
                        dialog.dismiss()
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        finish()
                    }
                }

            if (!this.isFinishing) {
                AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(
                        "AWESOME! CPU cannot find any words.\n" +
                            "Your score: " + playerScore + "\n" +
                            "CPU's score: " + cpuScore + "\n" +
                            "Do you want to play again?."
                    )
                    .setPositiveButton("Yes", btnListener)
                    .setNegativeButton("No", btnListener)
                    .setCancelable(false)
                    .show()
            }
        } else {
            cpuWordView.text = cpuWord.uppercase(Locale.getDefault())

            // Type 0 stores the word as the CPU's, so isMyWord later rejects it from the player
            // and showWordList(0) lists it.
            AppSettings.getWordsDb()!!.addMyWord(cpuWord.lowercase(Locale.getDefault()), 0) // 0 for cpu, 1 for user

            // Five points per letter: "zebra" adds 25.
            cpuScore += cpuWord.length * 5
            updateScoreView()

            // The player's required letter is the CPU word's last letter, upper-cased for display:
            // "zebra" asks for A.
            val last = cpuWord.substring(cpuWord.length - 1).uppercase(Locale.getDefault())
            infoView.setText(Html.fromHtml("Type a word starting with <b>$last</b>"))

            // The countdown begins only once the CPU word is on screen; submit_click and
            // restartGame cancel any earlier countdown first.
            timer.start()
        }
    }

    /**
     * Clears every used flag and reshuffles the list; if the asset was never loaded, it loads it
     * instead.
     */
    private fun resetWords() {
        if (this.words != null) {
            for (entry in this.words!!) {
                entry.used = false
            }
            words!!.shuffle()
        } else {
            loadWords()
        }
    }

    /**
     * Scores, used flags, the database's used-word list and both text fields are reset before the
     * timer is cancelled and a new CPU turn begins. Any exception is swallowed, which can leave
     * the game partly reset.
     */
    private fun restartGame() {
        try {
            cpuScore = 0
            playerScore = 0
            resetWords()

            updateScoreView()

            // Without this, words from the previous game would still count as used.
            AppSettings.getWordsDb()!!.clearMyWords()
            this.inputView.text = ""
            this.userWordView.text = ""
            timer.cancel()
            nextCpuTurn()
        } catch (e: Exception) {
        }
    }

    /**
     * Type 0 lists the CPU's recorded words and type 1 the player's, as stored by addMyWord.
     */
    private fun showWordList(type: Int) {
        val items = AppSettings.getWordsDb()!!.getMyWords(type).toTypedArray<CharSequence>()
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            this,
            R.style.MyAlertDialogStyle
        )
        builder.setNegativeButton("Close") { dialog, which -> dialog.dismiss() }

        if (type == 0) {
            builder.setTitle("CPU's words")
        } else {
            builder.setTitle("My words")
        }
        builder.setItems(items, null)

        val masterListDialog = builder.create()
        if (!this.isFinishing) {
            masterListDialog.show()
        }
    }

    /**
     * The text label and the image for each side open the same word list.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtWordsOfCPU -> wordsofcpu_click(v)
            R.id.imgCPU -> wordsofcpu_click(v)
            R.id.txtWordsOfMine -> wordsofmine_click(v)
            R.id.imgUser -> wordsofmine_click(v)
            R.id.cmdSubmit -> submit_click(v)
            R.id.relBack -> finish()
        }
    }

    /**
     * Views are bound before updateScoreView, the database is initialised before clearMyWords and
     * nextCpuTurn, and the timer is built before nextCpuTurn calls timer.start on the lateinit
     * field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_wordchain)

        window.statusBarColor = Color.parseColor("#65B7F5")

        val navTitle = findViewById<TextView>(R.id.txtNavTitle)
        navTitle.text = "Word Chain"

        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        cpuWordView = findViewById<TextView>(R.id.txtCPUWord)
        userWordView = findViewById<TextView>(R.id.txtUserWord)
        infoView = findViewById<TextView>(R.id.txtInfo)
        inputView = findViewById<TextView>(R.id.txtInput)
        errorView = findViewById<TextView>(R.id.txtError)
        scoreView = findViewById<TextView>(R.id.txtScore)
        timeView = findViewById<TextView>(R.id.txtTime)

        findViewById<TextView>(R.id.txtWordsOfCPU).setOnClickListener(this)
        findViewById<TextView>(R.id.txtWordsOfMine).setOnClickListener(this)
        findViewById<View>(R.id.imgCPU).setOnClickListener(this)
        findViewById<View>(R.id.imgUser).setOnClickListener(this)
        findViewById<View>(R.id.cmdSubmit).setOnClickListener(this)

        cpuScore = 0
        playerScore = 0

        updateScoreView()

        this.inputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Any edit clears the previous error or "Correct." message.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                errorView.text = ""
            }
        })

        // Enter or the Done action submits. Returning false lets the default editor handling
        // continue.
        inputView.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                submit_click(null)
            }
            false
        }

        AppSettings.initFixedDb(this)

        AppSettings.getWordsDb()!!.clearMyWords()

        loadWords()

        timer = GameTimer(timeLimitMillis.toLong(), tickMillis.toLong())

        nextCpuTurn()
    }

    override fun onDestroy() {
        // Cancelling here keeps onFinish from opening a dialog after the activity is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Checks the input in this order: at least 3 characters after trimming, the required starting
     * letter, presence in the words database, and not already used by either side. The first
     * failure shows a red message and leaves the timer running.
     */
    fun submit_click(v: View?) {
        val userWordLength = inputView.text.toString().trim { it <= ' ' }.length

        if (userWordLength <= 2) {
            errorView.setTextColor(Color.rgb(223, 58, 19))
            errorView.text = "Word must contain at least 3 characters."
            return
        }

        val userWordU = inputView.text.toString().uppercase(Locale.getDefault())
        // After the CPU plays "zebra", "APPLE" passes this check and "PEAR" fails with "Word must
        // start with 'A'."
        val requiredLetter = cpuWord.substring(cpuWord.length - 1).uppercase(Locale.getDefault())

        if (!userWordU.startsWith(requiredLetter)) {
            errorView.setTextColor(Color.rgb(223, 58, 19))
            errorView.text =
                "Word must start with '" + cpuWord.substring(cpuWord.length - 1).uppercase(
                    Locale.getDefault()
                ) + "'."
            return
        }

        if (!AppSettings.getWordsDb()!!.isWordInWords(inputView.text.toString())) {
            errorView.setTextColor(Color.rgb(223, 58, 19))
            errorView.text = "Word is wrong."
            return
        }

        if (AppSettings.getWordsDb()!!.isMyWord(inputView.text.toString().lowercase(Locale.getDefault()))) {
            errorView.setTextColor(Color.rgb(223, 58, 19))
            errorView.text = "You/CPU already used this word."
            return
        }

        // The turn stops here, only after every check has passed.
        timer.cancel()

        errorView.text = ""

        userWord = inputView.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
        userWordView.text = userWord.uppercase(Locale.getDefault())
        // Keeps the CPU from later picking the player's x, y or z word from the bundled list.
        markWordUsed(userWord)
        inputView.text = ""

        // Type 1 records the word as the player's for isMyWord and showWordList(1).
        AppSettings.getWordsDb()!!.addMyWord(userWord, 1) // 0 for cpu, 1 for user

        // "apple" adds 5 × 5 = 25 points.
        playerScore += userWord.length * 5
        updateScoreView()
        // errorView doubles as a status line, shown in green on success.
        errorView.text = "Correct."
        errorView.setTextColor(Color.rgb(41, 133, 88))

        // The CPU replies at once, chaining from the word just shown in userWordView.
        nextCpuTurn()
    }

    fun wordsofcpu_click(v: View) {
        // 0 selects the CPU's words in showWordList.
        showWordList(0)
    }

    fun wordsofmine_click(v: View) {
        // 1 selects the player's words in showWordList.
        showWordList(1)
    }
}
