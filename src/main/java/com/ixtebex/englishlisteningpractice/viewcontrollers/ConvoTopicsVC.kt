/*
 * Shows the conversation topics for the level passed in the launching intent's "Level" extra, laid
 * out two per row in a ListView, and opens LessonLookupFooterVC with a topic's id when either half
 * of a row is tapped. onCreate loads the topics, groups consecutive pairs into TopicRow objects,
 * sets the adapter and then loads a banner ad only when ads are not hidden. The adapter reuses row
 * views through ContentViewHolder and stores each row's Topic in its views' tags. The shared click
 * listener reads that tag back. The ad view is kept in a field so that onDestroy can release it.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.ListEntry as Topic
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class ConvoTopicsVC : AppCompatActivity, View.OnClickListener {

    /**
     * Stays null when initAds is never called or fails before creating the view, which is why
     * onDestroy uses a safe call.
     */
    private var adView: AdView? = null

    private lateinit var topicList: ListView
    private lateinit var topics: ArrayList<Topic>
    /**
     * Each entry holds two consecutive topics. Only the last entry can have a null right topic,
     * when the topic count is odd.
     */
    private lateinit var rows: ArrayList<TopicRow>
    /**
     * Loaded in onCreate before setupList, so it is ready when getView applies it to both labels.
     */
    private lateinit var typeface: Typeface

    constructor() {}

    /**
     * Creates the banner, adds it to adViewContainer and starts loading it. The listener hides the
     * banner on failure and shows it once loaded.
     */
    private fun initAds() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)

            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)

            // Initiate a generic request to load it with an ad
            val adRequest = AdRequest.Builder().build()

            // Compute appropriate adSize
            val adSize = AppSettings.getAdSize(this)

            // Set the adSize and load the ad
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            if (adView != null)
                adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if (adView != null)
                adView!!.visibility = View.GONE
        }

    }

    /**
     * Must run after onCreate has filled rows. If an exception is thrown, the list is left with no
     * adapter.
     */
    private fun setupList() {
        try {
            topicList.adapter = TopicRowAdapter(this, R.layout.row_topic, rows)
        } catch (e: Exception) {

        }
    }

    /**
     * Caches the four child views of a row so that a recycled view does not repeat the
     * findViewById lookups.
     */
    private inner class ContentViewHolder {
        lateinit var leftImage: ImageButton
        lateinit var rightImage: ImageButton
        lateinit var leftText: TextView
        lateinit var rightText: TextView
    }

    /**
     * The four colour fields are filled in onCreate, alternating by row index, and stay 0 for the
     * trailing single-topic row.
     */
    private inner class TopicRow(
        val leftTopic: Topic,
        val rightTopic: Topic?
    ) {
        var leftColor: Int = 0
        var rightColor: Int = 0
        var rightPaneColor: Int = 0
        var rowColor: Int = 0
    }

    private inner class TopicRowAdapter(
        context: Context, resource: Int,
        private val items: ArrayList<TopicRow>
    ) : ArrayAdapter<TopicRow>(context, resource, items) {

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            var convertView = cv
            val holder: ContentViewHolder
            if (convertView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.row_topic, null)
                holder = ContentViewHolder()
                holder.leftImage = convertView!!.findViewById<ImageButton>(R.id.img_left)
                holder.rightImage = convertView.findViewById<ImageButton>(R.id.img_right)
                holder.leftText = convertView.findViewById<TextView>(R.id.text_left)
                holder.rightText = convertView.findViewById<TextView>(R.id.text_right)
                // Listeners are attached only when a view is inflated. The topic each one opens
                // comes from the tags set below on every call, so recycled views open their
                // current row's topics.
                holder.leftImage.setOnClickListener(itemClickListener)
                holder.leftText.setOnClickListener(itemClickListener)
                holder.rightImage.setOnClickListener(itemClickListener)
                holder.rightText.setOnClickListener(itemClickListener)
                convertView.tag = holder

            } else {
                holder = convertView.tag as ContentViewHolder
            }

            val topicRow = items[position]
            holder.leftImage.tag = topicRow.leftTopic
            holder.leftText.tag = topicRow.leftTopic
            // Null when the row has no right topic.
            holder.rightImage.tag = topicRow.rightTopic
            holder.rightText.tag = topicRow.rightTopic
            holder.leftText.typeface = typeface
            holder.rightText.typeface = typeface
            holder.leftImage.setImageResource(topicRow.leftTopic.rank)
            holder.leftText.text = topicRow.leftTopic.text
            // Reset to visible on every call because a recycled view may come from the
            // single-topic row, which hid this pane.
            convertView.findViewById<View>(R.id.relRightPane).visibility = View.VISIBLE
            if (topicRow.rightTopic != null) {
                holder.rightImage.setImageResource(topicRow.rightTopic.rank)
                holder.rightText.text = topicRow.rightTopic.text
            } else {
                // Resource id 0 clears the image left over from a recycled row.
                holder.rightImage.setImageResource(0)
                holder.rightText.text = ""
                convertView.findViewById<View>(R.id.relRightPane).visibility = View.INVISIBLE
            }
            return convertView

        }
    }

    /**
     * A single listener is shared by all four clickable views in every row. The topic is taken
     * from the tapped view's tag.
     */
    private val itemClickListener = View.OnClickListener { v -> handleItemClick(v) }

    private fun handleItemClick(v: View) {
        openLesson(v.tag as Topic)
    }

    /**
     * Passes fixed values for Favorite, Level and LESSONTYPE. Only TopicID depends on the tapped
     * topic.
     */
    private fun openLesson(topic: Topic) {
        val intent = Intent(this@ConvoTopicsVC, LessonLookupFooterVC::class.java)
        intent.putExtra("Favorite", 0)
        intent.putExtra("Level", 9)
        intent.putExtra("LESSONTYPE", 1)
        intent.putExtra("TopicID", topic.id)
        startActivity(intent)
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down. This does nothing when ads were
        // hidden.
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Only the back control is routed here. Topic taps go through itemClickListener.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.relBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_convotopics)
        window.statusBarColor = Color.parseColor("#65B7F5")


        val titleTxt = findViewById<TextView>(R.id.txtNavTitle)
        titleTxt.text = "Conversation Topics"

        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)

        topicList = findViewById<ListView>(R.id.lstList)

        val bundle = this.intent.extras
        // The !! requires the launching intent to carry extras. getInt returns 0 when "Level" is
        // absent.
        val level = bundle!!.getInt("Level")
        topics = AppSettings.getTopics(level)
        rows = ArrayList()
        // Pair topics two per row, alternating the row colours
        var cnt = topics.size / 2
        var i = 0
        var j = 0
        // Each pass consumes two topics, with i advancing by 2 per row. For 5 topics, cnt is 2,
        // giving rows (0,1) and (2,3). The check below then adds (4,null), for 3 rows in total.
        while (j < cnt) {
            val left = topics[i++]
            val right = topics[i++]
            val topicRow = TopicRow(left, right)
            // Even rows use light and darker grey halves. Odd rows use white and light grey, so
            // neighbouring rows differ.
            if (j % 2 == 0) {
                topicRow.leftColor = Color.rgb(238, 239, 239)
                topicRow.rightColor = Color.rgb(219, 220, 220)
                topicRow.rightPaneColor = Color.WHITE
                topicRow.rowColor = Color.rgb(238, 239, 239)
            } else {
                topicRow.leftColor = Color.WHITE
                topicRow.rightColor = Color.rgb(238, 239, 239)
                topicRow.rightPaneColor = Color.rgb(238, 239, 239)
                topicRow.rowColor = Color.rgb(219, 220, 220)
            }
            rows.add(topicRow)

            j++
        }
        // An odd count leaves the last topic unpaired, so it gets a row of its own with no right
        // topic.
        if (topics.size % 2 > 0) {
            val left = topics[topics.size - 1]
            rows.add(TopicRow(left, null))
        }


        setupList()

        // A value of 0 from getHideAds means ads are shown. Any other value skips initAds, leaving
        // adView null.
        if (getHideAds(this) == 0)
            initAds()
    }
}
