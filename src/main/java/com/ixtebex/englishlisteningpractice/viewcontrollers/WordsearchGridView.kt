/*
 * Keeps three pieces of state: the letter board, the found cells that last until clearBoard, and
 * the live selection built during a drag. A touch-down picks the start cell, each move rebuilds
 * the selection by snapping the line from the start to the finger, and touch-up hands a copy to
 * the listener and resets. markWordFound turns a word's row, column, direction and length into
 * cells with the same step rules the drag uses. Cells are squares sized to fit both dimensions.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the word-search letter grid (android:numColumns x android:rowCount, 12 x 12 by default),
 * lets the user drag a straight line in one of the 8 directions and reports the selected cells as
 * flat indexes (row * numColumns + column) in selection order. Found words stay highlighted.
 */
class WordsearchGridView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface OnWordSelectedListener {
        fun onWordSelected(cells: List<Int>)
    }

    var numColumns = 12
        private set
    var numRows = 12
        private set

    private var board: Array<CharArray>? = null
    private val selection = ArrayList<Int>()
    private val foundCells = HashSet<Int>()
    /**
     * -1 means no drag is in progress; move and up events are ignored while it is -1, including
     * after a touch-down outside the grid.
     */
    private var startCell = -1
    private var listener: OnWordSelectedListener? = null

    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(101, 183, 245) }
    private val foundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 213, 79) }

    init {
        if (attrs != null) {
            // obtainStyledAttributes needs the attribute ids in ascending order.
            val ids = intArrayOf(android.R.attr.numColumns, android.R.attr.rowCount).sortedArray()
            val a = context.obtainStyledAttributes(attrs, ids)
            // indexOf finds where each attribute landed after sorting, so the reads stay correct
            // whichever id is smaller; a missing attribute keeps the default of 12.
            numColumns = a.getInt(ids.indexOf(android.R.attr.numColumns), numColumns)
            numRows = a.getInt(ids.indexOf(android.R.attr.rowCount), numRows)
            a.recycle()
        }
    }

    fun setBoard(board: Array<CharArray>) {
        this.board = board
        invalidate()
    }

    fun clearBoard() {
        foundCells.clear()
        selection.clear()
        invalidate()
    }

    fun clearSelection() {
        selection.clear()
        invalidate()
    }

    fun markWordFound(word: WordsearchVC.Word) {
        // A word with no direction marks nothing, and a null text counts as length 0. From row 2,
        // column 3, with isDown and isRight both true, a 4-letter word marks cells 27, 40, 53 and
        // 66 on 12 columns; any cell outside the grid is skipped.
        val direction = word.direction ?: return
        val length = word.text?.length ?: 0
        for (i in 0 until length) {
            val row = word.row + i * rowStep(direction)
            val col = word.column + i * colStep(direction)
            if (row in 0 until numRows && col in 0 until numColumns) foundCells.add(row * numColumns + col)
        }
        invalidate()
    }

    fun setOnWordSelectedListener(listener: OnWordSelectedListener?) {
        this.listener = listener
    }

    private fun rowStep(direction: WordsearchVC.Direction): Int =
        if (direction.isDown) 1 else if (direction.isUp) -1 else 0

    private fun colStep(direction: WordsearchVC.Direction): Int =
        if (direction.isRight) 1 else if (direction.isLeft) -1 else 0

    /**
     * Takes the smaller fit so the whole grid stays visible: a 720 x 600 view with a 12 x 12 grid
     * gets 50 px cells.
     */
    private fun cellSize(): Float = min(width.toFloat() / numColumns, height.toFloat() / numRows)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width so cells stay square: 720 px wide with 12 columns and 15 rows asks
        // for 900 px, and resolveSize then lets the parent's limit cap or replace that.
        val h = w * numRows / numColumns
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = cellSize()
        if (size <= 0f) return
        letterPaint.textSize = size * 0.6f
        for (row in 0 until numRows) {
            for (col in 0 until numColumns) {
                val cell = row * numColumns + col
                val left = col * size
                val top = row * size
                if (cell in selection) {
                    canvas.drawRect(left, top, left + size, top + size, selectionPaint)
                } else if (cell in foundCells) {
                    canvas.drawRect(left, top, left + size, top + size, foundPaint)
                }
                val ch = board?.getOrNull(row)?.getOrNull(col) ?: continue
                // ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down until the glyphs are centred vertically in the cell.
                canvas.drawText(ch.toString(), left + size / 2, top + size / 2 - (letterPaint.descent() + letterPaint.ascent()) / 2, letterPaint)
            }
        }
    }

    private fun cellAt(x: Float, y: Float): Int {
        val size = cellSize()
        if (size <= 0f) return -1
        // With 50 px cells, a touch at (130, 260) gives column 2 and row 5, which is cell 5 * 12 +
        // 2 = 62 on 12 columns; points past the right or bottom edge return -1.
        val col = (x / size).toInt()
        val row = (y / size).toInt()
        if (row !in 0 until numRows || col !in 0 until numColumns) return -1
        return row * numColumns + col
    }

    // Selects the straight line from the start cell towards the touched cell, snapped to the
    // nearest of the 8 directions.
    private fun selectTo(cell: Int) {
        selection.clear()
        selection.add(startCell)
        if (cell < 0 || cell == startCell) return
        val startRow = startCell / numColumns
        val startCol = startCell % numColumns
        // The offsets come from splitting the flat indexes with / and %: for start cell 0 and cell
        // 27 on 12 columns, dRow is 2 and dCol is 3.
        val dRow = cell / numColumns - startRow
        val dCol = cell % numColumns - startCol
        // Positive angles point up, as Direction.fromAngle expects.
        val direction = WordsearchVC.Direction.fromAngle(atan2(-dRow.toFloat(), dCol.toFloat()))
        // The line runs max(|dRow|, |dCol|) steps, so towards (2, 3) it takes 3 steps and selects
        // 4 cells along the snapped direction, and these need not include the touched cell.
        val steps = max(abs(dRow), abs(dCol))
        for (i in 1..steps) {
            val row = startRow + i * rowStep(direction)
            val col = startCol + i * colStep(direction)
            // The line stops at the edge instead of wrapping, so near a border the selection can
            // be shorter than the drag.
            if (row !in 0 until numRows || col !in 0 until numColumns) break
            selection.add(row * numColumns + col)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startCell = cellAt(event.x, event.y)
                selection.clear()
                if (startCell >= 0) selection.add(startCell)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (startCell >= 0) {
                    selectTo(cellAt(event.x, event.y))
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (startCell >= 0) {
                    selectTo(cellAt(event.x, event.y))
                    // The list is copied before the selection is cleared, so the listener gets
                    // cells that later touches cannot change.
                    val cells = ArrayList(selection)
                    selection.clear()
                    startCell = -1
                    invalidate()
                    // The listener runs last, after the reset, so any markWordFound or
                    // clearSelection call it makes is not undone here.
                    listener?.onWordSelected(cells)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                selection.clear()
                startCell = -1
                invalidate()
            }
        }
        return true
    }
}
