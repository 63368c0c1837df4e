package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.HideAdsKt.getHideAds
import app.chat.MenuEntry

class MoreVC : AppCompatActivity(), View.OnClickListener {
    private var menuItems: ArrayList<MenuEntry>? = null
    private var listView: ListView? = null
    private var adapter: MenuAdapter? = null
    private var adView: AdView? = null
    /**
     * Written by handleItemClick just before openSelectedItem reads it, so it holds the most
     * recently tapped entry.
     */
    private var selectedItem: MenuEntry? = null
    private val adLoadTimeout = 20000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_more)
        window.statusBarColor = Color.parseColor("#65B7F5")

        val label = findViewById<TextView>(R.id.txtNavTitle)
        label.text = "More"
        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        listView = findViewById<ListView>(R.id.lstList)

        // Must run before setupListAdapter, which dereferences menuItems with !!; a null list
        // there would throw, the throw would be swallowed, and the list would stay empty.
        buildMenuItems()
        setupListAdapter()

        listView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            handleItemClick(parent, view, position, id)
        }

        // Ads are requested only when getHideAds returns 0; any other value leaves adView null,
        // which onDestroy handles through its safe call.
        val noAds = getHideAds(this)
        if (noAds == 0) {
            setupAds()
        }
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down; adView is null when ads were
        // hidden or setup failed before the AdView was created.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.relBack) {
            finish()
        }
    }

    /**
     * The order of additions is the display order; the first argument of each entry is the menuId
     * that openSelectedItem matches, for example "7" opens the store rating page.
     */
    private fun buildMenuItems() {
        menuItems = ArrayList()
        menuItems!!.add(
            MenuEntry(
                "37",
                "Copyrights",
                "Copyrights information of this app.",
                R.drawable.copyrights,
                Color.rgb(107, 109, 112)
            )
        )
        menuItems!!.add(
            MenuEntry(
                "7",
                "Rate This App",
                "If you like this app, rate it 5 stars on Google Play",
                R.drawable.favorite,
                Color.rgb(159, 161, 165)
            )
        )
        menuItems!!.add(
            MenuEntry(
                "8",
                "More Free English Apps",
                "Download more helpful apps from Example Apps team.",
                R.drawable.freeapps,
                Color.rgb(107, 109, 112)
            )
        )
        menuItems!!.add(
            MenuEntry(
                "9",
                "Privacy Policy",
                "View Privacy Policy",
                R.drawable.question,
                Color.rgb(107, 109, 112)
            )
        )
    }

    private fun setupAds() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // The listener hides the banner when loading fails and shows it once an ad arrives, so
            // a failed request leaves no empty banner in the container.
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
            val adRequest = AdRequest.Builder().build()
            // The size comes from AppSettings for this context and is applied before loadAd, since
            // an AdView needs its size set before it requests an ad.
            val adSize = AppSettings.getAdSize(this)
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }


    private fun setupListAdapter() {
        try {
            // The adapter receives the same list instance that buildMenuItems filled; any
            // exception here leaves the ListView without an adapter and is ignored.
            adapter = MenuAdapter(this, R.layout.row_menu, menuItems!!)
            listView!!.adapter = adapter
        } catch (e: Exception) {
        }
    }


    private fun handleItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The ListView returns the adapter's item at the tapped position, which is the entry drawn
        // in that row.
        selectedItem = listView!!.getItemAtPosition(position) as MenuEntry
        openSelectedItem()
    }


    private fun openSelectedItem() {

        if (selectedItem == null) return

        // Each branch tests menuId against a literal; the first match starts its intent, and an id
        // that matches no branch does nothing.
        if (selectedItem!!.menuId === "501") {
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.ixtebex.americanenglish")
            )
            startActivity(goToMarket)
        } else if (selectedItem!!.menuId === "502") {
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.ixtebex.englishkid")
            )
            startActivity(goToMarket)
        } else if (selectedItem!!.menuId === "503") {
        } else if (selectedItem!!.menuId === "504") {
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.ixtebex.wordbuilder")
            )
            startActivity(goToMarket)
        } else if (selectedItem!!.menuId === "8") {
            // more apps from the publisher
            val goToMarket = Intent(Intent.ACTION_VIEW)
            // Opens a store search for the publisher's apps instead of a single app page.
            goToMarket.data = Uri.parse("market://search?q=pub:Example Apps")
            startActivity(goToMarket)
        } else if (selectedItem!!.menuId === "7") {
            // rate this app
            val goToMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.ixtebex.englishlisteningpractice")
            )
            startActivity(goToMarket)
        } else if (selectedItem!!.menuId === "37") {
            // Copyrights
            val copyrightIntent = Intent(
                this@MoreVC,
                CopyrightVC::class.java
            )
            startActivity(copyrightIntent)
        } else if (selectedItem!!.menuId === "9") {
            openPrivacyPolicy()
        }
    }


    private fun openPrivacyPolicy() {

        // The policy page opens in whichever app handles web links.
        val privacyIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://apps.example/privacy/elasprivacy.html")
        )
        startActivity(privacyIntent)
    }


    /**
     * Wraps the menu list for the ListView and keeps its own reference to that list, so getView
     * reads entries by position.
     */
    private inner class MenuAdapter(context: Context?, textViewResourceId: Int, items: ArrayList<MenuEntry>) :
        ArrayAdapter<MenuEntry>(context!!, textViewResourceId, items) {
        private val menuItems: ArrayList<MenuEntry>

        init {
            menuItems = items
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            val item = menuItems[position]

            // A row whose text is "-" is not inflated and returns convertView unchanged; every
            // other row gets a freshly inflated row_menu on each call, without reusing
            // convertView.
            if (item.text != "-") {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.row_menu, null)

                val tt = v.findViewById<TextView>(R.id.toptext)
                tt.text = item.text
                val bt = v.findViewById<TextView>(R.id.bottomtext)
                bt.text = item.desc
                val iv = v.findViewById<ImageView>(R.id.icon)
                // The icon resource is taken from the entry's rank value.
                iv.setImageResource(item.rank)

            }

            return v!!
        }
    }
}
