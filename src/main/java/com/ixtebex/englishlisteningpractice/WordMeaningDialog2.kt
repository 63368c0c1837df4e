/*
 * Shows a dialog that looks up an English word and renders its definitions as HTML. onCreate binds
 * the views, puts the initial word in the search field and fetches it if it is not blank. The
 * editor's Done or Enter action and the search button replace word with the field's trimmed text
 * and fetch again. fetchDefinition queues a DefinitionRequest that reads word back from this
 * dialog. The response reaches showDefinition, which groups synonyms and examples under each
 * meaning by synset id, and request errors reach showNetworkError; each of these hides the loading
 * text.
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
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class WordMeaningDialog2(private val context: Context, var word: String?) : Dialog(context),
    View.OnClickListener {

    private val timeoutMillis = 20000

    /**
     * These views are assigned in onCreate, so no fetch or render method may run before it.
     */
    private lateinit var infoView: TextView
    private lateinit var contentView: TextView
    private lateinit var searchInput : EditText
    private lateinit var searchButton : ImageButton
    private var closeButton: Button? = null

    /**
     * The result arrives asynchronously through the two listeners. The catch covers only
     * exceptions thrown while the request is built or queued.
     */
    private fun fetchDefinition() {
        try {
            infoView.visibility = View.VISIBLE
            contentView.text = ""
            infoView.text = "LOADING..."
            var url = AppSettings.getDictionaryApiUrl()
            val request = DefinitionRequest(url, this,
                Response.Listener { showDefinition(it) },
                Response.ErrorListener { showNetworkError(it) })
            // If getInstance returns null, the ?. call skips queuing and neither listener ever
            // runs.
            MyApplication.getInstance()?.addToRequestQueue(request, "get_definition")
        } catch (e: Exception) {
            infoView.visibility = View.INVISIBLE
            contentView.text = "Network Error"
        }
    }

    /**
     * Expects an object with "meanings", "samples" and "synonyms" arrays. Each element's "row" is
     * itself a JSON string that is parsed a second time. Each meaning gets a heading with its
     * expanded part of speech, its definition, then the synonyms and examples that share its
     * synsetid.
     */
    private fun showDefinition(json: String) {
        try {
            val root = JSONObject(json)
            val meanings : JSONArray = root.getJSONArray("meanings")
            val samples :JSONArray = root.getJSONArray("samples")
            val synonyms :JSONArray = root.getJSONArray("synonyms")
            var content = ""
            if (meanings.length() > 0) {
                for (i in 0 until meanings.length()) {
                    val row = JSONObject(meanings.getJSONObject(i).getString("row"))
                    val synsetId = row.getString("synsetid").trim { it <= ' ' }

                    // Synonyms
                    var synonymResult = "-<b>Synonyms</b>: "
                    var hasSynonyms = false
                    for (j in 0 until synonyms.length()) {
                        val synonym = JSONObject(synonyms.getJSONObject(j).getString("row"))
                        // The synonym word is the sensekey text before the first '%'.
                        val synonymWord = synonym.getString("sensekey").substring(0, synonym.getString("sensekey").indexOf("%")).trim { it <= ' ' }
                        val synonymSynsetId = synonym.getString("synsetid").trim { it <= ' ' }
                        // Entries equal to the looked-up word, ignoring case, are skipped so the
                        // word is not listed as its own synonym.
                        if (synonymSynsetId.equals(synsetId, ignoreCase = true) && !synonymWord.equals(word!!, ignoreCase = true)) {
                            // Underscores become spaces, e.g. "ice_cream" becomes "ice cream".
                            // Each entry is followed by ", ".
                            synonymResult += synonymWord.replace("_"," ") + ", "
                            hasSynonyms = true
                        }
                    }
                    // Removes the trailing ", " in two steps. trim drops the space, and the header
                    // has no comma, so a comma exists only if something was added. Example:
                    // "-<b>Synonyms</b>: big, large, " becomes "...big, large," and then "...big,
                    // large".
                    synonymResult = synonymResult.trim { it <= ' ' }
                    if (synonymResult.contains(",")) {
                        synonymResult = synonymResult.substring(0, synonymResult.length - 1)
                    }
                    // Examples
                    var examplesResult = "-<b>Examples</b>:<br>"
                    var hasExamples = false;
                    for (j in 0 until samples.length()) {
                        val example = JSONObject(samples.getJSONObject(j).getString("row"))
                        val exampleSynsetId = example.getString("synsetid").trim { it <= ' ' }
                        if (exampleSynsetId.equals(synsetId, ignoreCase = true)) {
                            val exampleText = example.getString("sample")
                            // Each example goes on its own line, indented with non-breaking spaces
                            // and a "+", with the sentence capitalized by AppSettings.
                            examplesResult += "&nbsp&nbsp;+&nbsp;" + AppSettings.capitalizeSentence(exampleText) + "<br>"
                            hasExamples = true
                        }
                    }

                    val partOfSpeech = row.getString("pos")
                    // The b and font tags are interpreted by Html.fromHtml below.
                    content += "<b><font color='Blue'> &bull; ${expandPartOfSpeech(partOfSpeech)}</font></b><br>"
                    content += "-" + row.getString("definition") + "<br>"
                    if (hasSynonyms) {
                        content += "<font color='#ad4427'>${synonymResult}</font><br>"
                    }
                    if (hasExamples) {
                        content += "<font color='#157315'>${examplesResult}</font><br>"
                    }
                    else {
                        // Without examples, an extra break keeps a blank line between meanings.
                        content += "<br>"
                    }
                }
            } else {
                // An empty meanings array shows NOT FOUND instead of any meaning blocks.
                content = "&nbsp;<b>NOT FOUND</b>"
            }
            infoView.visibility = View.INVISIBLE
            contentView.text = Html.fromHtml(content)

        }catch (e: JSONException){
            contentView.text = "SERVER ERROR"
            infoView.visibility = View.INVISIBLE
        }
        finally {
            infoView.visibility = View.INVISIBLE
        }
    }

    private fun showNetworkError(error: VolleyError) {
        infoView.visibility = View.INVISIBLE
        contentView.text = "Network Error"
    }

    /**
     * Returns false so the touch is not consumed and the content view still gets its normal touch
     * handling.
     */
    private fun hideKeyboardOnTouch(v: View, event: MotionEvent): Boolean {
        try {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Both Enter and IME Done start a lookup with the trimmed input, and blank input is ignored.
     * Both branches return false, so the editor's own handling of the action still runs.
     */
    private fun onSearchAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean  {
        val enterKeyPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER
        val searchActionPressed = actionId == EditorInfo.IME_ACTION_DONE
        if (enterKeyPressed || searchActionPressed) {
            word = searchInput.text.toString().trim { it <= ' ' }
            if (word!!.trim { it <= ' ' }.isNotEmpty()) {
                fetchDefinition()
            }
            return false
        } else {
            // Allow other actions
            return false
        }
    }


    /**
     * Example: " S" becomes "s" and then "adj". Codes not in the list come back trimmed and
     * lowercased.
     */
    private fun expandPartOfSpeech(partOfSpeech: String): String {
        val pos = partOfSpeech.trim { it <= ' ' }.lowercase(Locale.getDefault())
        return when {
            pos.equals("n", ignoreCase = true) -> "noun"
            pos.equals("v", ignoreCase = true) -> "verb"
            pos.equals("s", ignoreCase = true) -> "adj"
            pos.equals("a", ignoreCase = true) -> "adj"
            pos.equals("r", ignoreCase = true) -> "adv"
            else -> pos
        }
    }

    override fun onBackPressed() {
        this.dismiss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdClose ->this.dismiss()
            // Unlike the editor action, an empty field here shows EMPTY rather than doing nothing.
            R.id.imgSearch -> {
                word = searchInput.text.toString().trim { it <= ' ' }
                if (word!!.isNotEmpty()) {
                    fetchDefinition()
                } else {
                    contentView.text = "EMPTY"
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wordmeaning_nofavorite)
        contentView = findViewById(R.id.txtContent)
        infoView = findViewById(R.id.txtInfo)
        searchInput = findViewById(R.id.txtHeader)
        searchButton = findViewById(R.id.imgSearch)
        // Touching the definition text hides the soft keyboard.
        contentView.setOnTouchListener { view, motionEvent ->
            hideKeyboardOnTouch(view, motionEvent)
        }
        searchInput.setText(word)
        searchInput.setOnEditorActionListener { view, actionId, event ->
            onSearchAction(view, actionId, event)
        }
        closeButton = findViewById<Button>(R.id.cmdClose)
        closeButton?.setOnClickListener(this)
        searchButton.setOnClickListener(this)
        // The constructor's word must be non-null or the !! throws. Blank words skip the first
        // fetch.
        if (word!!.trim { it <= ' ' }.isNotEmpty()) {
            fetchDefinition()
        }
    }


}
