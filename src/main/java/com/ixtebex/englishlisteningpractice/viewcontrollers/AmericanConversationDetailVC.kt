package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.BlankData
import app.chat.QuestionSpan
import com.ixtebex.englishlisteningpractice.R

internal class AmericanConversationDetailVC : AppCompatActivity() {

    class BlankSpan(
        data: BlankData?,
        id: String?,
        private val vc: AmericanConversationDetailVC,
        index: Int
    ) : QuestionSpan(data, id, index) {

        override fun onClick(widget: View) {
            // Only an unfilled blank opens the dialog, so tapping a blank that is already filled
            // does nothing.
            if (!target.isFilled) {
                val builder = AlertDialog.Builder(vc, R.style.MyAlertDialogStyle)
                builder.setTitle("Fill in the blank")
                val input = EditText(vc)
                input.inputType = InputType.TYPE_CLASS_TEXT
                input.setTextColor(Color.WHITE)
                builder.setView(input)
                // OK passes the EditText itself, so the entered text is read only when the button
                // is pressed.
                builder.setPositiveButton("OK") { di, i -> applyBlankInput(input, this, widget, vc, di, i) }
                builder.setNegativeButton("Cancel") { di, i -> cancelDialog(di, i) }
                builder.show()
            }
        }

        companion object {
            private fun applyBlankInput(
                input: EditText,
                blank: BlankSpan,
                widget: View,
                vc: AmericanConversationDetailVC,
                di: DialogInterface?,
                i: Int
            ) {
                val text: CharSequence = input.text.toString()
                // trim
                var len = text.length - 1
                var st = 0
                var done = false
                // Trims characters with code 32 or below from both ends. Leading ones move st
                // forward, and the first visible character sets done. After that, len walks back
                // until a visible character breaks the loop. For example, "  ab " gives st=2,
                // len=3, s="ab".
                while (st <= len) {
                    var spot = 0
                    if (!done) {
                        spot = st
                    } else {
                        spot = len
                    }
                    if (text.get(spot).toInt() <= 32) {
                        if (!done) {
                            st++
                        } else {
                            len--
                        }
                    } else {
                        if (!done) {
                            done = true
                        } else {
                            break
                        }
                    }
                }

                val s = text.subSequence(st, len + 1).toString()
                // Input that is empty or only whitespace leaves st past len and s empty, so the
                // text is not changed.
                if (s.length > 0) {

                    blank.setText(s)
                    // Assumes the span sits in a TextView.
                    val view = widget as TextView
                    // Copying through SpannableStringBuilder keeps the spans outside the replaced
                    // range.
                    val txt = SpannableStringBuilder(view.text)
                    // The blank's target range is replaced with the answer as formatted by
                    // truncateOrPad for this blank's index.
                    txt.replace(blank.target.start, blank.target.end, vc.truncateOrPad(s, blank.index))
                    view.setText(txt, TextView.BufferType.SPANNABLE)
                }
            }

            private fun cancelDialog(di: DialogInterface, i: Int) {
                di.cancel()
            }
        }
    }
}
