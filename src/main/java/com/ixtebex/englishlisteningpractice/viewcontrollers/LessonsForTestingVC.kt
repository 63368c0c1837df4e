/*
 * Shows a searchable list of lessons for testing, chosen by the LESSONTYPE (0–4) and Level intent
 * extras, and opens a detail screen for the tapped lesson. onCreate reads the passed-test text and
 * the lesson list, then refreshAdapter builds a fresh LessonAdapter for each change in the search
 * text. Each row is marked with a checkmark when its id appears in the passed-test text, and that
 * flag is copied onto the Lesson. A tap stores selectedLesson, then goes through
 * showInterstitialThenOpen or straight to openLessonDetail, which reads selectedLesson. Ads load
 * only when getHideAds returns 0.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.Lesson
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Locale

/**
 * LessonsForTestingVC - Activity for selecting lessons for testing
 *
 * This activity displays a searchable list of lessons for testing purposes.
 * Selecting a lesson opens its detail view.
 *
 * Features:
 * - Searchable list view
 * - Passed test indicator (checkmark icon)
 * - Navigation to detail views
 * - Ad integration (banner and interstitial)
 * - Multiple lesson types: Conversations, Stories, Articles, Essays
 */
class LessonsForTestingVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView: ListView
    private lateinit var titleView: TextView
    private lateinit var searchView: EditText

    /**
     * Set only by the load callback and cleared once the ad is shown or fails, so it is used at
     * most once; while it is null, taps go straight to the detail screen.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept as a field so onDestroy can destroy the banner.
     */
    private var adView: AdView? = null

    /**
     * Full list for the chosen lesson type; filterLessons always searches this list, never a
     * filtered one.
     */
    private var lessons: ArrayList<Lesson>? = null
    /**
     * Written by the item click and read by openLessonDetail, which may run later, after the
     * interstitial is dismissed.
     */
    private var selectedLesson: Lesson? = null
    /**
     * Matched by getView against ",id,", so each id needs a comma on both sides; with ",3,17," id
     * 17 matches, and id 1 does not falsely match inside 17.
     */
    private var passedTestList: String? = null
    /**
     * Replaced with a new instance on every refresh.
     */
    private var adapter: LessonAdapter? = null

    /**
     * Inner adapter class for lesson list
     */
    private inner class LessonAdapter(
        context: Context,
        resource: Int,
        items: ArrayList<Lesson>
    ) : ArrayAdapter<Lesson>(context, resource, items) {

        /**
         * Same list the adapter shows, so position indexes the full or filtered list as currently
         * displayed.
         */
        private val items: ArrayList<Lesson> = items

        /**
         * Reuses a recycled row when given one and only inflates when convertView is null.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            if (view == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_test, null)
            }

            val lesson = items[position]
            val topText = view!!.findViewById<TextView>(R.id.toptext)
            // Replace "@x@" with quote marks in the display
            topText.text = replaceQuoteMarkers(lesson.title)

            val passedLessonImage = view.findViewById<ImageView>(R.id.passedlesson)
            // Check if this lesson has been passed
            if (passedTestList!!.contains(",${lesson.id},")) {
                passedLessonImage.setImageResource(R.drawable.passedthis)
                // The flag is stored on the shared Lesson object, and openLessonDetail forwards it
                // as PassedTest; a tapped row has always been drawn first, so its flag is current.
                lesson.passedTest = true
            } else {
                // Needed because a recycled row may still show the checkmark of the lesson it held
                // before.
                passedLessonImage.setImageResource(0) // Clear image
                lesson.passedTest = false
            }

            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.avc_lessonlookupfooter)

        window.statusBarColor = Color.parseColor("#65B7F5")

        // Set up navigation title
        findViewById<TextView>(R.id.txtNavTitle).text = "Settings"

        // Set up back button
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Initialize views
        titleView = findViewById(R.id.txtNavTitle)
        searchView = findViewById(R.id.txtSearch)

        // Set up search functionality
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Any non-empty text filters; whitespace-only text such as "  " still reaches
            // filterLessons, which returns the full list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length != 0) {
                    refreshAdapter(true, s.toString())
                } else {
                    refreshAdapter(false, "")
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Initialize ListView
        listView = findViewById(R.id.lstList)

        // Hide keyboard when touching the ListView
        listView.setOnTouchListener { view, _ ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (ex: Exception) {
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and receives
            // item clicks.
            false
        }

        // Initialize data
        passedTestList = AppSettings.readFileText(this, "passedtestlist.txt")
        // Must run before getDataDb is used by the LESSONTYPE 0 branch.
        AppSettings.initDataDb(this)

        // Load lessons based on type
        val lessonType = intent.extras!!.getInt("LESSONTYPE")
        when {
            // This branch leaves the title as set above and loads from the database instead of a
            // category file.
            lessonType == 0 -> {
                val level = intent.extras!!.getInt("Level")
                lessons = AppSettings.getDataDb()!!.getLessons(false, level)
            }
            lessonType == 1 -> {
                // Conversations
                val level = intent.extras!!.getInt("Level")
                // Level 1 picks the easy file and title; any other level, e.g. 2, picks
                // "intermediateconversation4test".
                titleView.text = if (level == 1) "Conversations [easy]" else "Conversations [inter]"
                val fileName = if (level == 1) "easyconversation4test" else "intermediateconversation4test"
                lessons = AppSettings.loadLessonsByCategory(this, fileName)
            }
            lessonType == 2 -> {
                // Stories
                val level = intent.extras!!.getInt("Level")
                titleView.text = if (level == 1) "Stories [easy]" else "Stories [inter]"
                val fileName = if (level == 1) "easystory4test" else "intermediatestory4test"
                lessons = AppSettings.loadLessonsByCategory(this, fileName)
            }
            lessonType == 3 -> {
                // Articles
                titleView.text = "Articles [inter]"
                // Articles ignore Level and always load the intermediate set.
                lessons = AppSettings.loadLessonsByCategory(this, "intermediatearticle")
            }
            lessonType == 4 -> {
                // Essays
                titleView.text = "Essays"
                lessons = AppSettings.getLessonItems()
            }
        }

        // Refresh adapter with all lessons
        refreshAdapter(false, "")

        // Set up ListView item click
        listView.setOnItemClickListener { _, _, position, _ ->
            selectedLesson = listView.getItemAtPosition(position) as Lesson

            // Show interstitial before navigation (will call openLessonDetail when dismissed)
            if (interstitialAd != null) {
                showInterstitialThenOpen()
            } else {
                openLessonDetail()
            }
        }

        // Load Ads if necessary
        if (getHideAds(this) == 0) {
            // When ads are hidden, interstitialAd stays null, so every tap opens the detail
            // directly.
            loadInterstitialAd()
            loadBannerAd()
        }
    }

    /**
     * Handle click events
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.relBack -> {
                finish()
            }
        }
    }

    /**
     * Replace @x@ markers with quote marks
     */
    private fun replaceQuoteMarkers(myStr: String): String {
        // For example, "Say @x@hi@x@" becomes Say "hi".
        return myStr.replace("@x@", "\"")
    }

    /**
     * Filter lessons based on search text; blank text returns all lessons
     */
    private fun filterLessons(filterText: String): ArrayList<Lesson>? {
        // This predicate trims every char up to and including the space, so control characters
        // count as blank too.
        if (filterText.trim { it <= ' ' } == "") {
            return lessons
        }
        // Case-insensitive substring match on the title in the default locale; for example, "park"
        // matches "The Park".
        val filtered = lessons!!.filter { lesson ->
            lesson.title.lowercase(Locale.getDefault()).contains(filterText.lowercase(Locale.getDefault()))
        }
        // A new list, but holding the same Lesson objects, so passedTest flags set by getView stay
        // visible through lessons.
        return ArrayList(filtered)
    }

    /**
     * Refresh the list adapter with filter or all lessons
     */
    private fun refreshAdapter(filter: Boolean, filterName: String) {
        // Any exception here is swallowed, so the list keeps whatever adapter it had before.
        try {
            if (filter) {
                val filteredLessons = filterLessons(filterName)!!
                adapter = LessonAdapter(this, R.layout.row_test, filteredLessons)
                listView.adapter = adapter
            } else {
                adapter = LessonAdapter(this, R.layout.row_test, lessons!!)
                listView.adapter = adapter
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Load interstitial ad
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            // Loads asynchronously; until onAdLoaded fires, clicks skip the ad.
            InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // The qualified this is needed because the parameter shadows the field of
                        // the same name.
                        this@LessonsForTestingVC.interstitialAd = interstitialAd
                    }
                }
            )
        } catch (ex: NoClassDefFoundError) {
            // SDK not available
        } catch (ex: Exception) {
            // Any Ads load error should be caught and ignored
        }
    }

    /**
     * Load banner ad
     */
    private fun loadBannerAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)

            // Inside apply the field is not yet assigned; the listener's adView!! is safe only
            // because its callbacks fire after loadAd, which comes later.
            adView = AdView(this).apply {
                val adID = "YOUR_BANNER_AD_UNIT_ID"
                setAdUnitId(adID)
                setAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // If failed, hide the banner
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        // If it loaded successfully, set it to be visible
                        adView!!.visibility = View.VISIBLE
                    }
                })
                visibility = View.VISIBLE
                adViewContainer.addView(this)
            }

            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, which requires one.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            // SDK not available
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            // Any error loading banner ad
            adView?.visibility = View.GONE
        }
    }

    /**
     * Show interstitial ad then open lesson detail
     */
    private fun showInterstitialThenOpen() {
        // The callback is set before show so that dismissal or failure can continue to the detail
        // screen.
        interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                openLessonDetail()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                openLessonDetail()
            }

            override fun onAdShowedFullScreenContent() {
                // Cleared as soon as the ad appears, so it is never shown twice; nothing reloads
                // it in this activity, so later taps open directly.
                interstitialAd = null
            }
        })

        interstitialAd?.show(this)
    }

    /**
     * Open lesson detail activity
     */
    private fun openLessonDetail() {
        // Read again from the intent because the lesson type is not stored in a field.
        val lessonType = intent.extras!!.getInt("LESSONTYPE")
        val detailViewIntent = when {
            // Essays go to EssayDetailForTestVC with content sent as FilePath; all other types
            // send Content and AudioURL to ViewDetailForTest.
            lessonType == 4 -> {
                // Essays
                Intent(this, EssayDetailForTestVC::class.java).apply {
                    putExtra("LessonID", selectedLesson!!.id)
                    putExtra("Title", selectedLesson!!.title)
                    putExtra("FilePath", selectedLesson!!.content)
                    putExtra("PassedTest", selectedLesson!!.passedTest)
                    putExtra("Level", intent.extras!!.getInt("Level"))
                    putExtra("LESSONTYPE", intent.extras!!.getInt("LESSONTYPE"))
                }
            }
            else -> {
                // Conversations, Stories, Articles, General
                Intent(this, com.ixtebex.englishlisteningpractice.ViewDetailForTest::class.java).apply {
                    putExtra("LessonID", selectedLesson!!.id)
                    putExtra("Title", selectedLesson!!.title)
                    putExtra("Content", selectedLesson!!.content)
                    putExtra("AudioURL", selectedLesson!!.audioUrl)
                    putExtra("PassedTest", selectedLesson!!.passedTest)
                    putExtra("Level", intent.extras!!.getInt("Level"))
                    putExtra("LESSONTYPE", intent.extras!!.getInt("LESSONTYPE"))
                }
            }
        }
        startActivity(detailViewIntent)
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }
}
