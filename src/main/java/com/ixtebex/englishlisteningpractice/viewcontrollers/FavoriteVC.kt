/*
 * Shows a searchable list of lessons and routes a tapped lesson to the matching detail screen.
 * onCreate loads the lessons into the shared lessons field, then each search keystroke rebuilds a
 * LessonAdapter from filterLessons, and a row tap goes through onItemClicked to openLesson.
 * openLesson picks the target screen from the lesson's own fields and from the LESSONTYPE extra of
 * the intent that started this activity. A banner ad is added below the list unless getHideAds
 * returns nonzero, and onDestroy releases it.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.ConversationData
import app.chat.Lesson
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import java.util.Locale

class FavoriteVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView:ListView
    /**
     * Full source list, filled only in onCreate; filtering never changes it and builds separate
     * lists from it.
     */
    private var lessons: ArrayList<Lesson>? = null
    private  var adView: AdView? = null
    private var favoritesOnly = false
    /**
     * Replaced on every updateList call, so it always matches what listView currently shows.
     */
    private var adapter: LessonAdapter? = null
    /**
     * Loaded in onCreate before the first updateList, so every row rendered by LessonAdapter gets
     * it.
     */
    private var typeface: Typeface? = null
    private fun filterLessons(filter: String): ArrayList<Lesson>? {
        // Trims leading and trailing whitespace
        var last = filter.length - 1
        var first = 0
        val chars = filter
        var startFound = false
        // Scans inward from both ends, treating any char <= ' ' (control chars included) as
        // whitespace. For example, "  ab " ends with first=2 and last=3, giving "ab". An all-blank
        // filter ends with first = last+1 and yields "".
        while (first <= last) {
            val ch = chars[if (!startFound) first else last]
            val whiteSpace = ch <= ' '
            if (!startFound) {
                if (!whiteSpace) {
                    startFound = true
                } else {
                    first++
                }
            } else {
                if (!whiteSpace) {
                    break
                }
                last--
            }
        }
        // An all-blank filter returns the same lessons instance, not a copy, so the adapter then
        // shows the full list.
        val trimmedFilter = chars.subSequence(first, last + 1).toString()
        if (trimmedFilter == "")
            return lessons
        val list: ArrayList<Lesson> = ArrayList()
        // Matching is a case-insensitive substring test on the title under the default locale; for
        // example, filter "Cof" keeps a title "Ordering coffee". A null lessons list throws here,
        // and updateList catches it.
        for (lesson in lessons!!) {
            val name = lesson.title.lowercase(Locale.getDefault())
            if (name.contains(trimmedFilter.lowercase(Locale.getDefault()), false)) {
                list.add(lesson)
            }
        }
        return list
    }

    private fun loadAd() {
        try {
            val adContainer: LinearLayout = findViewById(R.id.adViewContainer)
            adView = AdView(this)
            val mAdView: AdView = adView!!
            mAdView.adUnitId =
                "ca-app-pub-0000000000000000/0000000000"
            // The container starts visible and the listener then shows or hides it from the load
            // result, so a failed request collapses the space.
            mAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder()
                .build()
            // Ad size and unit id are both set before loadAd, as the ads SDK requires.
            mAdView.setAdSize(AppSettings.getAdSize(this@FavoriteVC))
            mAdView.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Builds a fresh adapter rather than filtering the existing one; any exception leaves the
     * previous adapter in place.
     */
    private fun updateList(useFilter: Boolean, filter: String) {
        try {
            if (useFilter) {
                val array = filterLessons(filter)!!
                adapter =
                    LessonAdapter(
                        this, R.layout.row_favorite, array
                    )
                listView.adapter = adapter
            } else {
                val array = lessons!!
                adapter =
                    LessonAdapter(
                        this, R.layout.row_favorite, array
                    )
                listView.adapter = adapter
            }
        } catch (ex: Exception) {
        }
    }

    private fun onItemClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reads from the adapter, so a position in a filtered list maps to the right lesson.
        val selectedItem = listView.getItemAtPosition(position) as Lesson
        openLesson(selectedItem)
        // Redraws the rows so getView runs again for the visible lessons.
        adapter!!.notifyDataSetChanged()
    }

    private fun openLesson(curLesson: Lesson) {
        // Lessons of type 9 go to DetailActivity with a fixed table name, whatever the activity's
        // own LESSONTYPE extra is.
        if (curLesson.lessonType == 9) {
            val extras = Bundle()
            extras.putString("IdiomName", curLesson.title)
            extras.putString("IdiomDesc", curLesson.content)
            extras.putString("IdiomEx", curLesson.audioUrl)
            extras.putString("TableName", "IdiomList")
            extras.putInt("ROWID", curLesson.id)
            val i = Intent(this@FavoriteVC, com.ixtebex.englishlisteningpractice.DetailActivity::class.java)
            i.putExtras(extras)
            startActivity(i)
        } else {
            curLesson.openedContent = curLesson.content
            // The LESSONTYPE tested here comes from this activity's intent, not the lesson;
            // LESSONTYPE 4, or content containing "essay/", sends the lesson to EssayDetailVC.
            if (intent.extras!!.getInt("LESSONTYPE") != 4 && !curLesson.content.contains(
                    "essay/",
                    false
                )
            ) {
                if (intent.extras!!.getInt("LESSONTYPE") == 5) {
                    val extras = Bundle()
                    extras.putString("Title", curLesson.title)
                    extras.putString("ContentPath", curLesson.filePath)
                } else {
                    // Evaluates as LESSONTYPE==1 || (no "stories/" in content && no "articles/" in
                    // filePath). For example, LESSONTYPE 3 with content "stories/a" gives false
                    // and opens ViewDetail.
                    val newformat =
                        (intent.extras!!.getInt("LESSONTYPE") == 1 || !curLesson.content.contains(
                            "stories/",
                            false
                        )
                                && !curLesson.filePath.contains("articles/", false))
                    if (curLesson.category == 10) {
                        val data = ConversationData(
                            curLesson.id,
                            curLesson.title,
                            curLesson.content,
                            curLesson.audioUrl
                        )
                        // For category 10, content and audioUrl must hold decimal integers or
                        // toInt throws; content "2" and audioUrl "5" give zipFileName "2.5.zip".
                        data.level = curLesson.content.toInt()
                        data.lessonNumber = curLesson.audioUrl.toInt()
                        data.zipFileName = "${data.level}.${data.lessonNumber}.zip"
                        val i = Intent(this@FavoriteVC, AmericanConversationDetailVC::class.java)
                        i.putExtra("data", data)
                        startActivity(i)
                    } else if (!newformat) {
                        val i = Intent(this@FavoriteVC, com.ixtebex.englishlisteningpractice.ViewDetail::class.java)
                        i.putExtra("LessonID", curLesson.id)
                        i.putExtra("Title", curLesson.title)
                        i.putExtra("Content", curLesson.content)
                        i.putExtra("AudioURL", curLesson.audioUrl)
                        startActivity(i)
                    } else {
                        val i = Intent(this@FavoriteVC, ConversationBubbleViewerVC::class.java)
                        i.putExtra("LessonID", curLesson.id)
                        i.putExtra("Title", curLesson.title)
                        i.putExtra("Topic", curLesson.topic)
                        i.putExtra("AudioURL", curLesson.audioUrl)
                        i.putExtra("FilePath", curLesson.filePath)
                        startActivity(i)
                    }
                }
            } else {
                val i = Intent(this@FavoriteVC, EssayDetailVC::class.java)
                i.putExtra("LessonID", curLesson.id)
                i.putExtra("Title", curLesson.title)
                i.putExtra("FilePath", curLesson.filePath)
                i.putExtra("Content", curLesson.content)
                startActivity(i)
            }
        }
    }

    private fun replaceQuoteMarkers(s: String): String {
        val search = "@x@"
        val replacement = "\""
        return s.replace(search, replacement, false)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.relBack -> finish()
        }
    }

    /**
     * Every step that reads intent.extras throws if the activity was started without extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_lessonlookupfooter)
        this.window.statusBarColor = Color.parseColor("#65B7F5")
        val title = findViewById<TextView>(R.id.txtNavTitle)
        title.text = "Bookmarks"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        listView = findViewById(R.id.lstList)
        // Runs on every keystroke, rebuilding the adapter from the current text.
        findViewById<EditText>(R.id.txtSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateList(true, s.toString())
            }
        })
        typeface =
            TypefaceCache.loadTypeface(AppSettings.regularFont,this)
        favoritesOnly = false
        if (intent.extras!!.getInt("Favorite") == 1)
            favoritesOnly = true
        // Both databases are initialised before any getDataDb or getWordsDb call below.
        AppSettings.initDataDb(this)
        AppSettings.initFixedDb(this)
        // Only LESSONTYPE 9 fills lessons; data-db lessons come first and word-db favorites are
        // appended after them.
        if (intent.extras!!.getInt("LESSONTYPE") == 9) {
            lessons =
                AppSettings.getDataDb()!!.getLessons(
                    favoritesOnly, intent.extras!!.getInt("Level")
                )
            val favorites = AppSettings.getWordsDb()!!.getFavoriteLessons()
            lessons!!.addAll(favorites)
        }
        // Shows the unfiltered list first; the search box takes over after that.
        updateList(false, "")
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemClicked(
                parent,
                view,
                position,
                id
            )
        }
        if (getHideAds(this) == 0)
            loadAd()
    }
    /**
     * The items list also backs the ArrayAdapter, since the cast passes the same list through.
     */
    private inner class LessonAdapter(context: Context?, textViewResourceId: Int, private val items: ArrayList<Lesson>) :
        ArrayAdapter<Lesson?>(context!!, textViewResourceId, items as MutableList<Lesson?>) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (v == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_favorite, null)
            }
            val lesson = items[position]
            val topText = v!!.findViewById<TextView>(R.id.toptext)
            topText.text =  replaceQuoteMarkers(lesson.title)
            val bottomText = v.findViewById<TextView>(R.id.bottomtext)
            // The checks run in order, so an earlier match wins; for example, id 12500 with
            // content "essay/3" is labelled "essay", not "story". The "essay" test is a
            // case-sensitive substring anywhere in content.
            if (lesson.lessonType == 9) {
                bottomText.text = "phrasal verb"
            } else if (lesson.content.contains("essay", false)) {
                bottomText.text = "essay"
            } else if (lesson.id >= 12000) {
                bottomText.text = "story"
            } else {
                bottomText.text = "conversation"
            }
            topText.setTypeface(typeface, Typeface.NORMAL)
            topText.setTextColor(Color.rgb(108, 111, 113))
            // Marks the lesson each time its row is rendered, including on redraws.
            lesson.shown = true
            return v!!
        }
    }

    override fun onDestroy() {
        // Destroys the ad view before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }
}
