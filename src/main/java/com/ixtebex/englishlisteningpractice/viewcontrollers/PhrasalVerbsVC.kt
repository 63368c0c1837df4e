/*
 * Shows a searchable list of phrasal verbs in which each row has three buttons that stream audio
 * for the verb, its definition and its example. onCreate loads the full list from AppSettings
 * once, and every change to the search text rebuilds the list adapter from either the full list or
 * a filtered copy. Each play button carries its verb id in its tag. The click listeners turn that
 * id and an AudioKind into a URL, and playAudio streams it through a fresh MediaPlayer. The slow
 * button's tag is shared state that playAudio reads to decide whether to slow playback, and
 * onDestroy releases the player and the ad view.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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
import app.chat.PhrasalVerb
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import java.lang.reflect.Method
import java.util.HashMap

/**
 * The activity is its own click listener, so the back area and the slow button are both handled in
 * onClick.
 */
class PhrasalVerbsVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var searchField: EditText
    private lateinit var phrasalListView: ListView
    /**
     * Null until onCreate loads it; filterVerbs and updateList dereference it with !!, so calling
     * them earlier throws, and updateList swallows the error.
     */
    private var allVerbs: ArrayList<PhrasalVerb>? = null
    private lateinit var verbAdapter: PhrasalVerbAdapter
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var slowButton: Button
    private var adView: AdView? = null
    private var isPlayingAudio = false
    /**
     * The button of the clip now playing; when the next clip starts, this button is re-enabled and
     * reset to the speak icon.
     */
    private var currentPlayButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_phrasal_verbs)
        val sdkVersion = Build.VERSION.SDK_INT
        // status bar color
        window.statusBarColor = Color.parseColor("#65B7F5")
        // title
        findViewById<TextView>(R.id.txtNavTitle).setText("Phrasal Verbs")

        // back button
        val rel = findViewById<RelativeLayout>(R.id.relBack)
        rel.setOnClickListener(this)

        // search box
        searchField = findViewById(R.id.txtSearch)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any non-empty text filters the list, and clearing the box brings back the full list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) updateList(true, s.toString())
                else updateList(false, "")
            }
            override fun afterTextChanged(s: Editable) {}
        })

        phrasalListView = findViewById(R.id.lstList)
        // Touching the list hides the keyboard; returning false lets the touch still reach the
        // list for scrolling.
        phrasalListView.setOnTouchListener { v, event ->
            try {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ignored: Exception) {}
            false
        }

        // load the phrasal verb list
        allVerbs = AppSettings.loadPhrasalVerbs(this, true)

        updateList(false, "")

        slowButton = findViewById<Button>(R.id.btnSlow)
        // The tag holds the slow toggle as "0" for off and "1" for on; onClick flips it and
        // playAudio reads it.
        slowButton.tag = "0"
        // Changing playback speed needs PlaybackParams from API 23, and only on those versions is
        // the click listener attached, so on older versions the tag stays "0".
        if (sdkVersion >= Build.VERSION_CODES.M) {
            slowButton.visibility = View.VISIBLE
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
            slowButton.tag = "0"
            slowButton.setOnClickListener(this)
        } else {
            slowButton.visibility = View.VISIBLE
            val param = slowButton.layoutParams
            param.width = 0
        }

        // Ads load only when getHideAds returns 0.
        if (getHideAds(this) == 0) loadAd()
    }

    /**
     * Creates the banner at runtime and adds it to its container; the listener hides the banner on
     * failure and shows it once loaded. NoClassDefFoundError is an Error rather than an Exception,
     * so it needs its own catch.
     */
    private fun loadAd() {
        try {
            val mainLayout = findViewById<LinearLayout>(R.id.adViewContainer)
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
            mainLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Builds a new adapter on every call instead of filtering the existing one; if building it
     * throws, the list keeps the adapter it had.
     */
    private fun updateList(showSearchOnly: Boolean, searchText: String) {
        try {
            val sourceList = if (showSearchOnly) filterVerbs(searchText)!! else allVerbs!!
            verbAdapter = PhrasalVerbAdapter(this, R.layout.row_phrasal_verb, sourceList)
            phrasalListView.adapter = verbAdapter
        } catch (e: Exception) {
        }
    }

    /**
     * Case-insensitive substring match on the verb text only, so "UP" matches "give up" and "pick
     * up". An empty query returns allVerbs itself, not a copy, and a verb that is null throws.
     */
    private fun filterVerbs(query: String): ArrayList<PhrasalVerb>? {
        if (query.isEmpty()) return allVerbs
        val results = ArrayList<PhrasalVerb>()
        for (item in allVerbs!!) {
            if (item.verb!!.lowercase().contains(query.lowercase())) {
                results.add(item)
            }
        }
        return results
    }

    /**
     * Uses the view-holder pattern: the play listeners are attached once when a row is inflated,
     * and each bind only updates the tags, so a recycled row plays the audio of its new verb.
     */
    private inner class PhrasalVerbAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<PhrasalVerb>
    ) : ArrayAdapter<PhrasalVerb>(context, textViewResourceId, items) {

        /**
         * The typefaces are loaded each time an adapter is built, which happens on every
         * updateList call.
         */
        private val verbTypeface: Typeface? =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this@PhrasalVerbsVC)
        private val meaningTypeface: Typeface? =
            TypefaceCache.loadTypeface(AppSettings.regularFont, this@PhrasalVerbsVC)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var currentView = convertView
            val holder: ContentViewHolder
            if (currentView == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                currentView = vi.inflate(R.layout.row_phrasal_verb, null)
                holder = ContentViewHolder()
                holder.verbPlayButton = currentView!!.findViewById<ImageButton>(R.id.imgPlay)
                holder.verbPlayButton!!.setOnClickListener(verbClickListener)
                holder.definitionPlayButton = currentView.findViewById<ImageButton>(R.id.imgDefPlay)
                holder.definitionPlayButton!!.setOnClickListener(definitionClickListener)
                holder.examplePlayButton = currentView.findViewById<ImageButton>(R.id.imgExPlay)
                holder.examplePlayButton!!.setOnClickListener(exampleClickListener)
                currentView.tag = holder
            } else {
                holder = currentView.tag as ContentViewHolder
            }
            val data = items[position]
            // The click listeners read these tags back as Int to pick the audio file.
            holder.verbPlayButton!!.tag = data.id
            holder.definitionPlayButton!!.tag = data.id
            holder.examplePlayButton!!.tag = data.id

            val phrasalView = currentView!!.findViewById<TextView>(R.id.txtVerb)
            phrasalView.typeface = verbTypeface
            phrasalView.text = data.verb

            val meaningView = currentView.findViewById<TextView>(R.id.txtMeaning)
            meaningView.typeface = meaningTypeface
            meaningView.text = formatText(data.meaning)

            val exampleView = currentView.findViewById<TextView>(R.id.txtExample)
            // The example is capitalised and then parsed as HTML, so markup in the example text is
            // shown as styling.
            exampleView.text = Html.fromHtml(capitalizeFirst(data.example!!))

            return currentView
        }
    }

    /**
     * The three listeners differ only in the AudioKind they pass to buildAudioUrl.
     */
    private val verbClickListener =
        View.OnClickListener { view ->
            val playButton = view as ImageButton
            val verbId = playButton.tag as Int
            val audioUrl = buildAudioUrl(AudioKind.Phrasal_Verb, verbId)
            playAudio(audioUrl, playButton)
        }

    private val definitionClickListener =
        View.OnClickListener { view ->
            val playButton = view as ImageButton
            val verbId = playButton.tag as Int
            val audioUrl = buildAudioUrl(AudioKind.Definition, verbId)
            playAudio(audioUrl, playButton)
        }

    private val exampleClickListener =
        View.OnClickListener { view ->
            val playButton = view as ImageButton
            val verbId = playButton.tag as Int
            val audioUrl = buildAudioUrl(AudioKind.Example, verbId)
            playAudio(audioUrl, playButton)
        }

    /**
     * Audio files are grouped into folders by id range; for example, id 905 with Definition gives
     * the base plus "p_801_1200/pvdef.905.mp3". Ids outside 1..2382 get no folder segment.
     */
    private fun buildAudioUrl(kind: AudioKind, id: Int): String {
        var baseUrl = "https://media.example/ph_verbs/"
        baseUrl = when (id) {
            in 1..410 -> baseUrl + "p_1_410/"
            in 411..800 -> baseUrl + "p_411_800/"
            in 801..1200 -> baseUrl + "p_801_1200/"
            in 1201..1600 -> baseUrl + "p_1201_1600/"
            in 1601..2000 -> baseUrl + "p_1601_2000/"
            in 2001..2382 -> baseUrl + "p_2001_2382/"
            else -> baseUrl
        }
        return when (kind) {
            AudioKind.Phrasal_Verb -> baseUrl + "pv.$id.mp3"
            AudioKind.Definition -> baseUrl + "pvdef.$id.mp3"
            AudioKind.Example -> baseUrl + "pvex.$id.mp3"
        }
    }

    enum class AudioKind {
        Phrasal_Verb,
        Definition,
        Example
    }

    /**
     * Checks the network first, then releases any earlier player and restores its button. It
     * disables the new button until the clip completes or fails, which blocks repeat taps.
     * prepareAsync loads the stream off the main thread, and playback starts in onPrepared.
     */
    fun playAudio(pAudioFileName: String, playButton: ImageButton?) {
        try {
            if (AppSettings.isNetworkConnected(this) == false) {
                AppSettings.showErrorAlert(this, "Internet unavailable.")
                return
            }
            if (this::mediaPlayer.isInitialized) {
                mediaPlayer.release()
                currentPlayButton?.let {
                    it.isEnabled = true
                    it.setImageResource(R.drawable.speak)
                }
            }
            currentPlayButton = playButton
            isPlayingAudio = true
            playButton?.let {
                it.isEnabled = false
                it.setImageResource(R.drawable.speaking)
            }
            mediaPlayer = MediaPlayer()

            val uri = Uri.parse(pAudioFileName)
            // setDataSource with request headers is called reflectively
            val method: Method = mediaPlayer.javaClass.getMethod(
                "setDataSource",
                Context::class.java,
                Uri::class.java,
                Map::class.java
            )
            // The map is passed as request headers, so the stream request carries this User-Agent.
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"
            method.invoke(mediaPlayer, this, uri, headers)

            // The speed is set while the clip is being set up, so toggling slow affects only the
            // next clip.
            if (slowButton.tag.toString().equals("1", ignoreCase = true)) {
                applyPlaybackSpeed(mediaPlayer)
            }

            mediaPlayer.setOnCompletionListener { mp ->
                isPlayingAudio = false
                mp.release()
                playButton?.let {
                    it.isEnabled = true
                    it.setImageResource(R.drawable.speak)
                }
            }
            mediaPlayer.setOnPreparedListener { mp -> mp.start() }
            mediaPlayer.setOnErrorListener { mp, _, _ ->
                isPlayingAudio = false
                mp.release()
                playButton?.apply {
                    isEnabled = true
                    setImageResource(R.drawable.speak)
                }
                // Returning false marks the error as unhandled.
                false
            }
            mediaPlayer.prepareAsync()
        } catch (ex: Exception) {
            // Any failure during setup, such as a bad URI or the reflective call, releases the
            // player and returns the button to its playable state.
            if (this::mediaPlayer.isInitialized) mediaPlayer.release()
            isPlayingAudio = false
            playButton?.let {
                it.isEnabled = true
                it.setImageResource(R.drawable.speak)
            }
        }
    }

    /**
     * Trims every character at or below space at both ends, then turns each "**newline**" marker
     * into a line break; a null value throws.
     */
    private fun formatText(value: String?): String {
        return value!!.trim { it <= ' ' }.replace("**newline**", "\n")
    }

    /**
     * The speed factor comes from AppSettings.dimMultiplier, and a failure is shown to the user as
     * an alert instead of being rethrown.
     */
    private fun applyPlaybackSpeed(player: MediaPlayer) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.playbackParams =
                    player.playbackParams.setSpeed(AppSettings.dimMultiplier)
            }
        } catch (e: Exception) {
            AppSettings.showErrorAlert(this, e.message ?: e.toString())
        }
    }

    /**
     * Upper-cases only the first character, so "look it up" becomes "Look it up"; an empty string
     * throws.
     */
    private fun capitalizeFirst(input: String): String {
        return input.substring(0, 1).uppercase() + input.substring(1)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSlow -> {
                // The background drawable and the tag change together, so the button's look always
                // matches the state playAudio reads.
                if (slowButton.tag.toString().equals("0", ignoreCase = true)) {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_enabled)
                    slowButton.tag = "1"
                } else {
                    slowButton.setBackgroundResource(R.drawable.slowbutton_disabled)
                    slowButton.tag = "0"
                }
            }
            R.id.relBack -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Releasing the player stops any stream still playing when the screen closes.
        if (this::mediaPlayer.isInitialized) mediaPlayer.release()
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Caches a row's three play buttons so recycled rows skip findViewById for them.
     */
    private class ContentViewHolder {
        var verbPlayButton: ImageButton? = null
        var definitionPlayButton: ImageButton? = null
        var examplePlayButton: ImageButton? = null
    }
}
