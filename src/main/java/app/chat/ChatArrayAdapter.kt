/*
 * Binds each AudioMessage to a chat row showing a speaker icon, a play button and a bubble of
 * individually tappable words. The adapter keeps its own message list, filled through add, and
 * getItem and getCount read only that list. getView writes each row's audio file name and side
 * into the play buttons' tags, and the click listeners split those tags apart to call
 * playSentenceAudio on the conversation viewer. Tapping a word opens WordMeaningDialog, and a
 * dismiss that reports true makes the viewer reload its vocabulary.
 */
package app.chat

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixtebex.englishlisteningpractice.MyTextView
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog
import com.ixtebex.englishlisteningpractice.viewcontrollers.ConversationBubbleViewerVC
import java.util.Locale

/**
 * lessonId is handed to every word dialog, and conversationViewer both plays row audio and reloads
 * vocabulary after a dialog closes.
 */
class ChatArrayAdapter(
    context: Context,
    textViewResourceId: Int,
    private val lessonId: Int,
    private val conversationViewer: ConversationBubbleViewerVC) : ArrayAdapter<AudioMessage?>(
    context, textViewResourceId) {
    /**
     * These four view fields are reassigned on every getView call, so they refer only to the most
     * recently bound row.
     */
    private var messageView: MyTextView? = null
    private var leftIcon: ImageView? = null
    private var rightIcon: ImageView? = null
    private var containerLayout: RelativeLayout? = null
    /**
     * A parallel copy of the items added through add; position lookups and the row count come from
     * here, not from the superclass storage.
     */
    private val chatMessageList: MutableList<AudioMessage?> = ArrayList()

    private val leftPlayListener: View.OnClickListener = View.OnClickListener { v: View ->
        playLeftSentence(v)
    }
    private val rightPlayListener: View.OnClickListener = View.OnClickListener { v: View ->
        playRightSentence(v)
    }

    /**
     * Reads a tag of the form name|side set in getView; for "talk_07.mp3|left" it passes
     * "talk_07.mp3", the tapped button and "left" to playSentenceAudio.
     */
    private fun playLeftSentence(v: View) {
        val fileInfo: String = v.tag.toString()
        val fileName: String = fileInfo.split("\\|".toRegex(),limit = 0).dropLastWhile { it.isEmpty() }
            .toTypedArray()[0]
        conversationViewer.playSentenceAudio(fileName, v as ImageButton,
            fileInfo.split("\\|".toRegex(),limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()[1])
    }

    /**
     * Same parsing as playLeftSentence, wired to the right-hand button of each row.
     */
    private fun playRightSentence(v: View) {
        val fileInfo: String = v.tag.toString()
        val fileName: String = fileInfo.split("\\|".toRegex(),limit = 0).dropLastWhile { it.isEmpty() }
            .toTypedArray()[0]
        conversationViewer.playSentenceAudio(fileName, v as ImageButton,
            fileInfo.split("\\|".toRegex(),limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()[1])
    }

    /**
     * Pads single-digit order numbers to two digits and appends them to the URL's file name
     * without .mp3; if getFileNameFromUrl yields "talk.mp3", orderNo "7" gives "talk_07.mp3" and
     * "12" gives "talk_12.mp3".
     */
    private fun buildAudioFileName(audioUrl: String, orderNo: String): String {
        var no: String = orderNo
        // toInt throws NumberFormatException when orderNo is not an integer.
        if (orderNo.toInt() < 10) no = "0$orderNo"
        val audioFileName = AppSettings.getFileNameFromUrl(audioUrl).replace(".mp3", "")
        return "${audioFileName}_${no}.mp3"
    }

    /**
     * A null message throws at the !! before either list changes, which keeps chatMessageList and
     * the superclass in step.
     */
    override fun add(message: AudioMessage?) {
        chatMessageList.add(message!!)
        super.add(message)
    }

    override fun getItem(index: Int): AudioMessage {
        return chatMessageList[index]!!
    }

    override fun getCount(): Int {
        return chatMessageList.size
    }

    /**
     * Reuses a recycled row when one is given, so listeners are attached once per inflated row
     * while everything else is rebound on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ContentViewHolder
        var rowView = convertView

        // Create the view if necessary
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.row_message, parent, false)
            holder = ContentViewHolder()
            holder.leftButton = rowView.findViewById(R.id.playsentence1)
            holder.leftButton!!.setOnClickListener(leftPlayListener)
            holder.rightButton = rowView.findViewById(R.id.playsentence2)
            holder.rightButton!!.setOnClickListener(rightPlayListener)
            rowView.tag = holder
        } else {
            // A recycled row carries the holder stored in its tag when it was inflated.
            holder = convertView.tag as ContentViewHolder
        }

        containerLayout = rowView!!.findViewById(R.id.singleMessageContainer)
        val chatMessageObj = getItem(position)
        messageView = rowView.findViewById(R.id.singleMessage)
        messageView!!.typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, context)
        messageView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getBaseTextSize())

        leftIcon = rowView.findViewById(R.id.iconleft)
        rightIcon = rowView.findViewById(R.id.iconright)

        // Both buttons carry the same side string: "left" when isLeft, otherwise "right".
        holder.leftButton!!.tag = "${buildAudioFileName(chatMessageObj.audioUrl, chatMessageObj.orderNo)}|${if (chatMessageObj.isLeft) "left" else "right"}"
        // The tag must keep the name|side shape because the play listeners read both parts by
        // index.
        holder.rightButton!!.tag = "${buildAudioFileName(chatMessageObj.audioUrl, chatMessageObj.orderNo)}|${if (!chatMessageObj.isLeft) "right" else "left"}"

        // Show the icon and play button on the side of the message
        if (chatMessageObj.isLeft) {
            leftIcon!!.visibility = View.VISIBLE
            rightIcon!!.visibility = View.GONE
            holder.leftButton!!.visibility = View.GONE
            holder.rightButton!!.visibility = View.VISIBLE
            // For a left message only the right button shows, pinned to the parent's right edge
            // with the playsoundleft image; the added rule stays on these reused params for later
            // bindings of the row.
            val params = holder.rightButton!!.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            holder.rightButton!!.layoutParams = params
            holder.rightButton!!.setImageResource(R.drawable.playsoundleft)
        } else {
            leftIcon!!.visibility = View.GONE
            rightIcon!!.visibility = View.VISIBLE
            holder.leftButton!!.visibility = View.VISIBLE
            holder.rightButton!!.visibility = View.GONE
            holder.leftButton!!.setImageResource(R.drawable.playsoundright)
        }

        // Display the text with word click support
        messageView?.text= ""

        // Split the message into words
        val words = chatMessageObj.message.split("\\s".toRegex(),limit = 0).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Process each word
        for (word in words) {
            // Each word gets its own span covering its full length, so a tap reports that word
            // alone; the LinkMovementMethod set after the loop is what routes taps to these spans.
            val spannableString = SpannableString(word)
            val clickableSpan = WordClickSpan(word)
            spannableString.setSpan(
                clickableSpan,
                0,
                spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Splitting on single whitespace characters leaves empty strings between consecutive
            // spaces; those are skipped so no empty spans or extra gaps appear, and each kept word
            // is followed by one space.
            if (!word.equals("", ignoreCase = true)) {
            messageView?.append(spannableString)
            messageView?.append(" ")
            }
        }

        // Enable movement method to allow clicking on spans
        messageView!!.movementMethod = LinkMovementMethod.getInstance()

        // Set background based on message type
        messageView!!.setBackgroundResource(if (!chatMessageObj.isLeft) R.drawable.bubble_a else R.drawable.bubble_b)

        // Set gravity based on message type
        containerLayout!!.gravity = if (chatMessageObj.isLeft) Gravity.LEFT else Gravity.RIGHT

        return rowView!!
    }

    // Custom ClickableSpan class to handle word clicks
    inner class WordClickSpan(private var word: String) : ClickableSpan() {
        /**
         * The cleanup overwrites word, so later taps reuse the stripped form, which is lowercased
         * with the default locale before the lookup.
         */
        override fun onClick(widget: View) {
            // Clean up the word by removing punctuation
            word = word.replace("\"", "")
                .replace(",", "")
                .replace(".", "")
                .replace("?", "")
                .replace("!", "")
                .replace("“", "")
                .replace("”", "")

            // Open the dictionary dialog
            val dialog = WordMeaningDialog(context, word.lowercase(Locale.getDefault()))
            dialog.setWordId(lessonId)
            // Only a dismiss reporting true reloads the viewer's vocabulary.
            dialog.setDismissListener(object : ToggleListener {
                override fun onToggle(isOn: Boolean) {
                    if(isOn) {

                        conversationViewer.loadVocab()
                    }
                }
            })
            dialog.show()
        }

        /**
         * Replaces the default colored, underlined link styling so words read as plain black text.
         */
        override fun updateDrawState(ds: TextPaint) {
            // Customize the appearance of the span
            ds.color = Color.BLACK
            ds.isUnderlineText = false
        }
    }

    // Helper class to hold views
    private class ContentViewHolder {
        /**
         * Set once at inflation and reached again through the row's tag.
         */
        var leftButton: ImageButton? = null
        var rightButton: ImageButton? = null
    }
}
