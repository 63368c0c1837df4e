/*
 * Shows a set of daily expressions in three views held by one ViewFlipper: a single expression
 * browsed in a shuffled order, a searchable list of titles, and a four-choice quiz that asks for
 * the title matching a meaning. onCreate wires the buttons to onClick and loads the expressions
 * once. It then derives a shuffled copy for browsing and a separately shuffled copy for the quiz,
 * and opens the browse or quiz view depending on the launching intent. The mode field and the
 * flipper's current child must move together, so only the show*Mode methods and selectExpression
 * change either. Quiz state lives in quizIndex, quizOrder and the four option fields, which are
 * refilled for each question and reset when the list runs out.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import androidx.appcompat.app.AppCompatActivity

import app.chat.AppSettings
import app.chat.DailyExpression
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.addScore
import app.chat.HideAdsKt.getHideAds

import java.util.Collections
import java.util.Locale

class DailyExpressionsVC : AppCompatActivity(), View.OnClickListener {
    // mode: 0 = random one, 1 = list, 2 = quiz
    private var mode = 0
    /**
     * Position in shuffledExpressions of the expression on the browse view; next and previous wrap
     * around at both ends.
     */
    private var currentIndex = 0
    /**
     * Index into quizExpressions of the current question; starts at -1 so the first
     * showNextQuizQuestion call lands on 0, and is set back to -1 after the last question.
     */
    private var quizIndex = -1
    /**
     * Incremented once per correct answer in answer_click.
     */
    private var correctCount = 0

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var randomButton: Button
    private lateinit var listButton: Button
    private lateinit var quizButton: Button
    private lateinit var searchInput: EditText
    private lateinit var searchList: ListView

    // random one mode
    private lateinit var titleView: TextView
    private lateinit var meaningsView: TextView
    private lateinit var examplesView: TextView
    private lateinit var nextButton: Button
    private lateinit var previousButton: Button

    // quiz mode
    private lateinit var quizMeaningView: TextView
    private lateinit var answerButton1: Button
    private lateinit var answerButton2: Button
    private lateinit var answerButton3: Button
    private lateinit var answerButton4: Button
    private lateinit var nextQuestionButton: Button
    private lateinit var rewardView: TextView

    /**
     * The list as loaded; the list view and the search filter read from it, and both shuffled
     * copies are made from it.
     */
    private var allExpressions = ArrayList<DailyExpression>()
    /**
     * Browse order, shuffled once in onCreate and never reshuffled, so next and previous walk one
     * fixed random order.
     */
    private var shuffledExpressions = ArrayList<DailyExpression>()
    /**
     * Quiz order; stays null until prepareQuizList copies allExpressions, and later calls only
     * reshuffle that same list.
     */
    private var quizExpressions: ArrayList<DailyExpression>? = null
    private lateinit var adapter: ExpressionAdapter

    /**
     * Indices into quizExpressions from which assignQuizOptions draws the three wrong options;
     * resetQuizOrder sizes it to quizExpressions.
     */
    private var quizOrder: IntArray? = null
    /**
     * quizOption1 holds the correct expression for the current question, and options 2 to 4 hold
     * the distractors shown beside it.
     */
    private var quizOption1: DailyExpression? = null
    private var quizOption2: DailyExpression? = null
    private var quizOption3: DailyExpression? = null
    private var quizOption4: DailyExpression? = null

    /**
     * Stays null when ads are hidden, which is why the lifecycle methods reach it through ?.
     */
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_dailyexpressions)
        window.statusBarColor = Color.parseColor("#65B7F5")
        findViewById<TextView>(R.id.txtNavTitle).text = "Daily Expressions"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        viewFlipper = findViewById<ViewFlipper>(R.id.viewflipper)
        randomButton = findViewById<Button>(R.id.cmdRandom)
        listButton = findViewById<Button>(R.id.cmdList)
        quizButton = findViewById<Button>(R.id.cmdQuiz)
        randomButton.setOnClickListener(this)
        listButton.setOnClickListener(this)
        quizButton.setOnClickListener(this)
        rewardView = findViewById<TextView>(R.id.text_reward)
        rewardView.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        rewardView.text = ""
        searchInput = findViewById<EditText>(R.id.txtSearch)
        searchList = findViewById<ListView>(R.id.lstSearchList)
        // Touching the list hides the soft keyboard but returns false, so the list still scrolls
        // and handles item clicks.
        searchList.setOnTouchListener(fun (v: View, event: MotionEvent): Boolean {
            return hideKeyboardOnTouch(this@DailyExpressionsVC, v, event)
        })

        // random one mode
        titleView = findViewById<TextView>(R.id.txtTitle)
        meaningsView = findViewById<TextView>(R.id.txtMeanings)
        examplesView = findViewById<TextView>(R.id.txtExamples)
        nextButton = findViewById<Button>(R.id.cmdNext)
        previousButton = findViewById<Button>(R.id.cmdPrevious)
        nextButton.setOnClickListener(this)
        previousButton.setOnClickListener(this)

        // quiz mode
        quizMeaningView = findViewById<TextView>(R.id.txtQuizMeaning)
        answerButton1 = findViewById<Button>(R.id.cmdAnswer1)
        answerButton2 = findViewById<Button>(R.id.cmdAnswer2)
        answerButton3 = findViewById<Button>(R.id.cmdAnswer3)
        answerButton4 = findViewById<Button>(R.id.cmdAnswer4)
        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)
        findViewById<View>(R.id.imgClear).setOnClickListener(this)
        nextQuestionButton = findViewById<Button>(R.id.cmdNextQuestion)
        nextQuestionButton.setOnClickListener(this)

        // prepare the expressions
        allExpressions = AppSettings.loadDailyExpressions(this)!!
        // The browse copy is shuffled before prepareQuizList makes its own copy, so browse and
        // quiz orders are independent.
        shuffledExpressions = ArrayList<DailyExpression>(allExpressions)
        Collections.shuffle(shuffledExpressions)
        prepareQuizList()
        // Starts with the unfiltered list; afterwards every text change rebuilds the adapter from
        // the filtered result.
        refreshList(false)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                refreshList(true)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        searchList.setOnItemClickListener(fun (parent: AdapterView<*>, clickedView: View, position: Int, id: Long) {
            onSearchItemClick(this@DailyExpressionsVC, parent, clickedView, position, id)
        })
        // The launching intent must carry extras; ShowQuiz equal to 1 opens directly on the quiz,
        // and any other value opens on the first browse expression.
        val bundle = intent.extras!!
        val showQuiz = bundle.getInt("ShowQuiz")
        if (showQuiz == 1) {
            showQuizMode()
        } else {
            showFirstExpression()
        }
        // The first question is prepared here whichever view opens, so switching to the quiz tab
        // later already has a question on screen.
        resetQuizOrder()
        showNextQuizQuestion()
        if (getHideAds(this) == 0) {
            setupAdBanner()
        }
    }

    override fun onDestroy() {
        // The ad view is destroyed before the activity's own teardown. The keyboard is then hidden
        // through the focused view, and when nothing has focus the !! throws and the catch ignores
        // it.
        adView?.destroy()
        super.onDestroy()
        try {
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
        }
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
     * Single click handler for every view registered in onCreate, dispatched on the view id; all
     * four answer buttons share answer_click.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.relBack) {
            finish()
        } else if (id == R.id.cmdRandom) {
            showRandomMode()
        } else if (id == R.id.cmdList) {
            showListMode()
        } else if (id == R.id.cmdQuiz) {
            showQuizMode()
        } else if (id == R.id.cmdNext) {
            showNextExpression()
        } else if (id == R.id.cmdPrevious) {
            showPreviousExpression()
        } else if (id == R.id.cmdAnswer1 || id == R.id.cmdAnswer2 || id == R.id.cmdAnswer3 || id == R.id.cmdAnswer4) {
            answer_click(v)
        } else if (id == R.id.cmdNextQuestion) {
            advanceQuiz()
        } else if (id == R.id.imgClear) {
            onClearClick(v)
        }
    }

    /**
     * Clearing the box also fires the text watcher, which filters on an empty string; the explicit
     * refresh then rebuilds the adapter from the full list.
     */
    private fun onClearClick(v: View?) {
        searchInput!!.setText("")
        refreshList(false)
    }

    /**
     * Shows shuffledExpressions[0] and highlights the browse tab; currentIndex keeps its initial
     * 0, so it matches the shown expression.
     */
    private fun showFirstExpression() {
        val first: DailyExpression? = shuffledExpressions!![0]
        highlightRandomTab(first!!)
    }

    /**
     * The flipper steps follow a child order of browse, list, quiz with wrap-around: from list one
     * step back reaches browse, and from quiz one step forward wraps to it. Calling it while
     * already browsing does nothing.
     */
    private fun showRandomMode() {
        // "one random"
        if (mode != 0) {
            val first: DailyExpression? = shuffledExpressions!![0]
            highlightRandomTab(first!!)
            if (mode == 1) {
                viewFlipper!!.showPrevious()
            }
            if (mode == 2) {
                viewFlipper!!.showNext()
            }
            mode = 0
        }
    }

    /**
     * From browse one step forward reaches the list, and from quiz one step back; calling it while
     * already in list mode does nothing.
     */
    private fun showListMode() {
        if (mode != 1) {
            highlightListTab()
            if (mode == 0) {
                viewFlipper.showNext()
            }
            if (mode == 2) {
                viewFlipper.showPrevious()
            }
            mode = 1
        }
    }

    /**
     * From browse one step back wraps to the quiz child, and from list one step forward; the quiz
     * content itself is not refreshed here.
     */
    private fun showQuizMode() {
        if (mode != 2) {
            highlightQuizTab()
            if (mode == 0) {
                viewFlipper.showPrevious()
            }
            if (mode == 1) {
                viewFlipper.showNext()
            }
            mode = 2
        }
    }

    /**
     * Wraps from the last index to 0; with five expressions, index 4 goes to 0.
     */
    private fun showNextExpression() {
        // go to next by order for random one mode
        currentIndex = if (currentIndex < shuffledExpressions.size - 1) {
            currentIndex + 1
        } else {
            0
        }
        showExpression(shuffledExpressions[currentIndex])
    }

    /**
     * With five expressions, index 0 goes back to 4.
     */
    private fun showPreviousExpression() {
        // go to previous by order, wrapping to the last one
        currentIndex = if (currentIndex > 0) {
            currentIndex - 1
        } else {
            shuffledExpressions.size - 1
        }
        showExpression(shuffledExpressions[currentIndex])
    }



    /**
     * Fills quizOrder with 0..n-1, one slot per quiz expression, before assignQuizOptions passes
     * it to shuffleKeepingIndex.
     */
    private fun resetQuizOrder() {
        quizOrder = IntArray(quizExpressions!!.size)
        for (i in quizOrder!!.indices) {
            quizOrder!![i] = i
        }
    }

    /**
     * Advances to the next question, clears the colours, re-enables the answers and hides the next
     * button until an answer is given. When quizIndex passes the end, nothing is filled in. Any
     * exception, such as the one assignQuizOptions throws with fewer than four expressions, is
     * swallowed and leaves the buttons as they were.
     */
    private fun showNextQuizQuestion() {
        try {
            quizIndex++
            resetAnswerColors()
            enableAnswers()
            nextQuestionButton.visibility = View.INVISIBLE

            // only while there are questions left
            if (quizIndex < quizExpressions!!.size) {
                // The correct expression for this question; its meaning becomes the prompt.
                quizOption1 = quizExpressions!![quizIndex]
                assignQuizOptions()
                quizMeaningView!!.text = quizOption1!!.meaning
                // r picks which button carries the correct title, and that button's usual option
                // moves to button 1; for r = 3, button 3 shows quizOption1 and button 1 shows
                // quizOption3. Tag "1" marks the correct button for answer_click and
                // markCorrectAnswer, and "0" marks the others.
                val r: Int = AppSettings.randomInRange(1, 4)
                if (r == 1) {
                    answerButton1.text = quizOption1!!.title
                    answerButton2.text = quizOption2!!.title
                    answerButton3.text = quizOption3!!.title
                    answerButton4.text = quizOption4!!.title
                    answerButton1.tag = "1"
                    answerButton2.tag = "0"
                    answerButton3.tag = "0"
                    answerButton4.tag = "0"
                } else if (r == 2) {
                    answerButton2.text = quizOption1!!.title
                    answerButton1.text = quizOption2!!.title
                    answerButton3.text = quizOption3!!.title
                    answerButton4.text = quizOption4!!.title
                    answerButton1.tag = "0"
                    answerButton2.tag = "1"
                    answerButton3.tag = "0"
                    answerButton4.tag = "0"
                } else if (r == 3) {
                    answerButton3.text = quizOption1!!.title
                    answerButton2.text = quizOption2!!.title
                    answerButton1.text = quizOption3!!.title
                    answerButton4.text = quizOption4!!.title
                    answerButton1.tag = "0"
                    answerButton2.tag = "0"
                    answerButton3.tag = "1"
                    answerButton4.tag = "0"
                } else if (r == 4) {
                    answerButton4.text = quizOption1!!.title
                    answerButton2.text = quizOption2!!.title
                    answerButton3.text = quizOption3!!.title
                    answerButton1.text = quizOption4!!.title
                    answerButton1.tag = "0"
                    answerButton2.tag = "0"
                    answerButton3.tag = "0"
                    answerButton4.tag = "1"
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Locks all four answers after one is chosen, so a second tap cannot score again.
     */
    private fun disableAnswers() {
        answerButton1.isEnabled = false
        answerButton2.isEnabled = false
        answerButton3.isEnabled = false
        answerButton4.isEnabled = false
    }

    private fun enableAnswers() {
        answerButton1.isEnabled = true
        answerButton2.isEnabled = true
        answerButton3.isEnabled = true
        answerButton4.isEnabled = true
    }

    /**
     * Restores the neutral background on all answers, undoing the correct and wrong backgrounds
     * from the previous question.
     */
    private fun resetAnswerColors() {
        answerButton1.setBackgroundResource(R.drawable.bluebutton)
        answerButton2.setBackgroundResource(R.drawable.bluebutton)
        answerButton3.setBackgroundResource(R.drawable.bluebutton)
        answerButton4.setBackgroundResource(R.drawable.bluebutton)
    }

    /**
     * Called after a wrong answer to also colour the button tagged "1", so the player sees which
     * one was right.
     */
    private fun markCorrectAnswer() {
        // mark the right answer
        if (answerButton1.tag.toString() === "1") {
            answerButton1.setBackgroundResource(R.drawable.correctbutton)
        } else if (answerButton2.tag.toString() === "1") {
            answerButton2.setBackgroundResource(R.drawable.correctbutton)
        } else if (answerButton3.tag.toString() === "1") {
            answerButton3.setBackgroundResource(R.drawable.correctbutton)
        } else if (answerButton4.tag.toString() === "1") {
            answerButton4.setBackgroundResource(R.drawable.correctbutton)
        }
    }

    /**
     * Slides the reward label away, then shows the next question; at the end of the list
     * answer_click has already reset quizIndex to -1, so this starts the new round at 0.
     */
    private fun advanceQuiz() {
        hideRewardAnimation()
        showNextQuizQuestion()
    }

    /**
     * Returns false so the touch is not consumed; a missing view or service is ignored by the
     * catch.
     */
    private fun hideKeyboardOnTouch(vc: DailyExpressionsVC?, v: View?, event: MotionEvent?): Boolean {
        try {
            val imm: InputMethodManager = vc!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v!!.windowToken, 0)
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * The item is read from the list's current adapter, so the position refers to the filtered
     * rows on screen, not to allExpressions.
     */
    private fun onSearchItemClick(vc: DailyExpressionsVC, parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        val expression = vc.searchList!!.getItemAtPosition(position) as DailyExpression
        vc.selectExpression(expression)
        vc.adapter.notifyDataSetChanged()
    }

    /**
     * Builds the banner in code and adds it to adViewContainer; the listener hides it on load
     * failure and shows it on success. The ad size is set before loadAd, as the ads library
     * requires. NoClassDefFoundError is caught separately because it is an Error, not an
     * Exception, and arises when library classes are unavailable at runtime.
     */
    private fun setupAdBanner() {
        try {
            val googlebanner = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_AD_UNIT_ID")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            googlebanner.addView(adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (er: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Builds a new adapter on each call instead of updating the old one; onSearchItemClick
     * notifies whichever adapter this last stored.
     */
    private fun refreshList(useSearch: Boolean) {
        try {
            adapter = if (useSearch) {
                ExpressionAdapter(this, R.layout.row_expression, filterExpressions(searchInput!!.text.toString()))
            } else {
                ExpressionAdapter(this, R.layout.row_expression, allExpressions)
            }
            searchList.setAdapter(adapter)
        } catch (e: Exception) {
        }
    }

    /**
     * Case-insensitive substring match on the title, lowering both sides in the default locale, so
     * the filter "Break" matches the title "break a leg". An empty filter returns allExpressions
     * itself rather than a copy.
     */
    private fun filterExpressions(filter: String): ArrayList<DailyExpression> {
        if (filter.length == 0) {
            return allExpressions
        }
        val list = ArrayList<DailyExpression>()
        for (expression in allExpressions!!) {
            val txt = expression.title!!.lowercase(Locale.getDefault())
            val f = filter.lowercase(Locale.getDefault())
            if (txt.contains(f)) {
                list.add(expression)
            }
        }
        return list
    }

    /**
     * Shows only each expression's title in toptext, reusing convertView when the list recycles a
     * row and inflating row_expression otherwise.
     */
    private inner class ExpressionAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<DailyExpression>) : ArrayAdapter<DailyExpression>(context, textViewResourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val vi: LayoutInflater? = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi!!.inflate(R.layout.row_expression, null)
            }
            val expression = items[position]
            v!!.findViewById<TextView>(R.id.toptext).text = expression.title
            return v
        }
    }

    /**
     * Switches to the browse view showing the picked expression, and points currentIndex at it so
     * next and previous continue from its place in the browse order. It does nothing while already
     * in browse mode.
     */
    private fun selectExpression(expression: DailyExpression) {
        if (mode != 0) {
            highlightRandomTab(expression)
            if (mode == 1) {
                viewFlipper!!.showPrevious()
            }
            mode = 0
            currentIndex = indexOfExpression(expression.id)
        }
    }

    /**
     * Linear search by id in the browse order; an unknown id yields 0, the first expression.
     */
    private fun indexOfExpression(id: Int): Int {
        for (i in shuffledExpressions!!.indices) {
            if (shuffledExpressions!![i].id == id) {
                return i
            }
        }
        return 0
    }

    /**
     * Examples are stored as one string separated by '#'. For example, "A#B#" splits to A and B
     * because trailing empties are dropped, then builds "•A\n•B\n", and trim removes the last
     * newline, giving "•A\n•B".
     */
    private fun showExpression(expression: DailyExpression) {
        titleView!!.text = expression.title
        meaningsView!!.text = expression.meaning
        var strExamples = ""

        // drop trailing empty entries
        val strArray: Array<String> = expression.examples!!.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        //Display examples one by one on the screen
        for (i in strArray.indices) {
            strExamples += "•" + strArray[i] + "\n"
        }

        //Trimming the end line
        strExamples = trim(strExamples)
        examplesView!!.text = strExamples
    }

    /**
     * Copies allExpressions only on the first call; later calls reshuffle the existing copy in
     * place, which is how answer_click starts a new round.
     */
    private fun prepareQuizList() {
        if (quizExpressions == null) {
            quizExpressions = ArrayList<DailyExpression>(allExpressions)
        }
        Collections.shuffle(quizExpressions!!)
    }

    /**
     * Walks quizOrder from the start, skips the entry equal to quizIndex (the correct answer), and
     * takes the next three indices as options 2 to 4, returning on the third. If quizOrder were
     * [3, 0, 5, 2, ...] with quizIndex 0, the options would be expressions 3, 5 and 2. With fewer
     * than four expressions the loop runs past the array and throws.
     */
    private fun assignQuizOptions() {
        // options are randomly assigned
        AppSettings.shuffleKeepingIndex(quizOrder!!, quizIndex)
        var i = 0
        var optionIndex = 0
        while (true) {
            if (quizOrder!![i] != quizIndex) {
                when (optionIndex) {
                    0 -> quizOption2 = quizExpressions!![quizOrder!![i]]
                    1 -> quizOption3 = quizExpressions!![quizOrder!![i]]
                    2 -> {
                        quizOption4 = quizExpressions!![quizOrder!![i]]
                        return
                    }
                }
                optionIndex++
            }
            i++
        }
    }



    // Tab 0
    private fun highlightRandomTab(firstExpression: DailyExpression) {
        // The chosen tab's text becomes bold white and the others normal grey; this tab also fills
        // the browse view with the given expression.
        randomButton!!.setTypeface(null, Typeface.BOLD)
        listButton!!.setTypeface(null, Typeface.NORMAL)
        quizButton!!.setTypeface(null, Typeface.NORMAL)
        randomButton!!.setTextColor(Color.WHITE)
        listButton!!.setTextColor(Color.rgb(205, 200, 203))
        quizButton!!.setTextColor(Color.rgb(205, 200, 203))
        showExpression(firstExpression!!)
    }

    // Tab 1
    private fun highlightListTab() {
        randomButton!!.setTypeface(null, Typeface.NORMAL)
        listButton!!.setTypeface(null, Typeface.BOLD)
        quizButton!!.setTypeface(null, Typeface.NORMAL)
        randomButton!!.setTextColor(Color.rgb(205, 200, 203))
        listButton!!.setTextColor(Color.WHITE)
        quizButton!!.setTextColor(Color.rgb(205, 200, 203))
    }

    // Tab 2
    private fun highlightQuizTab() {
        randomButton!!.setTypeface(null, Typeface.NORMAL)
        listButton!!.setTypeface(null, Typeface.NORMAL)
        quizButton!!.setTypeface(null, Typeface.BOLD)
        randomButton!!.setTextColor(Color.rgb(205, 200, 203))
        listButton!!.setTextColor(Color.rgb(205, 200, 203))
        quizButton!!.setTextColor(Color.WHITE)
    }

    // strips characters up to ' ' from both ends
    private fun trim(str: String): String {
        // Moves first forward past characters at or below ' ' until it meets a visible one, then
        // moves last backward the same way. Empty or all-whitespace input returns "" because first
        // ends past last; for "  ", first stops at 2 and substring(2, 2) is empty.
        var first = 0
        var last = str.length - 1
        var seekingWord = true
        while (first <= last) {
            val c = if (seekingWord) str[first] else str[last]
            if (c > ' ') {
                if (seekingWord) {
                    seekingWord = false
                } else {
                    break
                }
            } else {
                if (seekingWord) {
                    first++
                } else {
                    last--
                }
            }
        }
        return str.substring(first, last + 1)
    }

    /**
     * Handler shared by the four answer buttons. A correct pick gets the correct background, shows
     * the reward label and adds score, while a wrong pick gets the wrong background and the right
     * button is highlighted. In both cases the answers lock and the next button appears.
     */
    fun answer_click(v: View) {
        if (v.tag.toString() === "1") {
            correctCount++
            v.setBackgroundResource(R.drawable.correctbutton)
            showRewardAnimation()
            addScore(this, AppSettings.getHardLevel())
        } else {
            v.setBackgroundResource(R.drawable.wrongbutton)
            markCorrectAnswer()
        }
        disableAnswers()

        // if no questions left, start over
        if (quizIndex >= quizExpressions!!.size - 1) {
            // After the last question the round restarts: the index goes back to -1,
            // quizExpressions is reshuffled and quizOrder rebuilt, so the next tap shows question
            // 0 of the new order.
            quizIndex = -1
            quizOrder = null
            prepareQuizList()
            resetQuizOrder()
        }
        nextQuestionButton.visibility = View.VISIBLE
    }

    /**
     * Shows the fixed "+5 Points" label and plays a 700 ms bounce on it with no delay or repeat.
     */
    private fun showRewardAnimation() {
        rewardView!!.text = "+5 Points"
        rewardView!!.visibility = View.VISIBLE
        var srDurationCor: Long = 700
        var srDelayCor: Long = 0
        val t = YoYo.with(Techniques.BounceInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(srDelayCor).duration(srDurationCor).repeat(0)
        t.playOn(rewardView)
    }

    /**
     * Slides the label out over 400 ms; the text is cleared only once the animation ends.
     */
    private fun hideRewardAnimation() {
        var srDurationCor: Long = 400
        var srDelayCor: Long = 0
        val t = YoYo.with(Techniques.SlideOutDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(srDelayCor).duration(srDurationCor).repeat(0).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Posted through a Handler on the current thread's looper, so the label is cleared
                // after the animation callback returns.
                Handler().post(Runnable {
                    // hide the animation component
                    rewardView!!.text = ""
                })
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        t.playOn(rewardView)
    }
}
