/*
 * An Android screen that lists names (first names or surnames, chosen by the "GetNames" intent
 * extra) with a live search box, and plays an MP3 for a tapped name. onCreate loads allNames
 * through AppSettings.loadNames and shows them via updateAdapter. Each text change builds a new
 * NameAdapter from filterNames. A row tap calls playAudio, which keeps its MediaPlayer in the
 * player field; the player is released when playback completes and again in onDestroy. Touching
 * the list hides the soft keyboard.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.TypefaceCache
import com.ixtebex.englishlisteningpractice.R
import java.io.File

class NamesLookupVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var searchField: EditText
    private lateinit var nameList: ListView

    private lateinit var allNames: ArrayList<String>

    private lateinit var adapter: NameAdapter
    private var player : MediaPlayer? = null

    /**
     * Matches by case-insensitive substring, so "an" keeps both "Daniel" and "ANNA". An empty
     * query returns the allNames list itself rather than a copy.
     */
    private fun filterNames(query: String): ArrayList<String> {

        if (query.length == 0)
            return allNames;
        else {

            val list = ArrayList<String>()

            for (name in allNames) {
                if (name.lowercase().contains(query.lowercase()))
                    list.add(name)
            }

            return list
        }
    }

    private fun audioFilePath(fileName: String) : String {
        // Builds the path as the app's external files directory, then AppSettings.namesFolder,
        // then the file name.
        return "" + getExternalFilesDir(null)!!.path + "/" + AppSettings.namesFolder + "/" + fileName
    }

    private fun updateAdapter(onlyFiltered : Boolean, query : String) {

        try {

            // A fresh adapter is made on every call. If anything throws, the exception is
            // swallowed and the list keeps showing its previous adapter.
            adapter = NameAdapter(this, R.layout.row_name, if (onlyFiltered) filterNames(query) else allNames)
            nameList.adapter = adapter

        } catch (ex : Exception) {

        }

    }

    private fun hideKeyboard(v: View, event: MotionEvent) : Boolean {

        try {
            // Hide keyboard
            val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

        } catch (e: Exception) {

        }

        // Returning false leaves the touch unconsumed, so the list still scrolls and receives item
        // clicks after the keyboard is hidden.
        return false
    }

    private fun playAudio(name : String) {

        var newPlayer: MediaPlayer? = null

        try {

            // Audio files are looked up by the trimmed, upper-cased name, so " Anna " becomes
            // "ANNA.MP3".
            val fileName = name.trim().uppercase() + ".MP3"

            // When the file is absent, the user is told to download audio and no player is
            // created.
            if (File(audioFilePath(fileName)).exists() == false) {
                AppSettings.showErrorAlert(this, "Please download audio for listening.")
                return
            }

            // newPlayer holds the same instance, so the catch block can release it even after
            // player is cleared.
            player = MediaPlayer().also { newPlayer = it }
            player!!.isLooping = false
            player!!.setDataSource(audioFilePath(fileName))
            player!!.prepare()
            player!!.start()

            // The player releases itself once playback ends, but the player field still refers to
            // it.
            player!!.setOnCompletionListener { mediaPlayer ->
                releasePlayer(mediaPlayer)
            }

        } catch (ex: Exception) {

            // If setting up or starting playback fails, the half-built player is released and the
            // field is cleared.
            releasePlayer(newPlayer)
            player = null
        }

    }

    private fun releasePlayer(mp: MediaPlayer?) {

        mp?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer(player)
    }

    override fun onClick(v: View?) {

        // The back button is the only view registered with this listener, and it closes the
        // screen.
        if (v?.id == R.id.relBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_lessonlookup)

        window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).setText("English Names")

        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        searchField = findViewById(R.id.txtSearch)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Clearing the search text shows the full list again instead of filtering on an
                // empty string.
                if (s.length != 0) {
                    updateAdapter(true, s.toString())
                } else {
                    updateAdapter(false, "")
                }
            }
        })

        nameList = findViewById(R.id.lstList)

        nameList.setOnTouchListener { view, motionEvent -> hideKeyboard(view, motionEvent) }

        AppSettings.initDataDb(this)

        val extras = intent.getExtras()
        // The activity requires extras to be present; the !! throws if it is started without any.
        val getNames = extras!!.getBoolean("GetNames")

        // When GetNames is true, surnames are loaded by passing true to loadNames. Otherwise
        // first names are loaded.
        if (getNames) {
            findViewById<TextView>(R.id.txtNavTitle).setText("Surnames")
            allNames = AppSettings.loadNames(this, true)!!
        } else {
            findViewById<TextView>(R.id.txtNavTitle).setText("First Names")
            allNames = AppSettings.loadNames(this, false)!!
        }

        // Shows the unfiltered list before the user types anything.
        updateAdapter(false, "")

        nameList.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

            val selectedName = adapterView.getItemAtPosition(i).toString()
            // The tapped row's text is exactly what playAudio turns into a file name.
            playAudio(selectedName)
        }

    }




    // --- Custom Adapters ---



    private inner class NameAdapter(context: Context, resource: Int, private val items: ArrayList<String>) : ArrayAdapter<String>(context, resource, items) {

        /**
         * The font is loaded once per adapter instance and is reused for every row it draws.
         */
        private val typeface: Typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this@NamesLookupVC)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var v = convertView

            // Recycled row views are reused, and a row is inflated only when none is supplied.
            if (v == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_name, null)
            }

            // Reads from this adapter's own items, which may be the filtered list or allNames.
            val name = items[position]
            val tt1 = v!!.findViewById<TextView>(R.id.toptext)
            tt1.typeface = typeface
            tt1.text = name

            return v
        }

    }

}
