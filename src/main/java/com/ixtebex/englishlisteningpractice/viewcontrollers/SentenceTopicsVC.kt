/*
 * Lists the sentence topics read from the lessons database and opens WordPlayVC for the tapped
 * topic. An extra " - ALL SENTENCES -" entry is inserted at position 0. onCreate prepares the
 * database before reading it, and the adapter renders each row with a cached typeface. A banner ad
 * is added below the list only when the stored hide-ads value is 0. The ad view is kept in a field
 * so onDestroy can release it.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.VocabDatabase as Database
import com.ixtebex.englishlisteningpractice.R
import app.chat.Topic as SentenceTopic
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class SentenceTopicsVC : AppCompatActivity(), View.OnClickListener {
    private var topicsList: ListView? = null
    private var topics: ArrayList<SentenceTopic>? = null
    private var adapter: TopicAdapter? = null
    private var typeface: Typeface? = null
    private var adView: AdView? = null

    private inner class TopicAdapter(
        context: Context?,
        textViewResourceId: Int,
        private val items: ArrayList<SentenceTopic>
    ) : ArrayAdapter<SentenceTopic>(context!!, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_sentencetopic, null)
            }
            val topic = items[position]
            val topicText = v!!.findViewById<TextView>(R.id.toptext)
            topicText.typeface = typeface
            topicText.text = topic.topicName.replaceTextSpecialCases()
            return v
        }

    }

    /**
     * Any failure, such as a null topics list making the !! throw, is swallowed and leaves the
     * list without an adapter.
     */
    private fun initAdapter() {
        try {
            adapter = TopicAdapter(this, R.layout.row_sentencetopic, topics!!)
            topicsList!!.adapter = adapter
        } catch (ignored: Exception) {
        }
    }

    /**
     * WordPlayVC receives LoadWords set to 0 and the topic's name. For the first row that name is
     * the literal " - ALL SENTENCES -" string.
     */
    private fun openTopic(topic: SentenceTopic) {
        val it = Intent(this, WordPlayVC::class.java)
        it.putExtra("LoadWords", 0)
        it.putExtra("Topic", topic.topicName)
        startActivity(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_sentencetopics)
        window.statusBarColor = Color.parseColor("#65B7F5")
        val titleText: TextView = findViewById<TextView>(R.id.txtNavTitle)
        titleText.text = "Sentence Topics"
        val backRelativeLayout: RelativeLayout = findViewById(R.id.relBack)
        backRelativeLayout.setOnClickListener(this)
        typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        topicsList = findViewById<ListView>(R.id.lstList)
        // Runs before getLessonsDb(), whose result is asserted non-null on the next line.
        AppSettings.initFixedDb(this)
        val db: Database = AppSettings.getLessonsDb()!!
        topics = db.getTopics()
        // Inserting at index 0 shifts the database topics down by one, so list position 0 is the
        // ALL SENTENCES entry and position n is database topic n-1.
        topics?.add(0, SentenceTopic(" - ALL SENTENCES -"))
        initAdapter()
        topicsList!!.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val topic: SentenceTopic = topicsList!!.getItemAtPosition(position) as SentenceTopic
                openTopic(topic)
            }
        // Ads load only for a stored value of 0. Any other value, such as the 1 stored after the
        // remove-ads purchase, skips them and leaves adView null.
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }

    override fun onClick(vw: View?) {
        when (vw?.id) {
            R.id.relBack -> finish()
        }
    }

    /**
     * Destroys the ad before the activity's own teardown; when ads were skipped, adView is null
     * and the ?. call does nothing.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        super.onDestroy()
    }

    private fun String.replaceTextSpecialCases(): String {
        return this.replace("@x@", "\"")
    }

    /**
     * Creates the banner in code and adds it to the container, setting the ad size before loadAd
     * as the ads library requires. The listener hides the view if no ad arrives and shows it once
     * one loads.
     */
    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)

            val request = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(request)
        } catch (ignored: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (ignored: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }
}
