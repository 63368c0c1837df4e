/*
 * Lists the listening test categories and opens LessonsForTestingVC for the one tapped, passing
 * the level and lesson type as extras. onCreate fills tests and wraps them in
 * TestSelectionAdapter. Item clicks go through selectedTest into openSelectedTest, which maps the
 * menu id to extras. A banner ad is created only when getHideAds returns 0, and that view is
 * destroyed with the activity.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import app.chat.AppSettings
import app.chat.MenuEntry as MyMenuItem
import app.chat.HideAdsKt.getHideAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class TestSelectionVC: AppCompatActivity(), View.OnClickListener {

    // properties
    private lateinit var listView: ListView
    /**
     * Filled by populateTests before setupList reads it. The lateinit access fails if that order
     * changes.
     */
    private lateinit var tests: ArrayList<MyMenuItem>

    private var adView: AdView? = null
    /**
     * Set by the item click just before openSelectedTest reads it.
     */
    private var selectedTest: MyMenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_testselection)
        window.statusBarColor = Color.parseColor("#65B7F5");
        val navTitle = findViewById<TextView>(R.id.txtNavTitle)
        navTitle.text = "Listening Tests"
        val navBack = findViewById<RelativeLayout>(R.id.relBack)
        navBack.setOnClickListener(this)
        // init list
        listView = findViewById(R.id.lstList)
        populateTests()
        setupList()

        listView.onItemClickListener = AdapterView.OnItemClickListener{ parent, view, position, id ->
            selectedTest = listView.getItemAtPosition(position) as MyMenuItem
            openSelectedTest()
        }

        // Any value other than 0 skips the ad. adView then stays null, so onDestroy has nothing to
        // release.
        val hideAds = getHideAds(this)
        if(hideAds == 0) initAds()
    }

    private fun populateTests(){

        tests = ArrayList()
        // Menu ids are strings matched in openSelectedTest, and there is no id 5. The adapter
        // shows each item's text and uses its rank as the image resource; other fields are not
        // read on this screen.
        tests.add(MyMenuItem("1", "Easy - Short Stories", "", com.ixtebex.englishlisteningpractice.R.drawable.easytest, Color.rgb(107, 109, 112)))
        tests.add(MyMenuItem("2", "Easy - Conversations", "", com.ixtebex.englishlisteningpractice.R.drawable.easytestconversation, Color.rgb(107, 109, 112)))
        tests.add(MyMenuItem("3", "Intermediate - Short Stories", "", com.ixtebex.englishlisteningpractice.R.drawable.intertest, Color.rgb(107, 109, 112)))
        tests.add(MyMenuItem("4", "Intermediate - Conversations", "", com.ixtebex.englishlisteningpractice.R.drawable.intertestconversation, Color.rgb(107, 109, 112)))
        tests.add(MyMenuItem("6", "Intermediate & Advanced - Articles", "", com.ixtebex.englishlisteningpractice.R.drawable.advancedtest, Color.rgb(107, 109, 112)))
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onClick(v: View?) {

        val id = v?.id
        if (id == R.id.relBack){
            this.finish()
        }

    }

    /**
     * The listener shows the banner when an ad arrives and hides it when a load fails. The unit id
     * and size are set before loadAd, which the ads library requires. NoClassDefFoundError is an
     * Error, not an Exception, so it needs its own catch. Both catch paths hide the banner if it
     * was created.
     */
    private fun initAds(){
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer);
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object: AdListener(){
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            })
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            // Load ads into Banner Ads
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        }
        catch (r: NoClassDefFoundError){
            if (adView != null) adView!!.visibility = View.GONE
        }
        catch (e: Exception){
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Any exception is swallowed, which leaves the list without an adapter.
     */
    private fun setupList(){
        try {
            val contentAdapter = TestSelectionAdapter(this@TestSelectionVC, R.layout.row_testselection, tests)
            listView.adapter = contentAdapter
        }
        catch (e: Exception){}
    }

    /**
     * Each id maps to a set of extras. 1 gives Level 1 with LESSONTYPE 2, 2 gives Level 1 with 1,
     * 3 gives Level 2 with 2, and 4 gives Level 2 with 1. 6 gives Level 2 with 3, plus Favorite 0.
     * An unknown id or no selection returns without starting anything.
     */
    private fun openSelectedTest(){
        val test = selectedTest ?: return;

        var intent: Intent? = null;

        if(test.menuId == "1"){
            intent = Intent(this, LessonsForTestingVC ::class.java);
            intent.putExtra( "Level", 1);
            intent.putExtra("LESSONTYPE", 2 );
        }
        else if(test.menuId == "2"){
            intent = Intent(this, LessonsForTestingVC ::class.java)
            intent.putExtra( "Level", 1)
            intent.putExtra("LESSONTYPE", 1 )
        }
        else if(test.menuId == "3"){
            intent = Intent(this, LessonsForTestingVC ::class.java)
            intent.putExtra( "Level", 2)
            intent.putExtra("LESSONTYPE", 2 )
        }
        else if(test.menuId == "4"){
            intent = Intent(this, LessonsForTestingVC ::class.java)
            intent.putExtra( "Level", 2)
            intent.putExtra("LESSONTYPE", 1 )
        }
        else if(test.menuId == "6"){
            intent = Intent(this, LessonsForTestingVC ::class.java)
            intent.putExtra( "Favorite", 0);
            intent.putExtra( "Level", 2);
            intent.putExtra("LESSONTYPE", 3 )
        }
        else return;

        startActivity(intent);
    }

    /**
     * Uses no view holder. Each bind looks up the title and icon views again and sets only those
     * two.
     */
    private inner class TestSelectionAdapter (context: Context?, resource: Int, items: ArrayList<MyMenuItem>) : ArrayAdapter<MyMenuItem?>(context!!, resource, items) {
        private val items: ArrayList<MyMenuItem> = items
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(com.ixtebex.englishlisteningpractice.R.layout.row_testselection, null)
            }
            val item: MyMenuItem = this.items[position]

                val toptext = v!!.findViewById<TextView>(R.id.toptext)
                toptext.text = item.text
                val icon = v.findViewById<ImageView>(R.id.icon)
                icon.setImageResource(item.rank)

            return v!!
        }

    }

}
