/*
 * Builds the "Tests & Games" screen: a fixed list of ten quiz and game entries, each of which
 * opens its own activity when tapped, plus an optional banner ad. In onCreate, populateMenuItems
 * fills menuItems, then setupList wraps that list in MenuAdapter and attaches it to the ListView.
 * A tap stores the tapped entry in selectedItem, and openSelectedItem reads it and maps its menuId
 * to an Intent. The ad is built only when getHideAds returns 0, and onDestroy releases it.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.MenuEntry as MyMenuItem
import com.ixtebex.englishlisteningpractice.R
import app.chat.HideAdsKt.getHideAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.ArrayList

class GameSelectVC : AppCompatActivity(), View.OnClickListener {

    // ------------------------------------------------------------
    // UI + DATA
    // ------------------------------------------------------------
    private var listView: ListView? = null
    /**
     * Null until populateMenuItems runs, and setupList attaches nothing while it is null, so the
     * populate call must come first. Entries are shown in the order they are added.
     */
    private var menuItems: ArrayList<MyMenuItem>? = null
    
    // ------------------------------------------------------------
    // ADS
    // ------------------------------------------------------------
    private var adView: AdView? = null

    // ------------------------------------------------------------
    // MENU DATA
    // ------------------------------------------------------------
    private fun populateMenuItems() {

        // Every call starts from a new list, so calling this again replaces the entries rather
        // than adding duplicates.
        menuItems = ArrayList()

        // Each entry's first argument is the menuId that openSelectedItem switches on, and all ten
        // ids added here have a branch there. A new entry needs a matching branch, or tapping it
        // does nothing. The fourth argument is the drawable the adapter passes to setImageResource
        // through the entry's rank field.
        menuItems!!.add(
            MyMenuItem(
                "61",
                "Daily Expression Quiz",
                "Help you remember the meanings of daily expressions.",
                R.drawable.dailyexquiz,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "62",
                "Verb Meaning Quiz",
                "Help you remember the meanings of English verbs.",
                R.drawable.verbquiz,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "60",
                "Pronunciation Quiz",
                "Build vocabulary from the pronunciation.",
                R.drawable.pronouncequiz,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "35",
                "Listening Tests",
                "Test your listening and vocabulary ability by filling missing words and phrases.",
                R.drawable.listeningtests,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "53",
                "Essay Completion",
                "Choose correct words to complete essays.",
                R.drawable.essaycompletion,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "45",
                "Sentence Completion",
                "Grammar and vocabulary quizzes for beginners.",
                R.drawable.sentencecompletion,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "39",
                "Sentence Building [Level 1]",
                "Arrange words to make correct sentence (lower-intermediate).",
                R.drawable.sentencetest,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "44",
                "Sentence Building [Level 2]",
                "Arrange words to make correct sentence (intermediate & upper-intermediate).",
                R.drawable.sentencetest2,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "40",
                "Vocabulary Building",
                "Build most frequent words in spoken and written English.",
                R.drawable.wordtest,
                Color.rgb(159, 161, 165)
            )
        )

        menuItems!!.add(
            MyMenuItem(
                "43",
                "Word Chain",
                "Extend your vocabulary by making chain of words.",
                R.drawable.wordchain,
                Color.rgb(159, 161, 165)
            )
        )
    }

    // ------------------------------------------------------------
    // ADS
    // ------------------------------------------------------------
    private fun setupAds() {

        // Any failure while building or loading the ad hides it and leaves the rest of the screen
        // working. NoClassDefFoundError is not an Exception, so it needs its own catch for the
        // case where the ads classes cannot be loaded at runtime.
        try {

            val adViewContainer =
                findViewById<LinearLayout>(R.id.adViewContainer)

            adView = AdView(this)

            adView!!.setAdUnitId(
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            )

            // The listener shows the banner once an ad arrives and removes it from layout (GONE)
            // on a load error, so a failed request leaves no empty space.
            adView!!.setAdListener(object : AdListener() {

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
            })

            adView!!.setVisibility(View.VISIBLE)

            adViewContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()

            // The size comes from AppSettings.getAdSize and is set before loadAd, because an
            // AdView needs its size before it can load.
            adView!!.setAdSize(AppSettings.getAdSize(this))

            adView!!.loadAd(adRequest)

        } catch (_: NoClassDefFoundError) {
            adView?.setVisibility(View.GONE)
        } catch (_: Exception) {
            adView?.setVisibility(View.GONE)
        }
    }

    // ------------------------------------------------------------
    // LIST
    // ------------------------------------------------------------
    private var selectedItem: MyMenuItem? = null
    private var adapter: MenuAdapter? = null

    /**
     * Inner class, so getView can call the activity's getSystemService to get a LayoutInflater.
     */
    private inner class MenuAdapter(
        context: Context,
        viewResourceId: Int,
        private val items: ArrayList<MyMenuItem>
    ) : ArrayAdapter<MyMenuItem>(context, viewResourceId, items) {

        /**
         * A row whose text is not "-" gets a freshly inflated row_menu layout, filled with the
         * entry's text, desc and rank image. Otherwise convertView is returned as it came.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {

            var v = convertView
            val item = items[position]

            if (item.text != "-") {

                val vi = getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater

                v = vi.inflate(R.layout.row_menu, null)

                val tt = v.findViewById<TextView>(R.id.toptext)
                tt.text = item.text

                val bt = v.findViewById<TextView>(R.id.bottomtext)
                bt.text = item.desc

                val icon = v.findViewById<ImageView>(R.id.icon)
                icon.setImageResource(item.rank)
            }

            return v!!
        }
    }

    private fun setupList() {

        // Any exception while building the adapter is ignored, which leaves the list empty.
        try {
            menuItems?.let {
                adapter = MenuAdapter(this, R.layout.row_menu, it)
                listView?.setAdapter(adapter)
            }
        } catch (_: Exception) {}
    }

    private fun openSelectedItem() {

        // Does nothing when no row has been tapped yet.
        val item = selectedItem ?: return

        // Example: an entry with menuId "44" opens RearrangeVC with Level 2, while "39" opens the
        // same activity with Level 1. An id with no branch returns without starting anything.
        val intent: Intent = when (item.menuId) {

            "53" -> {
                Intent(this, LessonsForTestingVC::class.java).apply {
                    putExtra("Level", 1)
                    putExtra("LESSONTYPE", 4)
                }
            }

            "35" -> Intent(this, TestSelectionVC::class.java)

            "45" -> Intent(this, QuizFormVC::class.java)

            "39" -> {
                Intent(this, RearrangeVC::class.java).apply {
                    putExtra("Level", 1)
                }
            }

            "44" -> {
                Intent(this, RearrangeVC::class.java).apply {
                    putExtra("Level", 2)
                }
            }

            "40" -> Intent(this, FrequentWordsTestVC::class.java)

            "43" -> Intent(this, WordChainVC::class.java)

            "60" -> Intent(this, PronunciationQuizVC::class.java)

            "61" -> {
                Intent(this, DailyExpressionsVC::class.java).apply {
                    putExtra("ShowQuiz", 1)
                }
            }

            "62" -> Intent(this, VerbQuizVC::class.java)

            else -> return
        }

        startActivity(intent)
    }

    // ------------------------------------------------------------
    // CLICK HANDLING
    // ------------------------------------------------------------
    override fun onClick(v: View) {
        // relBack is the navigation bar's back area; finishing returns to the previous screen.
        if (v.id == R.id.relBack) finish()
    }

    // ------------------------------------------------------------
    // LIFECYCLE
    // ------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_gameselect)

        // The status bar colour is set directly on the window, so this screen keeps it whatever
        // the theme says.
        window.statusBarColor = Color.parseColor("#65B7F5")

        (findViewById<TextView>(R.id.txtNavTitle)).text = "Tests & Games"
        (findViewById<RelativeLayout>(R.id.relBack)).setOnClickListener(this)

        listView = findViewById<ListView>(R.id.lstList)

        populateMenuItems()
        setupList()

        // The tapped row is read back from the ListView and stored before openSelectedItem runs,
        // because that method takes its entry only from selectedItem.
        listView!!.onItemClickListener =
            OnItemClickListener { _, _, position, _ ->

                selectedItem = listView!!
                    .getItemAtPosition(position) as MyMenuItem

                openSelectedItem()
            }

        // A return value of 0 from getHideAds means ads are shown; any other value skips setupAds,
        // so adView stays null.
        if (getHideAds(this) == 0) {
            setupAds()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // The ad is destroyed and its reference cleared before super.onDestroy, so the AdView does
        // not outlive the activity.
        adView?.destroy()
        adView = null
        super.onDestroy()
    }
}
