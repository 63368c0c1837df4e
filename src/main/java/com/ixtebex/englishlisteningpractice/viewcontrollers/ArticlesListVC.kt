/*
 * Lists the quick-lesson articles saved in the local database, or only the bookmarked ones when
 * the intent's "bookmarks" extra is true, and marks the article opened last. The refresh button,
 * and the empty-state panel shown when the full list is empty, post a Volley request with the next
 * article id. Each returned article is saved to the database and the list is rebuilt from it. The
 * adapter is replaced, not changed, on every update, and a tap on a row only records the selected
 * article.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.Article
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import com.android.volley.Request
import com.android.volley.Response
import app.network.StringRequest
import com.ixtebex.englishlisteningpractice.MyApplication
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

/**
 * Screen that shows the saved article list and handles its refresh.
 */
class ArticlesListVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView: ListView
    private var lessons: ArrayList<Article>? = null
    private var bookmarksOnly: Boolean = false
    private var adapter: ArticleAdapter? = null
    private var typeface: Typeface? = null
    private var adView: AdView? = null
    private lateinit var refreshButton: Button
    private lateinit var waitingLayout: RelativeLayout
    private lateinit var selectedLesson: Article
    private lateinit var emptyInfoLayout: RelativeLayout
    private lateinit var emptyInfoImage: ImageView

    /**
     * -1 means no article is marked. minId stays -1 until loadArticles reads the next id from the
     * database.
     */
    private var highlightedArticleId = -1
    private var minId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_articles_list)

        this.window.statusBarColor = Color.parseColor("#65B7F5")

        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
        txtNavTitle.text = "Quick Lessons"

        val relBack = findViewById<RelativeLayout>(R.id.relBack)

        relBack.setOnClickListener(this)

        AppSettings.initDataDb(this)

        listView = findViewById(R.id.lstList)
        typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        // Touching the list hides the soft keyboard.
        listView.setOnTouchListener(this::hideKeyboardOnTouch)

        refreshButton = findViewById(R.id.btnRefresh)
        refreshButton.setOnClickListener(this)

        waitingLayout = findViewById(R.id.relWaiting)
        waitingLayout.visibility = View.INVISIBLE

        emptyInfoLayout = findViewById(R.id.relEmptyInfo)
        emptyInfoImage = findViewById(R.id.imgEmptyInfo)
        AppSettings.loadImage(this, emptyInfoImage, R.drawable.manwithidea, 150, 150)

        emptyInfoLayout.setOnClickListener(this)
        emptyInfoLayout.visibility = View.INVISIBLE

        val extras = intent.extras
        // The intent must carry extras; the !! throws if it has none.
        bookmarksOnly = extras!!.getBoolean("bookmarks")

        if (bookmarksOnly) {
            val relHeader = findViewById<RelativeLayout>(R.id.relHeader)
            // In bookmarks mode the header is collapsed to height 0 and the title changes.
            relHeader.layoutParams.height = 0

            val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
            txtNavTitle.text = "Quick Lessons - Bookmarks"
        }

        // The list is loaded before the marked id is read, the adapter is built and the list
        // scrolls, because each step uses lessons.
        loadLessonsFromDb()

        loadHighlightedId()
        updateAdapter(false, "")
        listView.onItemClickListener = AdapterView.OnItemClickListener(this::onLessonItemClick)

        scrollToHighlighted()

        if (getHideAds(this) == 0) {
            setupAd()
        }
    }

    /**
     * Caches a row's title and description views and the title's original text colors.
     */
    class ContentViewHolder {
        var titleView: TextView? = null
        var descView: TextView? = null
        var titleColors: ColorStateList? = null
    }

    /**
     * Binds articles to "row_article" rows, reusing recycled rows through the holder in the view's
     * tag.
     */
    private inner class ArticleAdapter(
        context: Context,
        resource: Int,
        private val articles: ArrayList<Article>
    ) :
        ArrayAdapter<Article>(context, resource, articles) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cvView = convertView
            val holder: ContentViewHolder
            if (cvView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cvView = inflater.inflate(R.layout.row_article, null)
                holder = ContentViewHolder()
                holder.titleView = cvView.findViewById(R.id.title)
                // Colors are read from the freshly inflated title, so a recycled row that showed
                // the marked article can get its normal color back.
                holder.titleColors = holder.titleView!!.textColors
                holder.descView = cvView.findViewById(R.id.desc)
                cvView.tag = holder
            } else {
                holder = cvView.tag as ContentViewHolder
            }

            val article = articles[position]

            holder.titleView!!.typeface = typeface
            holder.descView!!.typeface = typeface

            holder.titleView!!.text = article.title
            holder.descView!!.text = article.description

            // The last-opened article's title is green; other rows go back to the cached colors.
            if (article.id == highlightedArticleId) {
                holder.titleView!!.typeface = typeface
                holder.titleView!!.setTextColor(Color.rgb(35, 134, 73))
            } else if (holder.titleColors != null) {
                holder.titleView!!.setTextColor(holder.titleColors)
            }

            return cvView!!
        }
    }

    /**
     * POST request with a fixed User-Agent header and a single "minid" form field.
     */
    private class ArticlesRequest(
        url: String?, private val vc: ArticlesListVC,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(
        Request.Method.POST, url, listener,
        errorListener
    ) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"
            return headers
        }

        /**
         * Volley reads the parameters when it builds the request body, so the value sent is
         * vc.minId at that moment.
         */
        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()

            params["minid"] = vc.minId.toString()

            return params
        }
    }

    /**
     * Returns false so the list still handles the touch for scrolling and taps.
     */
    private fun hideKeyboardOnTouch(v: View, event: MotionEvent): Boolean {
        try {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (ex: Exception) {
        }

        return false
    }

    /**
     * Builds a Bundle with the selected article's id and title; any exception is ignored.
     */
    private fun putLessonExtras() {
        try {
            val bundle = Bundle()
            bundle.putInt("articleID", selectedLesson.id)
            bundle.putString("title", selectedLesson.title)
        } catch (ex: Exception) {
        }
    }

    /**
     * An empty query returns the full list itself. Otherwise titles are matched by
     * case-insensitive substring in the default locale, so "art" matches "The Art of Small Talk".
     */
    private fun filterLessons(query: String): ArrayList<Article>? {
        if (query.length == 0) {
            return lessons
        }

        return ArrayList(lessons!!.filter { s ->
            s.title.lowercase(Locale.getDefault())
                .contains(query.lowercase(Locale.getDefault()))
        })
    }

    /**
     * Scrolls so the marked article has up to three rows above it: index 10 selects row 7, and
     * index 2 selects row 0.
     */
    private fun scrollToHighlighted() {
        if (highlightedArticleId >= 0) {
            val total = lessons!!.size

            for (i in 0 until total) {
                if (lessons!![i].id == highlightedArticleId) {
                    // keep a few rows above the highlighted article in view
                    var scrollPos = i - 3

                    if (scrollPos <= 0) {
                        scrollPos = 0
                    }

                    listView.setSelection(scrollPos)
                    break
                }
            }
        }
    }

    /**
     * Fetches articles newer than the stored id, saves each one and rebuilds the list; the waiting
     * overlay covers the screen while the request runs.
     */
    private fun loadArticles() {
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Network unavailable")
                return
            }

            var loadUrl = AppSettings.getArticlesApiUrl()
            waitingLayout.visibility = View.VISIBLE
            emptyInfoLayout.visibility = View.INVISIBLE

            // The id sent to the server comes from the database just before the request is queued.
            minId = AppSettings.getDataDb()!!.nextArticleId

            val stringRequest: StringRequest =
                ArticlesRequest(
                    loadUrl,
                    this,
                    { response ->
                        try {
                            // The response must be a JSON array of objects with "articleid",
                            // "title", "content", "description" and "articletype". An empty array
                            // changes nothing, and a JSONException is ignored.
                            val resp = JSONArray(response)
                            if (resp.length() > 0) {
                                for (i in 0 until resp.length()) {
                                    val article = resp.getJSONObject(i)
                                    val id = article.getInt("articleid")
                                    val title = article.getString("title")
                                    val content = article.getString("content")
                                    val description = article.getString("description")
                                    val articletype = article.getInt("articletype")

                                    val newArticle = Article(
                                        id,
                                        title,
                                        content,
                                        description,
                                        articletype
                                    )

                                    // Each article is saved one by one; with a null database the
                                    // save is skipped.
                                    AppSettings.getDataDb()?.saveArticle(newArticle)
                                }

                                // The list is reloaded from the database so new and old articles
                                // show together.
                                loadLessonsFromDb()
                                updateAdapter(false, "")
                            }
                        } catch (e: JSONException) {
                        } finally {
                            // The overlay is hidden on success, empty results and JSON errors
                            // alike.
                            waitingLayout.visibility = View.INVISIBLE
                        }
                    },
                    { waitingLayout.visibility = View.INVISIBLE })

            // The request is queued with the tag "get_articles" in the app-wide Volley queue.
            MyApplication.getInstance()!!.addToRequestQueue(stringRequest, "get_articles")
        } catch (ex: Exception) {
        }
    }

    /**
     * The last-opened article id is stored under "ARTICLE_ID".
     */
    private fun loadHighlightedId() {
        highlightedArticleId = AppSettings.getDataDb()!!.getConvoLastLesson("ARTICLE_ID")
    }

    /**
     * The empty-state panel appears only for the full list, inviting a first download; an empty
     * bookmarks list shows nothing extra.
     */
    private fun loadLessonsFromDb() {
        lessons = AppSettings.getDataDb()?.getArticles(bookmarksOnly)
        if (lessons!!.size <= 0 && !bookmarksOnly) {
            emptyInfoLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the banner in code; it is shown on load and hidden on failure, including when the ads
     * classes cannot be loaded (an Error, caught separately).
     */
    private fun setupAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)

            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)

            val adRequest: AdRequest = AdRequest.Builder().build()
            adView!!.adSize = AppSettings.getAdSize(this)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (ex: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Search mode shows the filtered copy and normal mode the full list; any exception leaves the
     * old adapter in place.
     */
    private fun updateAdapter(searchMode: Boolean, query: String) {
        try {
            if (searchMode) {
                adapter = ArticleAdapter(this, R.layout.row_article, filterLessons(query)!!)
            } else {
                adapter = ArticleAdapter(this, R.layout.row_article, lessons!!)
            }

            listView.adapter = adapter
        } catch (ex: Exception) {
        }
    }

    /**
     * Records the tapped article and builds its extras.
     */
    private fun onLessonItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        selectedLesson = listView.getItemAtPosition(position) as Article
        putLessonExtras()
    }

    /**
     * Destroys the banner before the activity is torn down.
     */
    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Back closes the screen; both refresh and the empty-state panel fetch articles.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack -> finish()
            R.id.btnRefresh -> loadArticles()
            R.id.relEmptyInfo -> loadArticles()
        }
    }
}
