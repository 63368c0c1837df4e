/*
 * Shows a searchable list of irregular verbs, each row with buttons that stream the pronunciation
 * of a verb form or open a definition dialog for the infinitive. onCreate loads the verb list once
 * and shows it through refreshList. Every change to the search text calls refreshList again, which
 * builds a new VerbAdapter over either the full list or a filtered copy from filterVerbs. Each
 * row's buttons carry their data in their view tag, which getView rewrites on every bind, and two
 * shared listeners read that tag. A speak tap goes to speakAudio, which streams the URI through a
 * MediaPlayer and keeps the button disabled until playback ends or fails.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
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
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.chat.AppSettings
import app.chat.IrregularVerb
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import java.util.Locale

class IVVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Full verb list, set once in onCreate; filterVerbs derives new lists from it and never
     * changes it, and refreshList needs it set.
     */
    private var verbs: ArrayList<IrregularVerb>? = null
    private var listView: ListView? = null
    private lateinit var searchField: EditText
    private var adView: AdView? = null
    /**
     * Most recent MediaPlayer created by speakAudio; onDestroy releases it.
     */
    private var player: MediaPlayer? = null
    /**
     * Set true when speakAudio begins a playback and reset to false on completion, error or
     * exception.
     */
    private var speaking = false

    /**
     * One listener is shared by the five speak buttons of every row; the tag it reads is the audio
     * URI string that getView stores on each bind.
     */
    private val speakClickListener = View.OnClickListener { view ->
        val verb = view.tag as String
        speakAudio(verb, view as ImageButton)
    }

    /**
     * The tag here is the infinitive text, so the dialog is always opened for the base form,
     * whichever row was tapped.
     */
    private val defClickListener = View.OnClickListener { view ->
        val word = view.tag as String
        val dialog = WordMeaningDialog2(this@IVVC, word)
        dialog.show()
    }

    // ################# Adapters ##################
    private inner class VerbAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<IrregularVerb>
    ) : ArrayAdapter<IrregularVerb>(context, resource, items) {

        /**
         * Both typefaces are loaded each time an adapter is built, which is on every refreshList
         * call.
         */
        private val typeface: Typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this@IVVC)
        private val otherTypeface: Typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this@IVVC)

        /**
         * Recycles convertView: the holder and listeners are created only when a row is inflated,
         * while tags and texts are rewritten on every call. For example, the row that showed
         * position 0 and is reused for position 12 gets position 12's audio tags and texts.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ContentViewHolder
            val rowView: View

            if (convertView == null) {
                val inflater = this@IVVC.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                rowView = inflater.inflate(R.layout.row_iv, null)
                holder = ContentViewHolder()

                holder.infinitiveButton = rowView.findViewById<ImageButton>(R.id.btnSpeakInfinitive)
                holder.infinitiveButton.setOnClickListener(speakClickListener)

                holder.pastSimpleButton = rowView.findViewById<ImageButton>(R.id.btnSpeakPastSimple)
                holder.pastSimpleButton.setOnClickListener(speakClickListener)

                holder.pastParticipleButton = rowView.findViewById<ImageButton>(R.id.btnSpeakPastParticiple)
                holder.pastParticipleButton.setOnClickListener(speakClickListener)

                holder.thirdButton = rowView.findViewById<ImageButton>(R.id.btnSpeak3rd)
                holder.thirdButton.setOnClickListener(speakClickListener)

                holder.ppButton = rowView.findViewById<ImageButton>(R.id.btnSpeakPP)
                holder.ppButton.setOnClickListener(speakClickListener)

                holder.defButton = rowView.findViewById<Button>(R.id.btnDef)
                holder.defButton.setOnClickListener(defClickListener)

                // Keeping the holder in the row's tag lets a recycled row skip the button lookups
                // and the listener setup.
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.tag as ContentViewHolder
            }

            val verb = items[pos]

            // Tags must be reset here and not only on inflate, or a recycled row would play the
            // audio of the verb it showed before.
            holder.infinitiveButton.tag = verb.infinitiveAudio()
            holder.pastParticipleButton.tag = verb.pastParticipleAudio()
            holder.pastSimpleButton.tag = verb.pastSimpleAudio()
            holder.thirdButton.tag = verb.thirdPersonAudio()
            holder.ppButton.tag = verb.ppAudio()
            holder.defButton.tag = verb.infinitive()

            // The text views are not kept in ContentViewHolder, so they are looked up again on
            // every bind.
            val textInfinitive = rowView.findViewById<TextView>(R.id.textInfinitive)
            textInfinitive.typeface = typeface
            textInfinitive.text = verb.infinitive()

            val textPastSimple = rowView.findViewById<TextView>(R.id.textPastSimple)
            textPastSimple.typeface = typeface
            textPastSimple.text = verb.pastSimple()

            val textPastParticiple = rowView.findViewById<TextView>(R.id.textPastParticiple)
            textPastParticiple.typeface = typeface
            textPastParticiple.text = verb.pastParticiple()

            val text3rd = rowView.findViewById<TextView>(R.id.text3rd)
            text3rd.typeface = typeface
            text3rd.text = verb.thirdPerson()

            val textPP = rowView.findViewById<TextView>(R.id.textPP)
            textPP.typeface = typeface
            textPP.text = verb.pp()

            return rowView
        }
    }

    /**
     * Cache data for row views.
     */
    private class ContentViewHolder {
        /**
         * Each lateinit field is assigned in the inflate branch before the holder is stored in the
         * row tag, so a holder read back from a tag always has all six set.
         */
        lateinit var infinitiveButton: ImageButton
        lateinit var pastSimpleButton: ImageButton
        lateinit var pastParticipleButton: ImageButton
        lateinit var thirdButton: ImageButton
        lateinit var ppButton: ImageButton
        lateinit var defButton: Button
    }
    // ################# /Adapters ##################

    // ################# Utilities ##################
    /** Search verbs according to user's input. */
    private fun filterVerbs(s: String): ArrayList<IrregularVerb>? {
        // An empty query returns the same list instance as verbs, not a copy.
        if (s.isEmpty()) {
            return verbs
        }

        // Query and infinitive are both lowercased with the default locale, so matching is a
        // case-insensitive substring test on the infinitive only; "GO" matches "go" and "undergo"
        // but not a past form such as "went".
        val lower = s.lowercase(Locale.getDefault())

        // Throws if verbs is still null; the filter keeps the original order and collects the
        // matches into a new ArrayList.
        return verbs!!.filter { verb ->
            verb.infinitive().lowercase(Locale.getDefault()).contains(lower)
        }.toCollection(ArrayList())
    }
    // ################# /Utilities ##################

    // ################# Events ##################
    private fun loadAd() {
        // The try also covers a missing ads library (NoClassDefFoundError); in both catch branches
        // the view is hidden only if it was already created.
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this).apply {
                setAdUnitId("YOUR_AD_UNIT_ID")
                // The view is shown only once an ad has loaded and is hidden when loading fails,
                // so the container does not keep an empty slot.
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
            }
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size comes from AppSettings and is set before loadAd, which AdView requires.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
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
     * Refreshes list of verbs according to user's input.
     * @param fromSearch true=user entered something into search box.
     */
    private fun refreshList(fromSearch: Boolean, search: String) {
        // A new adapter is built on every call instead of updating the old one. If anything
        // throws, for example a null list, the catch leaves the previous adapter showing.
        try {
            val adapter: VerbAdapter = if (fromSearch) {
                val filter = filterVerbs(search)
                VerbAdapter(this, R.layout.row_iv, filter!!)
            } else {
                VerbAdapter(this, R.layout.row_iv, verbs!!)
            }
            listView!!.adapter = adapter
        } catch (ex: Exception) {
        }
    }
    // ################# /Events ##################

    // ################# Callbacks & overrides ##################
    override fun onDestroy() {
        // Player and ad view are released before the superclass teardown.
        player?.release()
        adView?.destroy()
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        val id = view?.id
        // Only the back bar is handled; all other clicks have their own listeners.
        if (id == R.id.relBack) {
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_iv)
        this.window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Irregular Verbs"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        searchField = findViewById<EditText>(R.id.txtSearch)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Any non-empty text filters and clearing the field restores the full list; typing "b"
            // and then "br" builds two adapters, one per keystroke.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    refreshList(true, s.toString())
                } else {
                    refreshList(false, "")
                }
            }
        })

        listView = findViewById<ListView>(R.id.lstList)
        // Any touch on the list hides the soft keyboard; returning false lets the ListView still
        // handle scrolling and row clicks.
        listView!!.setOnTouchListener { view, motionEvent ->
            try {
                val imm: InputMethodManager = this@IVVC.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch(ex: Exception) {}
            false
        }

        AppSettings.initFixedDb(this)
        // The verb list is read once here and then shown unfiltered; later searches filter this
        // same list.
        verbs = AppSettings.getWordsDb()!!.getIrregularVerbs()
        refreshList(false, "")

        // Ads are requested only when getHideAds returns 0; any other value skips loadAd.
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }


    // ################# /Callbacks ##################

    fun speakAudio(pAudioFileName: String, button: ImageButton?) {
        // Checks the network first and shows an alert instead of playing. Otherwise it disables
        // the button, swaps in the speaking image and starts asynchronous preparation. The
        // prepared, completion and error listeners then start playback or release the player and
        // restore the button. Each call creates a new MediaPlayer and assigns it to player.
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Internet unavailable.")
                return
            }
            speaking = true

            if (button != null) {
                button.isEnabled = false
                button.setImageResource(R.drawable.speaking)
            }
            player = MediaPlayer()

            val uri = Uri.parse(pAudioFileName)

            // setDataSource with request headers is called by reflection to send a User-Agent header
            val headers = HashMap<String, String>()
            headers.put("User-Agent", "Mozilla/5.0")
            // The overload is looked up by its exact parameter classes Context, Uri and Map; if
            // the lookup or the call fails, the exception reaches the catch below, which
            // re-enables the button.
            player!!.javaClass.getMethod( "setDataSource", Context::class.java, Uri::class.java, Map::class.java)
                .invoke(player, this, uri, headers)
            player!!.setOnCompletionListener { mediaPlayer ->
                speaking = false
                mediaPlayer.release()
                if (button != null) {
                    button.isEnabled = true
                    button.setImageResource(R.drawable.speak)
                }
            }
            // Playback starts only after prepareAsync finishes, so fetching the stream does not
            // block the UI thread.
            player!!.setOnPreparedListener { mediaPlayer -> mediaPlayer.start() }
            player!!.setOnErrorListener { mediaPlayer, what, extra ->
                speaking = false
                mediaPlayer.release()
                if (button != null) {
                    button.isEnabled = true
                    button.setImageResource(R.drawable.speak)
                }
                // Returning false means the error is not marked as handled, so MediaPlayer goes on
                // to call the completion listener, which resets the same state.
                false
            }
            player!!.prepareAsync()
        } catch (ex: Exception) {
            // Without this reset, a failure before prepareAsync would leave the button disabled
            // and showing the speaking image.
            speaking = false
            if (button != null) {
                button!!.isEnabled = true
                button.setImageResource(R.drawable.speak)
            }
        }
    }
}
