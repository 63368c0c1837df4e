/*
 * Looks up an English word over the network and shows its meanings as HTML text in a dialog, with
 * a search box for other words and a bookmark toggle stored through AppSettings' data database.
 * onCreate wires the views and, if a word was passed in, calls fetchDefinition, which queues a
 * POST DefinitionRequest that reads the dialog's current word when it builds its body.
 * parseResponse then joins synonyms and examples to each meaning by matching synsetid. The shared
 * word field is overwritten from the input box by search, the editor action and toggleBookmark.
 * setWordId and setDismissListener should be called before the dialog is first shown, because
 * onCreate reads wordId and closing calls the listener with a non-null assertion.
 */
package com.ixtebex.englishlisteningpractice

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import app.chat.AppSettings
import app.chat.ToggleListener

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import app.network.StringRequest

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap
import java.util.Locale

/**
 * word may start out null only if it is never reached, since onCreate asserts it non-null before
 * fetching.
 */
class WordMeaningDialog(
    c: Context,
    private var word: String?
) : Dialog(c), View.OnClickListener {

    /**
     * Kept only to reach the input method service when hiding the keyboard.
     */
    private var context: Context? = c

    private lateinit var contentView: TextView
    private lateinit var infoView: TextView
    private lateinit var searchInput: EditText
    private lateinit var searchButton: ImageButton
    private lateinit var bookmarkButton: ImageButton
    private var closeButton: Button? = null

    private var dismissListener: ToggleListener? = null
    /**
     * Becomes true after any bookmark tap, even one that toggles back, and is passed to the
     * dismiss listener on close or back.
     */
    private var bookmarkChanged = false
    /**
     * Zero disables the bookmark button in onCreate and makes toggleBookmark return early; only a
     * positive id reads the stored flag.
     */
    private var wordId = 0

    private class DefinitionRequest(
        url: String,
        private val dialog: WordMeaningDialog,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {

        /**
         * Returns a fresh map, so only User-Agent is sent, in place of any headers the base
         * request would add.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            // Evaluated when the request body is built, so it uses whatever word holds then,
            // trimmed and lowercased in the default locale, e.g. " Apple " becomes "apple".
            val trimmedWord = dialog.word!!.trim { it <= ' ' }.lowercase(Locale.getDefault())
            params["w"] = trimmedWord
            return params
        }
    }

    private val timeoutMillis = 20 * 1000

    /**
     * Reports the bookmark change before dismissing, the same as the close button.
     */
    override fun onBackPressed() {
        dismissListener!!.onToggle(bookmarkChanged)
        dismiss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdClose -> {
                dismissListener!!.onToggle(bookmarkChanged)
                dismiss()
            }
            R.id.imgSearch -> {
                // A blank entry shows "EMPTY" and sends no request.
                word = searchInput.text.toString().trim { it <= ' ' }
                if (word!!.isNotEmpty()) {
                    fetchDefinition()
                } else {
                    contentView.text = "EMPTY"
                }
            }
            R.id.imgBookmark -> {
                toggleBookmark()
                bookmarkChanged = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wordmeaning)
        contentView = findViewById<TextView>(R.id.txtContent)
        infoView = findViewById<TextView>(R.id.txtInfo)
        searchInput = findViewById<EditText>(R.id.txtHeader)
        searchButton = findViewById<ImageButton>(R.id.imgSearch)
        bookmarkButton = findViewById<ImageButton>(R.id.imgBookmark)

        // The listener returns false, so the text view still gets the touch after the keyboard is
        // hidden.
        contentView.setOnTouchListener { view, motionEvent ->
            hideKeyboardOnTouch(view, motionEvent)
        }

        searchInput.setText(word)
        searchInput.setOnEditorActionListener { view, actionId, keyEvent ->
            onSearchAction(view, actionId, keyEvent)
        }

        closeButton = findViewById<Button>(R.id.cmdClose)
        closeButton?.setOnClickListener(this)
        searchButton.setOnClickListener(this)
        bookmarkButton.setOnClickListener(this)

        // Opens with the passed-in word's definition at once when it is not blank.
        if (word!!.trim { it <= ' ' }.isNotEmpty()) {
            fetchDefinition()
        }

        if (wordId > 0) {
            val db = AppSettings.getDataDb()
            // The flag is looked up with the trimmed word; a null database makes the assertion
            // throw.
            val isBookmarked = db?.isWordFlagged(wordId, word!!.trim { it <= ' ' })!!
            if (isBookmarked) {
                bookmarkButton.setImageResource(R.drawable.favorite)
                // The tag, "1" or "0", holds the bookmark state that toggleBookmark reads to
                // decide which way to flip.
                bookmarkButton.tag = "1"
            } else {
                bookmarkButton.setImageResource(R.drawable.infavorite)
                bookmarkButton.tag = "0"
            }
        } else {
            bookmarkButton.isEnabled = false
        }
    }

    private fun hideKeyboardOnTouch(view: View, event: MotionEvent): Boolean {
        return try {
            // If context is null the cast fails; the exception is caught and the touch is still
            // passed on.
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            false
        } catch (e: Exception) {
            false
        }
    }

    private fun onSearchAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Fires on the Enter key or the Done action; both paths return false, so the event is not
        // consumed.
        if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            word = searchInput.text.toString().trim { it <= ' ' }
            if (word!!.trim { it <= ' ' }.isNotEmpty()) {
                fetchDefinition()
            }
            return false
        }
        return false
    }

    private fun toggleBookmark() {
        try {
            if (wordId == 0) return

            // The bookmark applies to the text now in the box, which may differ from the word last
            // shown.
            word = searchInput.text.toString().trim { it <= ' ' }
            // Unbookmarking runs even for an empty word; bookmarking needs a non-empty one. Any
            // exception is swallowed, leaving the icon as far as it got.
            if (bookmarkButton.tag.toString().equals("1", ignoreCase = true)) {
                bookmarkButton.setImageResource(R.drawable.infavorite)
                bookmarkButton.tag = "0"
                val db = AppSettings.getDataDb()
                db?.setWordFlag(wordId, word!!, false)
            } else if (word!!.isNotEmpty()) {
                bookmarkButton.setImageResource(R.drawable.favorite)
                bookmarkButton.tag = "1"
                val db = AppSettings.getDataDb()
                db?.setWordFlag(wordId, word!!, true)
            }
        } catch (e: Exception) {
        }
    }

    private fun fetchDefinition() {
        try {
            // The loading text stays visible until parseResponse or showNetworkError hides it.
            infoView.visibility = View.VISIBLE
            contentView.text = ""
            infoView.text = "LOADING..."

            // The dialog itself, which the request reads the word from.
            val dialog = this
            val request = DefinitionRequest(
                AppSettings.getDictionaryApiUrl(),
                dialog,
                { response -> parseResponse(dialog, response) },
                { error -> showNetworkError(dialog, error) }
            )

            // Requests are tagged "get_definition"; if getInstance returns null nothing is sent
            // and "LOADING..." remains.
            MyApplication.getInstance()?.addToRequestQueue(request, "get_definition")
        } catch (e: Exception) {
            infoView.visibility = View.INVISIBLE
            contentView.text = "Network Error"
        }
    }

    private fun showNetworkError(dialog: WordMeaningDialog, error: VolleyError) {
        dialog.infoView.visibility = View.INVISIBLE
        dialog.contentView.text = "Network Error"
    }

    private fun parseResponse(dialog: WordMeaningDialog, response: String) {
        try {
            var meaningHtml = ""
            // All three arrays must be present; a missing key throws JSONException and shows
            // "SERVER ERROR".
            val jsonResponse = JSONObject(response)
            val meanings = jsonResponse.getJSONArray("meanings")
            val samples = jsonResponse.getJSONArray("samples")
            val synonyms = jsonResponse.getJSONArray("synonyms")

            if (meanings.length() > 0) {
                for (i in 0 until meanings.length()) {
                    val item = meanings.getJSONObject(i)
                    // Each entry's "row" is itself a JSON string, so it is parsed a second time.
                    val row = JSONObject(item.getString("row"))
                    val synsetid = row.getString("synsetid").trim { it <= ' ' }

                    var synonymText = "-<b>Synonyms</b>: "
                    var hasSynonyms = false
                    for (j in 0 until synonyms.length()) {
                        val synItem = synonyms.getJSONObject(j)
                        val synRow = JSONObject(synItem.getString("row"))
                        // Keeps the part of the sense key before '%', so the key must contain one;
                        // underscores become spaces later, e.g. "ice_cream%..." gives "ice cream".
                        val sensekey = synRow.getString("sensekey")
                            .substring(0, synRow.getString("sensekey").indexOf("%")).trim { it <= ' ' }
                        val synonymSynsetId = synRow.getString("synsetid").trim { it <= ' ' }

                        // A synonym belongs to this meaning when its synsetid matches; the
                        // looked-up word itself is skipped, ignoring case.
                        if (synonymSynsetId.equals(synsetid, ignoreCase = true) && !sensekey.equals(
                                dialog.word!!,
                                ignoreCase = true
                            )
                        ) {
                            synonymText += sensekey.replace("_", " ") + ", "
                            hasSynonyms = true
                        }
                    }

                    // Trimming removes the space after the final ", ", and the last character, now
                    // the comma, is cut: "car, auto, " becomes "car, auto". With no synonyms there
                    // is no comma, and the text is not shown anyway.
                    synonymText = synonymText.trim { it <= ' ' }
                    if (synonymText.contains(",")) {
                        synonymText = synonymText.substring(0, synonymText.length - 1)
                    }

                    var exampleText = "-<b>Examples</b>:<br>"
                    var hasExamples = false
                    for (j in 0 until samples.length()) {
                        val exampleItem = samples.getJSONObject(j)
                        val exampleRow = JSONObject(exampleItem.getString("row"))
                        val exampleSynsetId = exampleRow.getString("synsetid").trim { it <= ' ' }

                        if (exampleSynsetId.equals(synsetid, ignoreCase = true)) {
                            // Each matching example goes on its own indented line with a "+"
                            // marker, its first letter capitalised through AppSettings.
                            exampleText += "&nbsp&nbsp;+&nbsp;" +
                                AppSettings.capitalizeSentence(exampleRow.getString("sample")) +
                                "<br>"
                            hasExamples = true
                        }
                    }

                    // Each meaning starts with a blue bullet naming its part of speech, then its
                    // definition.
                    meaningHtml += "<b><font color='Blue'> &bull; " +
                        dialog.expandPartOfSpeech(row.getString("pos")) + "</font></b><br>"

                    meaningHtml += "-" + row.getString("definition") + "<br>"

                    if (hasSynonyms) {
                        meaningHtml += "<font color='#ad4427'>" + synonymText + "</font><br>"
                    }

                    // Both branches end with a break, so meanings are separated by a blank line
                    // whether or not examples exist.
                    meaningHtml += if (hasExamples) {
                        "<font color='#157315'>" + exampleText + "</font><br>"
                    } else {
                        "<br>"
                    }
                }
            } else {
                // An empty meanings array shows "NOT FOUND" instead of an empty view.
                meaningHtml += "&nbsp;<b>NOT FOUND</b>"
            }

            dialog.infoView.visibility = View.INVISIBLE
            dialog.contentView.text = Html.fromHtml(meaningHtml)
        } catch (e: JSONException) {
            dialog.contentView.text = "SERVER ERROR"
            dialog.infoView.visibility = View.INVISIBLE
        } finally {
            // Runs on every path, so the loading text is hidden even after a parse failure.
            dialog.infoView.visibility = View.INVISIBLE
        }
    }

    /**
     * Turns one-letter codes into names, with "s" and "a" both giving "adj"; other codes come back
     * trimmed and lowercased, e.g. " N " gives "noun" but " X " gives "x".
     */
    private fun expandPartOfSpeech(pos: String): String {
        val p = pos.trim { it <= ' ' }.lowercase(Locale.getDefault())
        return when {
            p.equals("n", ignoreCase = true) -> "noun"
            p.equals("v", ignoreCase = true) -> "verb"
            p.equals("s", ignoreCase = true) -> "adj"
            p.equals("a", ignoreCase = true) -> "adj"
            p.equals("r", ignoreCase = true) -> "adv"
            else -> p
        }
    }

    /**
     * Must be set before close or back is used, since both call it with a non-null assertion.
     */
    fun setDismissListener(listener: ToggleListener?) {
        dismissListener = listener
    }

    /**
     * Must be set before the dialog's first show, since onCreate reads it once to enable the
     * bookmark button.
     */
    fun setWordId(wordId: Int) {
        this.wordId = wordId
    }
}
