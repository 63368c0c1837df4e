/*
 * Lists the languages stored in the fixed database, highlights the selected one and saves a new
 * selection as soon as a row is tapped. onCreate reads the "from" extra into mode, loads the list,
 * records the first selected id, attaches the adapter and then scrolls to the selection. A row tap
 * writes the choice to the database and updates the in-memory flags, so the adapter redraws
 * without a new query. The continue button then acts according to mode: it opens sessions, saves a
 * setting, or clears the selection before closing.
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
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import com.ixtebex.englishlisteningpractice.R
import app.chat.AppSettings
import app.chat.Language
import app.chat.TypefaceCache

/**
 * ###############################################
 * This is reusable language list for selecting any language from list.
 * ###############################################
 */
class LanguagesListVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Taken from the "from" extra; onClick handles 1, 2 and 9, and for any other value the
     * continue button does nothing.
     */
    private var mode: Int = 0
    /**
     * Id of the first language flagged as selected when the screen opens, or "" if none is; row
     * taps do not update it.
     */
    private var selectedId: String? = null
    private var selectedLanguage: Language? = null
    private var languages: ArrayList<Language>? = null
    private var listView: ListView? = null
    private var adapter: LanguageAdapter? = null
    /**
     * Disabled and greyed out in mode 1; its state is read only in mode 9.
     */
    private var notInCheckBox: AppCompatCheckBox ? = null

    // ############# Utilities ##################
    /**
     * Populates the custom ListView
     */
    private fun setupAdapter() {
        try {
            // The adapter wraps the same languages list, so the flag changes made on a row tap
            // appear after notifyDataSetChanged without building a new adapter.
            adapter = LanguageAdapter(this, R.layout.row_language, languages!!)
            listView!!.adapter = adapter
        } catch (ex: Exception) {
        }
    }

    private fun scrollToSelected() {
        // Needs selectedId set by onCreate. The first selected row is placed about two rows below
        // the top, with the index clamped at 0: a selection at index 5 gives setSelection(3), and
        // one at index 1 gives 0.
        if (selectedId!!.isNotEmpty()) {
            languages!!.forEachIndexed { i, info ->
                if (info.selected() == 1) {
                    var index = i-2
                    if (index <= 0) {
                        index = 0
                    }
                    listView!!.setSelection(index)
                    return
                }
            }
        }
    }
    // ############# /Utilities ##################

    // ############# Adapters ##################
    /**
     * CUSTOM ADAPTER CLASS FOR LISTVIEW ROWS.
     * Customization for rows.
     */
    private inner class LanguageAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<Language>
    ) : ArrayAdapter<Language>(context, resource, items) {
        private val typeface: Typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this@LanguagesListVC)
        /**
         * Reuses convView when given and inflates a new row otherwise; no holder is used, so the
         * title view is looked up on every bind.
         */
        override fun getView(pos: Int, convView: View?, parent: ViewGroup): View {
            var rowView = convView

            // inflate row view if it is not cached
            if (convView == null) {
                val inflater = this@LanguagesListVC.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                rowView = inflater.inflate(R.layout.row_language, null)
            }

            val lang = items[pos]
            val textViewName = rowView!!.findViewById<TextView>(R.id.title_text)
            textViewName.typeface = typeface
            textViewName.text = lang!!.name()

            // based on row selection, change the background colour.
            rowView.setBackgroundColor(Color.WHITE)
            // White is set first because a recycled row may still carry the green of a row that
            // was selected; only selected() == 1 turns it green.
            if (lang!!.selected() == 1) {
                rowView.setBackgroundColor(Color.rgb(165, 252, 154))
            }
            return rowView
        }
    }
    // ############# /Adapters ##################

    // ############# Events ##################
    /**
     * Back and continue buttons clicked.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.relBack) {
            this@LanguagesListVC.finish()
        } else if (id == R.id.btn_continue) {
            if (mode == 1) {
                // Mode 1 checks the selection stored in the database, not the in-memory flags, and
                // refuses to continue while the stored id is empty.
                if (AppSettings.getFixedDb()!!.getSelectedLanguageId().equals("", true)) {
                    AppSettings.showErrorAlert(this, "Please select a language to continue learning")
                    return
                }
                // In mode 1 this screen stays open beneath SessionsListVC.
                startActivity(Intent(this, SessionsListVC::class.java))
            } else if (mode == 2) {
                AppSettings.getFixedDb()!!.saveSettingValue(1)
                val bundle = Bundle()
                bundle.putInt("Level", 0)
                this@LanguagesListVC.finish()
            } else if (mode == 9) {
                // In mode 9 a checked box clears the stored selection before closing; if the box
                // is unchecked, the language saved by the last row tap is kept.
                if (notInCheckBox!!.isChecked) {
                    AppSettings.getFixedDb()!!.clearLanguageSelection()
                }
                this@LanguagesListVC.finish()
            }
        }
    }
    // ############# /Events ##################

    // ############# Callbacks & overrides ##################
    /**
     * Initializes custom listview. And retrieves languages from database.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_select_language)
        this.window.statusBarColor = Color.parseColor("#65B7F5")

        findViewById<TextView>(R.id.txtNavTitle).text = "Languages"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        val extras = this.intent.extras
        // The intent must carry extras or this throws; if the "from" key is missing, getInt
        // returns 0 and mode matches no branch in onClick.
        mode = extras!!.getInt("from")
        listView = findViewById<ListView>(R.id.lstList)

        notInCheckBox = findViewById<AppCompatCheckBox>(R.id.chk_not_in)
        notInCheckBox!!.setChecked(false)
        if (mode == 1) {
            notInCheckBox!!.setEnabled(false)
            notInCheckBox!!.setTextColor(Color.rgb(145, 208, 203))
        }

        findViewById<View>(R.id.btn_continue).setOnClickListener(this)

        AppSettings.initDynamicDb(this)

        // The flags read below and in scrollToSelected come from this single query.
        languages = AppSettings.getFixedDb()!!.getLanguages()

        selectedId = ""
        // Takes the first selected language. selectedId stays "" if none is selected, so
        // scrollToSelected does nothing.
        for(language in languages!!) {
            if (language.selected() == 1) {
                selectedId = language.id()
                break
            }
        }

        setupAdapter()

        // on selecting the row, get the selected item.
        listView!!.onItemClickListener = OnItemClickListener { adapterView, view, position, id ->
            selectedLanguage = listView!!.getItemAtPosition(position) as Language

            // save selected language to database
            AppSettings.getFixedDb()!!.selectLanguage(selectedLanguage!!.id())

            // update struct values to reflect the updated database. no need to re-query
            for (language in languages!!) {
                language.setSelected(0)
                val languageId = language!!.id()
                if (languageId.equals(selectedLanguage!!.id(), true)) {
                    language.setSelected(1)
                }
            }
            adapter!!.notifyDataSetChanged()
        }

        // Runs after setupAdapter, because setSelection needs the adapter already attached to the
        // list.
        scrollToSelected()
    }
    // ############# /Callbacks ##################
}
