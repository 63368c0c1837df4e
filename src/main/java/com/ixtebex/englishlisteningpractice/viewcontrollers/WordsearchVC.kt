/*
 * Builds and runs a word search puzzle: words for a word set are fetched from a database, placed
 * on a letter grid sized by the grid view, and the player's selections are checked against the
 * placed words. Setup always runs resetBoard, then fillPuzzle, then setUpWordList. That order
 * clears the shared state (board, occupied, placedWords, foundWords), places the words through
 * placeWord and scoreWordPlacement, and then hands the board and a sorted word list to the views.
 * onWordSelected matches each selection, records each found word in a database, and calls
 * showPuzzleComplete once every placed word is found. showPuzzleComplete fades the grid out and
 * starts the next puzzle, either directly or after an interstitial ad is dismissed.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Locale
import java.util.Random

class WordsearchVC : AppCompatActivity(), WordsearchGridView.OnWordSelectedListener, View.OnClickListener {

    /**
     * Read from the "wordset" intent extra; used both to fetch the words and as the set key when
     * saving found words.
     */
    private var wordSetId = 0

    /*interstitial ad*/
    private var interstitialAd: InterstitialAd? = null

    private lateinit var words: Array<String>

    /*board*/
    private var rows = 8
    private var columns = 8
    /**
     * values() returns a fresh array, so placeWord reshuffles this copy in place and each shuffle
     * starts from the previous order.
     */
    private val directions = Direction.values()
    /**
     * True where a placed word's letter sits; scoring compares letters only on these cells.
     */
    private lateinit var occupied: Array<BooleanArray>
    /**
     * Flattened cell indexes (row * columns + column) in shuffled order, so the placement search
     * does not favour the top-left corner.
     */
    private lateinit var cellOrder: IntArray
    private lateinit var board: Array<CharArray>
    /**
     * Only words that actually fit are added here; the word list and the completion check both
     * count this set.
     */
    private val placedWords = HashSet<Word>()
    private val foundWords = HashSet<Word>()

    private var puzzleCompleteListener: OnPuzzleCompleteListener? = null
    private lateinit var wordAdapter: WordListAdapter

    private fun placeWord(word: String): Word? {

        // The word is dropped only when it is longer than both dimensions. On 10 columns by 8
        // rows, a 9-letter word still reaches the search, and scoreWordPlacement rejects its
        // vertical and diagonal placements cell by cell. A null return leaves the word off the
        // board and off the word list.
        if (word.length > columns && word.length > rows) return null

        val rand = Random()

        // Shuffle the directions array
        for (i in directions.size - 1 downTo 1) {
            val j = rand.nextInt(i)
            val tmp = directions[i]
            directions[i] = directions[j]
            directions[j] = tmp
        }
        // The strictly highest score wins, so placements that reuse more existing letters are
        // preferred, and ties go to the first in the shuffled cell and direction order. Starting
        // at -1 lets any fitting placement (score 0 or more) beat none.
        var bestScore = -1
        var bestDir: Direction? = null
        var bestRow = -1
        var bestCol = -1
        for (cellIndex in cellOrder) {
            // Row-major decoding: with 8 columns, index 19 is row 2, column 3.
            val row = cellIndex / columns
            val col = cellIndex % columns
            for (dir in directions) {
                val score = scoreWordPlacement(word, dir, row, col)
                if (score > bestScore) {
                    bestScore = score
                    bestDir = dir
                    bestRow = row
                    bestCol = col
                }
            }
        }
        var w: Word? = null
        // A score of 0 or more means some placement fitted, so bestDir was assigned alongside it.
        if (bestScore >= 0) {
            w = Word(word, bestRow, bestCol, bestDir!!)
            placeWordOnBoard(w)
        }
        return w
    }

    // Returns how many letters of the word reuse tiles already on the board, or -1 if it does not fit.
    private fun scoreWordPlacement(word: String, direction: Direction, row: Int, col: Int): Int {
        var row = row
        var col = col
        // Rejecting on distance first keeps the walk below inside the array. Example: on 8 rows,
        // DOWN from row 5 gives 3 cells, so a 4-letter word returns -1 before any cell is read.
        var distance = edgeDistance(direction, row, col)
        if (distance < word.length) return -1
        // Per-letter steps: up lowers the row index and left lowers the column, so DOWN_LEFT moves
        // +1 row and -1 column, and RIGHT moves 0 rows and +1 column.
        val ROW_ADD = if (direction.isUp) -1 else if (direction.isDown) 1 else 0
        val COL_ADD = if (direction.isLeft) -1 else if (direction.isRight) 1 else 0
        var overlaps = 0
        run {
            var i = 0
            val len = word.length
            while (i < len) {
                val c = word[i]
                // Letters are compared only on occupied cells, so the random filler written by
                // resetBoard never counts as a match.
                if (occupied[row][col]) {
                    // Any occupied cell holding a different letter makes the whole placement
                    // invalid, even if other letters overlap correctly.
                    if (board[row][col] != c) return -1
                }
                if (occupied[row][col]) overlaps++
                row += ROW_ADD
                col += COL_ADD
                i++
            }
        }
        return overlaps
    }

    private fun fillPuzzle() {
        //  Initialize cell order
        cellOrder = IntArray(rows * columns)
        // Seeded with the clock, so each puzzle gets a different cell and word order.
        val rand = Random(System.currentTimeMillis())
        for (i in cellOrder.indices) {
            cellOrder[i] = i
        }

        // Shuffle the cell order
        for (i in cellOrder.size - 1 downTo 1) {
            val j = rand.nextInt(i)
            val tmp = cellOrder[i]
            cellOrder[i] = cellOrder[j]
            cellOrder[j] = tmp
        }

        // Words placed earlier get a freer board and constrain later ones, so shuffling varies
        // which words are likely to be dropped.
        for (i in words.size - 1 downTo 1) {
            val j = rand.nextInt(i)
            val tmp = words[i]
            words[i] = words[j]
            words[j] = tmp
        }

        for (word in words) {
            placeWord(word)
        }
    }

    /**
     * Counts the cells from (row, col) to the edge in the given direction, the start cell
     * included; diagonals take the smaller of the two axis limits. On 8 rows, DOWN_LEFT from row
     * 6, column 2 gives min(2, 3) = 2.
     */
    private fun edgeDistance(direction: Direction, row: Int, col: Int): Int {
        return when (direction) {
            Direction.DOWN -> rows - row
            Direction.DOWN_LEFT -> minOf(rows - row, col + 1)
            Direction.DOWN_RIGHT -> minOf(rows - row, columns - col)
            Direction.LEFT -> col + 1
            Direction.RIGHT -> columns - col
            Direction.UP -> row + 1
            Direction.UP_LEFT -> minOf(row + 1, col + 1)
            Direction.UP_RIGHT -> minOf(row + 1, columns - col)
        }
    }

    private fun findWordsearchGrid(): WordsearchGridView {
        return findViewById<WordsearchGridView>(R.id.grd_wordsearch)
    }

    private fun findWordListView(): GridView {
        return findViewById<GridView>(R.id.grd_word_list)
    }

    private fun setUpWordList() { 
        // Runs after fillPuzzle, so the grid receives the board with the placed words already
        // written.
        findWordsearchGrid().setBoard(board)

        // Turn the word set into a sorted list of words
        val sortedWords: MutableList<Word> = ArrayList(placedWords)
        // Word.compareTo compares text only, so the list is alphabetical regardless of position.
        sortedWords.sort()

        wordAdapter = WordListAdapter(this, sortedWords)
        // A new adapter is built for each puzzle; foundWords is normally empty here because
        // resetBoard cleared it.
        wordAdapter.addFoundWords(foundWords)

        // Set up the word list
        findWordListView().adapter = wordAdapter
    }

    /**
     * angle is in degrees, increasing clockwise on a screen whose y axis points down (DOWN 90, UP
     * 270). fromAngle instead takes radians with UP positive, as from a y-up atan2 result.
     */
    enum class Direction(val angle: Int) {

        RIGHT(0),
        UP_RIGHT(315),
        UP(270),
        UP_LEFT(225),
        LEFT(180),
        DOWN_LEFT(135),
        DOWN(90),
        DOWN_RIGHT(45);

        val isDiagonal: Boolean
            get ( ) = this == UP_RIGHT || this == DOWN_RIGHT || this == UP_LEFT || this == DOWN_LEFT

        val isDown: Boolean
            get ( ) = this == DOWN || this == DOWN_LEFT || this == DOWN_RIGHT

        val isLeft: Boolean
            get ( ) = this == LEFT || this == UP_LEFT || this == DOWN_LEFT

        val isRight: Boolean
            get ( ) = this == RIGHT || this == UP_RIGHT || this == DOWN_RIGHT

        val isUp: Boolean
            get ( ) = this == UP || this == UP_LEFT || this == UP_RIGHT

        companion object {
            private val ANGLE_STEP = 0.785398f // approx. pi/4 radians
            /**
             * Splits -pi..pi into eight sectors of width pi/4, each centred on a direction. For
             * example, 1.0 rad lies between 0.39 and 1.18, so it gives UP_RIGHT; values near pi or
             * -pi give LEFT. Exact boundaries go to the cardinal direction, such as 0.5 steps to
             * RIGHT and 1.5 steps to UP.
             */
            fun fromAngle(angle: Float): Direction {
                return if (angle <= ANGLE_STEP * .5 && angle >= -(ANGLE_STEP * .5)) {
                    RIGHT
                } else if (angle > ANGLE_STEP * .5 && angle < ANGLE_STEP * 1.5) {
                    UP_RIGHT
                } else if (angle >= ANGLE_STEP * 1.5 && angle <= ANGLE_STEP * 2.5) {
                    UP
                } else if (angle > ANGLE_STEP * 2.5 && angle < ANGLE_STEP * 3.5) {
                    UP_LEFT
                } else if (angle >= ANGLE_STEP * 3.5 || angle <= -(ANGLE_STEP * 3.5)) {
                    LEFT
                } else if (angle < -(ANGLE_STEP * 2.5) && angle > -(ANGLE_STEP * 3.5)) {
                    DOWN_LEFT
                } else if (angle <= -(ANGLE_STEP * 1.5) && angle >= -(ANGLE_STEP * 2.5)) {
                    DOWN
                } else {
                    // This branch covers the angles between -0.5 and -1.5 steps, and also NaN,
                    // because every comparison above fails for it.
                    DOWN_RIGHT
                }
            }
        }
    }

    /**
     * Shows the placed words with found ones styled differently; mFoundWords decides each row's
     * style at bind time.
     */
    internal class WordListAdapter(private val mContext: Context,
                                   private val mWords: List<Word>
    ) :
        BaseAdapter() {
        private val mFoundWords: MutableSet<Word> = HashSet()
        fun markFound(word: Word?) {
            // Notifying forces visible rows to rebind, so the newly found word is restyled at
            // once.
            mFoundWords.add(word!!)
            notifyDataSetChanged()
        }

        /**
         * Together with isEnabled returning false, this makes every row display-only and not
         * clickable.
         */
        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        fun addFoundWords(words: Collection<Word>) {
            // This does not notify, because it is called before the adapter is attached to the
            // list.
            mFoundWords.addAll(words)
        }

        override fun getCount(): Int {
            return mWords.size
        }

        override fun getItem(position: Int): Any {
            return mWords[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                view = LayoutInflater.from(mContext).inflate(R.layout.wordsearch_word, null)
            }
            val word = getItem(position) as Word
            val wordLabel = view!!.findViewById<TextView>(R.id.lbl_word)
            view.setFocusable(false)
            wordLabel.setFocusable(false)
            val text = word.text!!.lowercase(Locale.getDefault())
            // Capitalises the first letter: "APPLE" becomes "apple" and then "Apple".
            wordLabel.text = text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)

            // Both branches set colour, typeface and the strike-through bit explicitly, because a
            // recycled row may still carry the previous word's style.
            var paintFlags = wordLabel.paintFlags
            if (!mFoundWords.contains(word)) {
                wordLabel.setTextColor(Color.BLACK)
                wordLabel.setTypeface(Typeface.DEFAULT_BOLD)
                paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                wordLabel.paintFlags = paintFlags
            } else {
                // Found words are greyed out and struck through
                val color = -0x888889
                wordLabel.setTextColor(color)
                wordLabel.setTypeface(Typeface.DEFAULT)
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                wordLabel.paintFlags = paintFlags
            }
            return view
        }

        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    private fun loadInterstitialAd() {

        // Errors while loading leave interstitialAd null and the game goes on without ads.
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
        try {
            val adRequest = AdRequest.Builder().build()

            InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // The qualified this assigns the activity's property; the plain name would
                        // refer to the parameter that shadows it.
                        this@WordsearchVC.interstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
            })
        } catch (ex: NoClassDefFoundError) {

        } catch (ex: Exception) {

        }
    }

    private fun startNewPuzzle() {

        // Clears state and fills random letters, places the words, and then rebuilds the views;
        // each step depends on the one before it.
        resetBoard()
        fillPuzzle()
        setUpWordList()

        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 500
        findWordsearchGrid().startAnimation(fadeIn)
    }

    private fun showPuzzleComplete() {

        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        // fillAfter keeps the grid invisible after the fade, until startNewPuzzle's fade-in
        // replaces the animation.
        fadeOut.fillAfter = true
        fadeOut.duration = 500
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The next puzzle starts either here or from the ad's dismissal or failure
                // callback, so exactly one path begins it.
                if (interstitialAd != null) {
                    showInterstitialAd()
                } else {
                    startNewPuzzle()
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        findWordsearchGrid().startAnimation(fadeOut)

        val fadeOut2 = AlphaAnimation(1.0f, 0.0f)
        fadeOut2.fillAfter = true
        fadeOut2.duration = 500
        fadeOut2.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                findWordListView().startLayoutAnimation()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // Called before the toast, while the fade-out is still running.
        if (puzzleCompleteListener != null) {
            puzzleCompleteListener?.onPuzzleComplete()
        }
        val message = "Awesome. Puzzle Complete!"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun placeWordOnBoard(word: Word) {
        var row = word.row
        var col = word.column
        // The caller has already verified through scoreWordPlacement that the whole path is in
        // bounds and that any overlapped letters match, so no checks are repeated here.
        val text = word.text!!
        val dir = word.direction!!
        val ROW_ADD = if (dir.isUp) -1 else if (dir.isDown) 1 else 0
        val COL_ADD = if (dir.isLeft) -1 else if (dir.isRight) 1 else 0
        var i = 0
        val len = text.length
        while (i < len) {
            val c = text[i]
            board[row][col] = c
            occupied[row][col] = true
            row += ROW_ADD
            col += COL_ADD
            i++
        }
        placedWords.add(word)
    }

    private fun resetBoard() {
        foundWords.clear()
        placedWords.clear()

        findWordsearchGrid().clearBoard()

        for (row in occupied) {
            row.fill(false)
        }
        for (row in board) {
            // Gives 'A' to 'Z'. Only cells that are still unoccupied after placement keep these
            // filler letters.
            for (i in row.indices) row[i] = 'A' + Random().nextInt(26)
        }

        val rand = Random(System.currentTimeMillis())
        // Shuffles the word order; fillPuzzle shuffles it once more before placing.
        for (i in words.size - 1 downTo 1) {
            val j = rand.nextInt(i)
            val tmp = words[i]
            words[i] = words[j]
            words[j] = tmp
        }
    }

    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            // Each outcome either continues to a new puzzle or prevents the same ad from being
            // shown twice.
            interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    // The next ad is requested only after a dismissal, so it can be ready for the
                    // next completed puzzle.
                    loadInterstitialAd()
                    startNewPuzzle()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    startNewPuzzle()
                }

                override fun onAdShowedFullScreenContent() {
                    // The reference is cleared as soon as the ad shows, so a later onAnimationEnd
                    // cannot show the same ad again.
                    interstitialAd = null
                }
            })
            interstitialAd?.show(this)
        }
    }

    override fun onWordSelected(cells: List<Int>) {
        // The first and last selected cells are the two ends of the drag, in the order the cells
        // were selected.
        val minCell = cells[0]
        val maxCell = cells[cells.size - 1]
        val forward = StringBuilder()
        val backward = StringBuilder()
        for (cellIndex in cells) {
            val row = cellIndex / columns
            val col = cellIndex % columns
            val ch = board[row][col]
            forward.append(ch)
            // The reversed string lets a word match when it is dragged from its last letter to its
            // first.
            backward.insert(0, ch) // backwards
        }

        // Check to see if we are one of the possible words
        var foundWord: Word? = null
        for (word in placedWords) {
            // Example: CAT placed RIGHT at row 0, column 1 on 8 columns starts at cell 1. Dragging
            // right to left gives cells [3, 2, 1], forward "TAC" and backward "CAT". The last cell
            // is 1, so the endpoint test passes and the backward text matches.
            if (word.row * columns + word.column == minCell || word.row * columns + word.column == maxCell) {
                // this could be a word that begins on one of the cells
                if (word.text == forward.toString() || word.text == backward.toString()) {
                    // Yes, we have a word!
                    foundWord = word
                    break
                }
            }
        }
        if (foundWord != null) {
            // Finding the same word again leaves the set unchanged, so it cannot push the count
            // past placedWords.
            foundWords.add(foundWord)
            findWordsearchGrid().clearSelection()
            findWordsearchGrid().markWordFound(foundWord)
            wordAdapter.markFound(foundWord)

            val wordChar: CharSequence = foundWord.text!!

            // Trim leading and trailing whitespace
            var startIndex = 0
            var lastIndex = wordChar.length - 1

            var startFound = false

            var scanning = true

            // Strips characters up to and including the space from both ends, the same test
            // String.trim uses. For "  CAT ", startIndex stops at 2, then lastIndex moves from 5
            // to 4.
            while (scanning && startIndex <= lastIndex) {
                val checkIndex = if (startFound) lastIndex else startIndex

                val ch = wordChar[checkIndex]

                if (ch <= ' ') {

                    if (startFound) {

                        lastIndex--
                    } else {
                        startIndex++
                    }
                } else {
                    if (startFound) {
                        scanning = false
                    } else {

                        startFound = true

                    }
                }
            }

            // For text that is only whitespace, startIndex ends at lastIndex + 1, which yields an
            // empty string.
            val dbWord = wordChar.subSequence(startIndex, lastIndex + 1).toString()

            val wordsDb = AppSettings.getDataDb()
            // The lowercased word is saved under this word set with the "Word Search" label.
            wordsDb!!.addWord(dbWord.lowercase(Locale.getDefault()),wordSetId.toString(),"Word Search")
        }
        // This is checked after every selection, matched or not. If no word could be placed, both
        // sets are empty and the first selection completes the puzzle.
        if (foundWords.size == placedWords.size) {
            showPuzzleComplete()
        }
    }

    override fun onClick(view: View) {

        when (view.id) {

            R.id.relBack -> {
                this.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_wordsearch_view)

        window.statusBarColor = Color.parseColor("#65B7F5")

        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
        txtNavTitle.text = "Word Search"

        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        val extras = intent.extras
        // The activity requires the "wordset" extra; without any extras the !! throws.
        wordSetId = extras!!.getInt("wordset")

        AppSettings.initDataDb(this)
        AppSettings.initWordsDb(this)

        val wordsDb = AppSettings.getDynamicDb()

        // The grid size below comes from the view, so words fetched here may still be dropped if
        // they are too long.
        words = wordsDb!!.getUpperCaseWords(wordSetId,12)

        // The board dimensions follow the grid view's own row and column counts, so the board and
        // the view stay in step.
        columns = findWordsearchGrid().numColumns
        rows = findWordsearchGrid().numRows
        board = Array(rows) { CharArray(columns) }
        occupied = Array(rows) { BooleanArray(columns) }
        // resetBoard needs board and occupied allocated first, and fillPuzzle needs the cleared
        // state and the filler letters that resetBoard provides.
        resetBoard()

        // The board is always filled, and only a fresh start fades it in.
        fillPuzzle()
        findWordsearchGrid().setOnWordSelectedListener(this)
        setUpWordList()
        if (savedInstanceState == null) {
            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.duration = 500
            findWordsearchGrid().startAnimation(fadeIn)
        }

        val hideAd = getHideAds(this)

        // Ads are requested only when getHideAds returns 0; otherwise interstitialAd stays null
        // and puzzles restart directly.
        if(hideAd == 0) {
            // load interstitial ad
            loadInterstitialAd()
        }
    }

    /**
     * A placed word: its text, start cell and direction, parcelable so it can be passed through a
     * Bundle. Equality and hashing use all four fields, so the same text at two positions gives
     * two distinct words. Ordering uses text alone, so sorting is alphabetical and two words with
     * equal text compare as 0.
     */
    class Word : Comparable<Word>, Parcelable {

        val text: String?
        val row: Int
        val column: Int
        val direction: Direction?

        constructor(parcel: Parcel) {
            text = parcel.readString()
            row = parcel.readInt()
            column = parcel.readInt()
            // The direction travels as its enum name and is restored by valueOf; the read order
            // must match writeToParcel.
            direction = Direction.valueOf(parcel.readString()!!)
        }

        internal constructor(word: String, row: Int, col: Int, direction: Direction) {
            text = word
            this.row = row
            column = col
            this.direction = direction
        }

        override fun compareTo(another: Word): Int {
            return text!!.compareTo(another.text!!)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null) return false
            if (javaClass != o.javaClass) return false
            val other = o as Word
            if (column != other.column) return false
            if (direction != other.direction) return false
            if (row != other.row) return false
            if (text != other.text) return false
            return true
        }

        override fun hashCode(): Int {
            var hashCode = 1
            hashCode = hashCode * 31 + column
            hashCode = hashCode * 31 + (direction?.hashCode() ?: 0)
            hashCode = hashCode * 31 + row
            hashCode = hashCode * 31 + (text?.hashCode() ?: 0)
            return hashCode
        }

        override fun toString(): String {
            return "Word [mWord=" + text + ", mRow=" + row + ", mCol=" + column +
                    ", mDirection=" + direction + "]"
        }

        /**
         * Fields are written in the same order the Parcel constructor reads them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
            dest.writeInt(row)
            dest.writeInt(column)
            dest.writeString(direction!!.name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Word> = object : Parcelable.Creator<Word> {
                override fun createFromParcel(source: Parcel): Word {
                    return Word(source)
                }

                override fun newArray(size: Int): Array<Word?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * showPuzzleComplete calls this when a listener has been assigned, before the completion toast
     * is shown.
     */
    fun interface OnPuzzleCompleteListener {
        fun onPuzzleComplete()
    }
}
