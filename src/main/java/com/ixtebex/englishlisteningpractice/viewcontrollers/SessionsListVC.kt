/*
 * Shows the stored learning sessions in a list where each row offers learn, word-list, quick-test
 * and remove actions, and puts an optional interstitial ad in front of the new-session path.
 * onCreate and onResume read the sessions from AppSettings.getFixedDb() and pass them to
 * refreshList, which builds a new SessionAdapter and shows or hides the empty-state image and
 * text. Each row button carries its Session in its view tag, so the shared click listeners read it
 * back to build intents for WordsSelectVC or VocabQuickTestVC, or to delete or reset a session
 * after a confirmation dialog. Ads are set up only when getHideAds returns 0, and a loaded
 * interstitial waits in interstitialAd until showInterstitialAd uses it.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixtebex.englishlisteningpractice.R

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import app.chat.AppSettings
import app.chat.LearnRecord as Session
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds

/**
 * The activity is its own View.OnClickListener, so the back bar, the new-session button and the
 * empty-state image all go through one onClick.
 */
class SessionsListVC : AppCompatActivity(), View.OnClickListener {
    private var listView: ListView? = null
    /**
     * Holds the latest snapshot of sessions; each reload replaces it as a whole, and refreshList
     * wraps it in a new adapter.
     */
    private var sessions: ArrayList<Session>? = null
    private var adapter: SessionAdapter? = null
    /**
     * Keeps the row chosen for removal so the dialog listener in confirmRemove can read it after
     * the dialog answers; each remove tap overwrites it.
     */
    private var selectedSession: Session? = null
    private var emptyImage: ImageView? = null
    private var emptyText: TextView? = null
    private var adView: AdView? = null
    /**
     * Null until the load callback delivers an ad, and set back to null by a failed load and by
     * each show callback; onClick checks it to choose between the ad path and direct navigation.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_sessions_manager)
        getWindow().setStatusBarColor(Color.parseColor("#65B7F5"))
        findViewById<TextView>(R.id.txtNavTitle).text = "Vocabulary Lessons"

        // back
        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        listView = findViewById<ListView>(R.id.lstList)

        // new session
        val btnNewSession = findViewById<View>(R.id.btn_new_session)
        btnNewSession.setOnClickListener(this)

        // empty data images
        emptyImage = findViewById<ImageView>(R.id.img_girl)
        emptyText = findViewById<TextView>(R.id.empty_text)
        // The empty-state image also starts a new session and is handled in onClick alongside
        // btn_new_session.
        emptyImage!!.setOnClickListener(this)

        // init dynamic db
        AppSettings.initDynamicDb(this)
        // Sessions must be read before refreshList, which dereferences the list with !!.
        sessions = AppSettings.getFixedDb()!!.getLearningSessions()

        // if sources is not empty
        if (sessions!!.size > 0) {
            // refreshList sets both views again from adapter.isEmpty(), so this early hide is
            // followed by the same decision.
            emptyImage!!.setVisibility(View.INVISIBLE)
            emptyText!!.setVisibility(View.INVISIBLE)
        }
        refreshList()

        // setup ads
        if (getHideAds(this) == 0) {
            setupBannerAd()
            loadInterstitialAd()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Reloads on each return to this screen so changes made while another screen was on
            // top appear; any exception is swallowed and the previous list stays shown.
            sessions = AppSettings.getFixedDb()!!.getLearningSessions()
            refreshList()
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        // Releases the banner before teardown; the ?. call skips this when ads were hidden and
        // adView was never created.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.relBack -> finish()
            // Both views start a new session; the ad comes first only when one has already
            // finished loading.
            R.id.btn_new_session, R.id.img_girl -> {
                // Show interstitial ad before navigating
                if (interstitialAd != null) {
                    showInterstitialAd()
                } else {
                    // If ad is null, proceed directly
                    openWordsSelect()
                }
            }
        }
    }

    // Method to open WordsSelectVC
    private fun openWordsSelect() {
        // Sends 0 for topic, page and session_id, while the row actions send page 2 with the
        // session's own id and topic.
        val intent = Intent(this, WordsSelectVC::class.java)
        intent.putExtra("topic", 0)
        intent.putExtra("page", 0) // Default page
        intent.putExtra("session_id", 0) // Default session id
        startActivity(intent)
    }

    private fun refreshList() {
        try {
            // A new adapter is built on every call instead of updating the old one, so the list
            // always matches the current sessions array; a null list or view throws inside the try
            // and is ignored.
            adapter = SessionAdapter(this, R.layout.row_session, sessions!!)
            listView!!.setAdapter(adapter)
            // Example: zero sessions make isEmpty() true and show the image and text; one or more
            // hide them with INVISIBLE, which keeps their layout space.
            if (adapter!!.isEmpty()) {
                emptyImage!!.setVisibility(View.VISIBLE)
                emptyText!!.setVisibility(View.VISIBLE)
            } else {
                emptyImage!!.setVisibility(View.INVISIBLE)
                emptyText!!.setVisibility(View.INVISIBLE)
            }
        } catch (ex: Exception) {
        }
    }

    private fun setupBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            // The AdView is created in code and added to adViewContainer, so the layout supplies
            // only the container.
            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            // The listener shows the banner when it loads and takes it out of the layout with GONE
            // when loading fails.
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Code to be executed when an ad request fails.

                    // Gone the view
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.

                    // Visible the view
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adContainer.addView(adView)

            // Add request
            val adRequest = AdRequest.Builder().build()

            // Set the adSize
            adView!!.setAdSize(AppSettings.getAdSize(this))

            // Start ad
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            // Fail
            if (adView != null) adView!!.setVisibility(View.GONE)
        } catch (ex: Exception) {
            // Fail
            if (adView != null) adView!!.setVisibility(View.GONE)
        }
    }

    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            // Loading runs asynchronously: until onAdLoaded runs, interstitialAd is null and a tap
            // navigates at once; the loaded ad is only stored here, not shown.
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }
                })
        } catch (ex: NoClassDefFoundError) {
        } catch (ex: Exception) {
        }
    }

    /**
     * Navigation happens from onAdDismissedFullScreenContent, or from
     * onAdFailedToShowFullScreenContent when the ad cannot be shown. Every callback clears
     * interstitialAd, and loadInterstitialAd runs only from onCreate, so at most one interstitial
     * is shown per activity instance. Later taps take the direct openWordsSelect path in onClick.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    openWordsSelect()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    openWordsSelect()
                }
                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            })
            // show only starts the ad; navigation waits for the dismiss or failure callback set
            // just above.
            interstitialAd?.show(this)
        }
    }

    /**
     * The base ArrayAdapter is given the same items list, so getCount and isEmpty follow it, while
     * getView reads items directly.
     */
    private inner class SessionAdapter(context: Context?, textViewResourceId: Int, private val items: ArrayList<Session>) :
        ArrayAdapter<Session?>(context!!, textViewResourceId, items) {

        // Fontni yuklaymiz
        private val typeface: Typeface

        init {
           // The typeface is loaded once per adapter through TypefaceCache and applied to most of
           // the row texts in getView.
           typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this@SessionsListVC)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            val holder: ContentViewHolder
            // New rows are inflated and wired once; recycled rows reuse the holder stored in their
            // tag, so listeners are never attached twice.
            if (v == null) {
                val vi = this@SessionsListVC.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_session, null)
                holder = ContentViewHolder()
                holder.btnLearn = v.findViewById<Button>(R.id.btn_learn)
                holder.btnLearn!!.setOnClickListener(learnClickListener)
                holder.btnWordsList = v.findViewById<Button>(R.id.btn_words_list)
                holder.btnWordsList!!.setOnClickListener(wordsListClickListener)
                holder.btnQuickTest = v.findViewById<Button>(R.id.btn_quick_test)
                holder.btnQuickTest!!.setOnClickListener(quickTestClickListener)
                holder.btnRemove = v.findViewById<ImageButton>(R.id.btn_remove)
                holder.btnRemove!!.setOnClickListener(removeClickListener)
                v.setTag(holder)
            } else {
                holder = v.getTag() as ContentViewHolder
            }

            // Initialize object
            val session = items[position]
            // Every bind resets each button's tag to the current session, because a recycled row
            // may have shown a different one; the shared listeners depend on this to find their
            // session.
            holder.btnLearn!!.setTag(session)
            holder.btnWordsList!!.setTag(session)
            holder.btnRemove!!.setTag(session)
            holder.btnQuickTest!!.setTag(session)

            // Txt header
            var txt = v!!.findViewById<TextView>(R.id.title_text)
            txt.typeface = typeface
            // Example: session id 7 gives "Lesson 7", and streak 12 on the next line gives "12
            // words".
            txt.setText("Lesson " + session.id)

            txt = v.findViewById<TextView>(R.id.text_words_count)
            txt.typeface = typeface
            txt.setText(session.streak.toString() + " words")

            txt = v.findViewById<TextView>(R.id.text_learn_date)
            txt.typeface = typeface
            txt.setText(session.learnDate)
            txt = v.findViewById<TextView>(R.id.text_words_set_name)
            // This text keeps its default typeface; getTopicName turns correct into a label.
            txt.setText(getTopicName(session.correct))
            txt = v.findViewById<TextView>(R.id.text_completed_words_count)
            txt.typeface = typeface
            // Example: minutes 1 gives "1 word completed", 0 gives "No words completed", 5 gives
            // "5 words completed"; a negative value falls into the plural branch.
            txt.setText(
                if (session.minutes == 1) session.minutes.toString() + " word completed" else if (session.minutes == 0) "No words completed" else session.minutes.toString() + " words completed"
            )
            txt = v.findViewById<TextView>(R.id.text_split)
            txt.text = "•"
            txt = v.findViewById<TextView>(R.id.status_text)
            txt.setTextColor(Color.rgb(22, 187, 56))
            txt.text = "Completed"
            // The status starts as Completed and changes only when wrong is 0, so any other value
            // of wrong, not only 1, shows Completed.
            if (session.wrong == 0) {
                txt = v.findViewById<TextView>(R.id.status_text)
                txt.setTextColor(Color.rgb(222, 151, 24))
                txt.text = "Incompleted"
            }

            // Return the view
            return v!!
        }

        // View Holder Pattern
        private inner class ContentViewHolder {
            /**
             * Found once at inflation; their tags change on each bind while their listeners stay
             * the same.
             */
            var btnLearn: Button? = null
            var btnWordsList: Button? = null
            var btnQuickTest: Button? = null
            var btnRemove: ImageButton? = null
        }
    }

    private fun startWordsList(context: SessionsListVC, view: View) {
        // The tag comes from getView; a view whose tag is not a Session throws here.
        val session = view.getTag() as Session
        val intent = Intent(context, WordsSelectVC::class.java)
        // Sends page 2 and words_list true; onLearnClick sends the same extras with words_list
        // false.
        intent.putExtra("topic", session.correct)
        intent.putExtra("page", 2)
        intent.putExtra("session_id", session.id)
        intent.putExtra("words_list", true)
        context.startActivity(intent)
    }

    private fun startQuickTest(context: SessionsListVC, view: View) {
        val session = view.getTag() as Session
        // The quick test gets only the session id and the topic taken from correct.
        val intent = Intent(context, VocabQuickTestVC::class.java)
        intent.putExtra("session_id", session.id)
        intent.putExtra("topic", session.correct)
        context.startActivity(intent)
    }

    private fun onLearnClick(context: SessionsListVC, view: View) {
        val session = view.getTag() as Session

        // If lesson incompleted
        if (session.wrong == 0) {

            // Start learning that bastard
            val intent = Intent(context, WordsSelectVC::class.java)
            intent.putExtra("topic", session.correct)
            intent.putExtra("page", 2)
            intent.putExtra("session_id", session.id)
            intent.putExtra("words_list", false)
            context.startActivity(intent)
        } else if (session.wrong == 1) {
            // Ask before resetting a completed lesson
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    DialogInterface.BUTTON_POSITIVE -> {

                        // Reset old progress
                        AppSettings.getFixedDb()!!.resetSessionProgress(session.id)
                        val intent = Intent(context, WordsSelectVC::class.java)
                        intent.putExtra("topic", session.correct)
                        intent.putExtra("page", 2)
                        intent.putExtra("session_id", session.id)
                        intent.putExtra("words_list", false)
                        context.startActivity(intent)
                    }
                }
            }
            // One listener serves both dialog buttons and branches on which.
            AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setMessage("This lesson was completed. If you learn again, the result will be reset. Do you want to learn now?")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener).show()
        }
    }

    /**
     * These listeners are shared by all rows and are set during construction, before onCreate, so
     * they exist when getView attaches them.
     */
    private val learnClickListener = View.OnClickListener { v -> onLearnClick(this@SessionsListVC, v) }
    private val wordsListClickListener = View.OnClickListener { v ->
        startWordsList(this@SessionsListVC, v)
    }
    private val quickTestClickListener = View.OnClickListener { v ->
        startQuickTest(this@SessionsListVC, v)
    }
    private val removeClickListener = View.OnClickListener { v ->
        confirmRemove(this@SessionsListVC, v)
    }

    private fun confirmRemove(context: SessionsListVC, v: View) {
        // The tapped row's session goes into a field, so the dialog deletes whichever session was
        // chosen last for removal.
        selectedSession = v.getTag() as Session
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                DialogInterface.BUTTON_POSITIVE -> {

                    // Remove session
                    AppSettings.getFixedDb()!!.deleteLearningSession(selectedSession!!.id, selectedSession!!.correct)
                    sessions = AppSettings.getFixedDb()!!.getLearningSessions()
                    refreshList()
                    if (adapter!!.isEmpty()) {
                        emptyImage!!.setVisibility(View.VISIBLE)
                        emptyText!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
        AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setMessage("Do you want to remove this lesson?").setPositiveButton("Remove", listener)
            .setNegativeButton("Cancel", listener).show()
    }

    /**
     * Example: 1 gives IELTS, 2 gives TOEIC, and 0 or any other value gives CORE.
     */
    private fun getTopicName(section: Int): String {
        var sectionName: String
        when (section) {
            1 -> sectionName = "IELTS"
            2 -> sectionName = "TOEIC"
            else -> sectionName = "CORE"
        }
        return sectionName
    }
}
