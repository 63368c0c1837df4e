/*
 * Shows a paged leaderboard. The navigation handlers only set page and scrollToUser and then call
 * loadScores, which sends the current page through ScoreRequest. Its listener turns the reply into
 * a header row plus ScoreEntry rows, and ScoreAdapter draws them. All four page buttons stay
 * disabled from the start of each load until the reply or the error arrives. The reply also sets
 * userRank, which decides whether the your-page button is shown and which page goToYourPage asks
 * for. Pages are taken to hold 100 rows each, both in the rank numbering and in the your-page
 * calculation.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.englishlisteningpractice.MyApplication
import com.ixtebex.englishlisteningpractice.R
import app.chat.AppSettings
import app.chat.GlideHelper
import app.chat.TypefaceCache
import app.chat.UserPrefsKt.getUserId
import org.json.JSONArray
import org.json.JSONException

class LeaderboardVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var infoView: TextView
    private lateinit var rankView: TextView
    /**
     * ScoreRequest reads this when it builds its POST parameters, so it must be set before
     * loadScores is called; it starts at 0 for the first page.
     */
    internal var page = 0
    /**
     * Stays 0 until a reply carries a rank; any value above 0 makes the your-page button visible
     * after each load.
     */
    private var userRank = 0
    /**
     * Set by every navigation method and read once the new page has loaded, so only goToYourPage
     * makes the list jump to the user's row.
     */
    private var scrollToUser = false
    /**
     * Replaced with a new list on every parsed reply; index 0 is always the header row.
     */
    private lateinit var scores: ArrayList<ScoreEntry>
    private lateinit var listView: ListView
    private lateinit var loadingView: TextView
    private lateinit var topPageButton: Button
    private lateinit var nextPageButton: Button
    private lateinit var previousPageButton: Button
    private lateinit var yourPageButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_leaderboard)
        window.statusBarColor = Color.parseColor("#65B7F5")
        val navigationTitle = findViewById<TextView>(R.id.txtNavTitle)
        navigationTitle.text = "Leaderboard"
        val backButton = findViewById<RelativeLayout>(R.id.relBack)
        backButton.setOnClickListener(this)
        infoView = findViewById(R.id.info)
        rankView = findViewById(R.id.myrank)
        listView = findViewById(R.id.lstList)
        loadingView = findViewById(R.id.loading)
        topPageButton = findViewById(R.id.btnTopPage)
        nextPageButton = findViewById(R.id.btnNextPage)
        previousPageButton = findViewById(R.id.btnPreviousPage)
        yourPageButton = findViewById(R.id.btnYourPage)
        val typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
        loadingView.typeface = typeface
        loadingView.visibility = View.VISIBLE
        // Hidden until a reply reports a rank for the user.
        findViewById<View>(R.id.btnYourPage).visibility = View.INVISIBLE
        setInfoVisible(false)
        findViewById<View>(R.id.btnNextPage).setOnClickListener(this)
        findViewById<View>(R.id.btnPreviousPage).setOnClickListener(this)
        findViewById<View>(R.id.btnTopPage).setOnClickListener(this)
        findViewById<View>(R.id.btnYourPage).setOnClickListener(this)
        infoView.text = ""
        // The first load asks for page 0.
        loadScores()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack -> finish()
            R.id.btnTopPage -> goToTopPage()
            R.id.btnNextPage -> nextPage()
            R.id.btnPreviousPage -> previousPage()
            R.id.btnYourPage -> goToYourPage()
        }
    }

    // Collapses the info line to zero height when hidden, 30dp when shown
    private fun setInfoVisible(visible: Boolean) {
        val lp = infoView.layoutParams
        lp.height = if (visible) AppSettings.dpToPx(this, 30) else 0
        infoView.layoutParams = lp
    }

    /**
     * Called with false at the start of every load and with true when it ends, so the page cannot
     * be changed while a request is pending.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        topPageButton.isEnabled = enabled
        nextPageButton.isEnabled = enabled
        previousPageButton.isEnabled = enabled
        yourPageButton.isEnabled = enabled
    }

    private fun goToTopPage() {
        try {
            scrollToUser = false
            page = 0
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun goToYourPage() {
        try {
            scrollToUser = true
            // Page holding the user's rank. For example, rank 250 gives page 2, which numbers its
            // rows 201 to 300, and rank 100 gives page 0. With no rank known (0), this is page 0.
            page = (userRank - 1) / 100
            if (page < 0) return
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun nextPage() {
        try {
            scrollToUser = false
            // There is no upper bound here; an empty page past the end is caught in the response
            // listener, which steps back one page.
            ++page
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun previousPage() {
        try {
            scrollToUser = false
            // Already on the first page, so nothing is requested.
            if (page <= 0) return
            --page
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun loadScores() {
        try {
            loadingView.visibility = View.VISIBLE
            setInfoVisible(false)
            setButtonsEnabled(false)
            val scoreRequest = ScoreRequest(
                "https://scores.example/ek/get_elas_scores.php",
                this,
                Response.Listener<String> { response ->
                    try {
                        // First array holds the current user's rank, second the page rows
                        val result = JSONArray(response)
                        val highlight = result.getJSONArray(0)
                        val rows = result.getJSONArray(1)
                        // An empty first array leaves userRank and the rank text from earlier
                        // replies unchanged.
                        if (highlight.length() > 0) {
                            userRank = highlight.getJSONObject(0).getInt("rank")
                            rankView.text =
                                "Your rank: " + highlight.getJSONObject(0).getInt("rank")
                        }
                        scores = ArrayList()
                        // Header row shown at the top of the list
                        val headerEntry =
                            ScoreEntry(-1, "Name", "Score", "*")
                        headerEntry.rank = "#"
                        scores.add(headerEntry)
                        for (i in 0 until rows.length()) {
                            val entry = rows.getJSONObject(i)
                            val userId = entry.getInt("userid")
                            val name = entry.getString("name")
                            val score = entry.getInt("score").toString()
                            val avatar = entry.getString("avatar")
                            val rowEntry =
                                ScoreEntry(userId, name, score, avatar)
                            // This is the global rank from the row's place in the page: page 2
                            // with i = 0 gives 201, and page 0 with i = 99 gives 100.
                            rowEntry.rank = (page * 100 + (i + 1)).toString()
                            scores.add(rowEntry)
                        }
                        // Only the header was added, so the requested page was empty. The code
                        // steps back one page and reloads it. The finally block still re-enables
                        // the buttons before the posted reload disables them again. Meanwhile the
                        // previous adapter stays on screen.
                        if (scores.size <= 1 && page > 0) {
                            --page
                            // post runs the reload after this listener has returned.
                            listView.post { loadScores() }
                            return@Listener
                        }
                        yourPageButton.visibility = View.INVISIBLE
                        if (userRank > 0) {
                            yourPageButton.visibility = View.VISIBLE
                        }
                        val arrayAdapter =
                            ScoreAdapter(
                                this@LeaderboardVC,
                                R.layout.score_row,
                                scores
                            )
                        listView.adapter = arrayAdapter
                        // This runs after the adapter is set, because it selects a position in
                        // that new list.
                        if (scrollToUser) {
                            scrollToUserRow()
                        }
                        infoView.text = ""
                        // A user id of 0 clears the rank line and shows a prompt to set a name
                        // instead.
                        if (getUserId(this@LeaderboardVC) == 0) {
                            rankView.text = ""
                            setInfoVisible(true)
                            infoView.text = "You need to set your name to submit your score"
                        }
                    } catch (e: JSONException) {
                        // A reply that is not the expected pair of arrays lands here and shows the
                        // same message as a network failure.
                        setInfoVisible(true)
                        infoView.text = "Error. Please check your internet connection."
                        loadingView.visibility = View.GONE
                    } finally {
                        // This runs after success, after a parse error and after the early return
                        // for an empty page.
                        setButtonsEnabled(true)
                        loadingView.visibility = View.GONE
                    }
                },
                Response.ErrorListener {
                    setInfoVisible(true)
                    infoView.text = "Error. Please check your internet connection."
                    loadingView.visibility = View.GONE
                    setButtonsEnabled(true)
                }
            )
            MyApplication.getInstance()!!.addToRequestQueue(scoreRequest, "get_scores")
        } catch (e: Exception) {
            loadingView.visibility = View.GONE
            setButtonsEnabled(true)
        }
    }

    // Selects a row a few positions above the user's own row
    private fun scrollToUserRow() {
        // Index 0 is the header, so a user at index 10 gives selection 7, and a user at index 2 is
        // clamped to 0.
        val uId = getUserId(this)
        for (i in 0 until scores.size) {
            // Only the first matching row is used; if the user is not on this page, the selection
            // is left as it is.
            if (scores[i].userId != uId) continue
            var pos = i - 3
            if (pos < 0) pos = 0
            listView.setSelection(pos)
            break
        }
    }

    /**
     * Inflates a score_row for each entry, or reuses one, and fills in rank, name, score and
     * avatar.
     */
    private inner class ScoreAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<ScoreEntry>
    ) : ArrayAdapter<ScoreEntry?>(context, textViewResourceId, items) {
        /**
         * Row views can be reused, so the picture, text colours and background are all set again
         * on every call before the special cases apply.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.score_row, null)
            }
            val item = items[position]
            val rankText = v!!.findViewById<TextView>(R.id.rank)
            rankText.typeface =
                TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardVC)
            rankText.text = item.rank
            val usrName = v.findViewById<TextView>(R.id.name)
            usrName.typeface =
                TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardVC)
            usrName.text = item.name
            val usrScore = v.findViewById<TextView>(R.id.score)
            usrScore.typeface =
                TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardVC)
            usrScore.text = item.score
            val userImage = v.findViewById<ImageView>(R.id.avatar)
            // "*" marks the header row; resource 0 clears any picture left over from a reused
            // view.
            if (item.avatar == "*") {
                userImage.setImageResource(0)
            } else {
                // Loads the avatar from the app's assets by the name AppSettings derives from the
                // avatar field. The userprofile drawable shows while loading and on failure, and
                // the image is sized to 100 by 100.
                GlideHelper.getGlideManager(this@LeaderboardVC)
                    .load(Uri.parse("file:///android_asset/images/avatars/" + AppSettings.avatarResourceName(item.avatar) + ".png"))
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.userprofile)
                            .error(R.drawable.userprofile)
                            .override(100, 100)
                    )
                    .into(userImage)
            }
            rankText.setTextColor(Color.rgb(35, 181, 216))
            usrName.setTextColor(Color.rgb(35, 181, 216))
            usrScore.setTextColor(Color.rgb(35, 181, 216))
            // The match is on the rank text: "1", the group "2" to "4", and the header "#" each
            // get their own colour, while all other rows keep the colour set just above.
            when (item.rank) {
                "1" -> {
                    rankText.setTextColor(Color.rgb(172, 65, 183))
                    usrName.setTextColor(Color.rgb(172, 65, 183))
                    usrScore.setTextColor(Color.rgb(172, 65, 183))
                }
                "2", "3", "4" -> {
                    rankText.setTextColor(Color.rgb(62, 168, 74))
                    usrName.setTextColor(Color.rgb(62, 168, 74))
                    usrScore.setTextColor(Color.rgb(62, 168, 74))
                }
                "#" -> {
                    rankText.setTextColor(Color.rgb(227, 131, 27))
                    usrName.setTextColor(Color.rgb(227, 131, 27))
                    usrScore.setTextColor(Color.rgb(227, 131, 27))
                }
            }
            v.setBackgroundColor(Color.WHITE)
            // The current user's own row gets a highlight background in place of white.
            if (item.userId == getUserId(this@LeaderboardVC)) {
                v.setBackgroundColor(Color.rgb(177, 255, 106))
            }
            return v
        }
    }

    /**
     * One leaderboard row; the response listener fills in rank after construction, as a display
     * string.
     */
    private class ScoreEntry(val userId: Int, val name: String,
                             val score: String, val avatar: String) {
        var rank: String? = null
    }
}
