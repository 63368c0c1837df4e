/*
 * Shows how much space each group of downloaded audio folders under the app's external files
 * directory takes, and lets the user clear a group. StorageLoadTask runs loadStorageItems off the
 * main thread, which measures the folders, rebuilds settingsItems and posts a fresh
 * SettingsAdapter to the list. Each row's button carries its item id as a tag. deleteClickListener
 * asks for confirmation, deletes the plain files of the matching folder or folders, then starts
 * StorageLoadTask again so the sizes refresh. The loading label is visible while a load runs, and
 * taps on delete buttons are ignored during that time.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.englishlisteningpractice.R
import app.chat.AppSettings
import app.chat.TypefaceCache
import java.io.File

class SettingsVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var themeGroup: RadioGroup
    private lateinit var listView: ListView
    /**
     * Replaced with a new list on every load rather than cleared, so each adapter gets its own
     * list. The ids stored here must match the cases in deleteClickListener, because the id, not
     * the row position, decides what gets deleted.
     */
    private var settingsItems = ArrayList<SettingsItem>()
    private lateinit var loadingView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_settings)
        window.statusBarColor = Color.parseColor("#65B7F5")
        val navTitle = findViewById<TextView>(R.id.txtNavTitle)
        navTitle.text = "Settings"
        val navBack = findViewById<RelativeLayout>(R.id.relBack)
        navBack.setOnClickListener(this)
        listView = findViewById(R.id.lstList)
        loadingView = findViewById(R.id.txtLoading)
        themeGroup = findViewById(R.id.themeGroup)
        themeGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener{
                radioGroup: RadioGroup, checkedId: Int -> onThemeChanged(checkedId)
        })

        // The change listener is already attached, so clearing the check goes through
        // onThemeChanged, which does nothing. The group ends with no button checked.
        themeGroup.clearCheck()
        // The string argument is never read by doInBackground.
        StorageLoadTask().execute("")
    }

    // Theme selection is not applied.
    private fun onThemeChanged(checkedId: Int){
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.relBack){
            this.finish()
        }
    }
    /**
     * Deletes only regular files directly inside dir; subfolders and their contents stay. A path
     * that is not a directory, including one that does not exist, is left alone. A file that
     * cannot be removed stays and is counted again on the next load.
     */
    private fun deleteFilesIn(dir: File){
        if(dir.isDirectory) {
            val children = dir.list()
            for (child in children) {
                val f = File(dir, child);
                if(f.isFile) {
                    f.delete()
                }
            }
        }
    }

    /**
     * Runs on the StorageLoadTask worker thread, so only the adapter assignment is sent to the
     * main thread. Rows appear in insertion order (ids 1, 8, 9, 2, 3, 4, 5, 6, 7), not id order. A
     * null from getExternalFilesDir throws at the non-null assertion, and doInBackground catches
     * it.
     */
    private fun loadStorageItems() {
        settingsItems = ArrayList()

        val dbPath = getExternalFilesDir(null)!!.path+"/"+ AppSettings.dbFolder
        val dbDir = File(dbPath)

        val phonicPath = getExternalFilesDir(null)!!.path+"/"+ AppSettings.phonicFolder
        val phonicDir = File(phonicPath)

        val namesPath = getExternalFilesDir(null)!!.path+"/"+ AppSettings.namesFolder
        val namesDir = File(namesPath)

        val sentencesPath = getExternalFilesDir(null)!!.path+"/"+ AppSettings.sentencesFolder
        val sentencesDir = File(sentencesPath)

        val recordingsPath = getExternalFilesDir(null)!!.path+"/"+ AppSettings.recordingsFolder
        val recordingsDir = File(recordingsPath)

        // Vocabulary audio is spread over five folders named by the audio prefix plus 0 to 4.
        // Their sizes are summed into one row, and delete case 6 walks the same range.
        var vocabSize: Long = 0L
        for(i in 0..4){
            val vocabDir = File(getExternalFilesDir(null), AppSettings.getAudioPrefix()+i)
            vocabSize += AppSettings.folderSize(vocabDir)
        }

        val phrasalVerbsDir = File(getExternalFilesDir(null), AppSettings.getPhoneticValueKey())
        val talkDir = File(getExternalFilesDir(null), AppSettings.getTalkFolder())
        val talkRecordingDir = File(getExternalFilesDir(null), AppSettings.getTalkRecordingFolder())

        // Rows 1, 8 and 9 are measured with fileSizeNonDir and the other folders with folderSize.
        // Every delete case removes only the top-level files of its folder.
        settingsItems.add(SettingsItem(1, "Conversations and Stories Audios", AppSettings.formatFileSize(
            AppSettings.fileSizeNonDir(dbDir),true), "Delete"))

        settingsItems.add(SettingsItem(8, "American Conversations", AppSettings.formatFileSize(
            AppSettings.fileSizeNonDir(talkDir),true), "Delete"))

        settingsItems.add(SettingsItem(9, "American Conversation Recording", AppSettings.formatFileSize(
            AppSettings.fileSizeNonDir(talkRecordingDir),true), "Delete"))

        settingsItems.add(SettingsItem(2, "Pronunciation Audios", AppSettings.formatFileSize(
            AppSettings.folderSize(phonicDir),true),"Delete"))

        settingsItems.add(SettingsItem(3, "Names Audios", AppSettings.formatFileSize(
            AppSettings.folderSize(namesDir),true),"Delete"))

        settingsItems.add(SettingsItem(4, "Sentences Audios", AppSettings.formatFileSize(
            AppSettings.folderSize(sentencesDir),true),"Delete"))

        settingsItems.add(SettingsItem(5, "Recording Audios", AppSettings.formatFileSize(
            AppSettings.folderSize(recordingsDir),true),"Delete"))

        settingsItems.add(SettingsItem(6, "Vocabulary Audios", AppSettings.formatFileSize(
            vocabSize,true),"Delete"))

        settingsItems.add(SettingsItem(7, "Phrasal Verbs Audios", AppSettings.formatFileSize(
            AppSettings.folderSize(phrasalVerbsDir),true),"Delete"))

        // The ListView may only be touched on the main thread. A new adapter is built around the
        // freshly filled list each time, replacing the old one.
        runOnUiThread(java.lang.Runnable {
            val contentAdapter = SettingsAdapter(
                this@SettingsVC, R.layout.row_settings, settingsItems
            )
            listView.adapter = contentAdapter
        })
    }

    /**
     * Shared by every row's button. A visible loading label means a load is still running, so the
     * tap is dropped. The row id comes from the button tag set in getView. The deletion itself
     * runs on the main thread inside the dialog callback.
     */
    private val deleteClickListener  = View.OnClickListener{
            view ->
        if(loadingView.visibility == View.VISIBLE) return@OnClickListener;
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val id = view.tag as Int;
                    when (id) {
                        1 -> {
                            val dbPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder
                            val dbDir = File(dbPath)
                            deleteFilesIn(dbDir);
                        }
                        2 -> {
                            val phonicPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder
                            // Pronunciation audio is cleared from its v and c subfolders only.
                            // Files directly in the pronunciation folder are not touched, unlike
                            // in the other cases.
                            var phonicDir = File(phonicPath+"/v");
                            deleteFilesIn(phonicDir);
                            phonicDir = File(getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder + "/c");
                            deleteFilesIn(phonicDir);
                        }
                        3 -> {
                            val namesPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.namesFolder
                            val namesDir = File(namesPath)
                            deleteFilesIn(namesDir);
                        }
                        4 -> {
                            val sentencesPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.sentencesFolder
                            val sentencesDir = File(sentencesPath)
                            deleteFilesIn(sentencesDir);
                        }
                        5 -> {
                            val recordingsPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.recordingsFolder
                            val recordingsDir = File(recordingsPath)
                            deleteFilesIn(recordingsDir);
                        }
                        6 -> {
                            for(i in 0..4){
                                val vocabDir = File(getExternalFilesDir(null), AppSettings.getAudioPrefix()+i)
                                deleteFilesIn(vocabDir);
                            }
                        }
                        7 -> {
                            val phrasalVerbsDir = File(getExternalFilesDir(null), AppSettings.getPhoneticValueKey())
                            deleteFilesIn(phrasalVerbsDir);
                        }
                        8 -> {
                            val talkDir = File(getExternalFilesDir(null), AppSettings.getTalkFolder())
                            deleteFilesIn(talkDir);
                        }
                        9 -> {
                            val talkRecordingDir = File(getExternalFilesDir(null), AppSettings.getTalkRecordingFolder())
                            deleteFilesIn(talkRecordingDir);
                        }
                    }
                    // Reloads the sizes after every positive answer, even when the id matched no
                    // case, so each row shows its new total.
                    StorageLoadTask().execute("")
                }
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        builder.setMessage("Do you want to delete downloaded audios?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show()
    }

    /**
     * One storage row. id selects the delete case, subTitle holds the formatted size, and
     * buttonTitle holds the button label.
     */
    private class SettingsItem(id: Int, title: String, subTitle: String, buttonTitle: String){
        val id = id
        val title = title
        val subTitle = subTitle
        val buttonTitle = buttonTitle
    }

    /**
     * A null context fails at construction through the non-null assertion.
     */
    private inner class SettingsAdapter (context: Context?, resource: Int, items: ArrayList<SettingsItem>) : ArrayAdapter<SettingsItem?>(context!!, resource, items) {


        private val items: ArrayList<SettingsItem> = items

        /**
         * Recycles rows. A new view gets a ContentViewHolder stored in its tag and gets the shared
         * delete listener once; a recycled view reuses both. The button tag is rewritten on every
         * bind, so a reused row deletes the group it now shows, not the one it showed before.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var v = convertView
            var holder: ContentViewHolder? = null

            if (v == null) {

                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_settings, null)
                holder = ContentViewHolder()
                holder.titleView=v.findViewById<TextView>(R.id.txtTitle);
                holder.subtitleView=v.findViewById<TextView>(R.id.txtSubtitle);
                holder.actionButton=v.findViewById<Button>(R.id.btnAction);
                holder.actionButton.setOnClickListener(deleteClickListener);

                v.tag = holder
            } else {
                holder = v.tag as ContentViewHolder
            }

            val setting: SettingsItem = this.items[position]
            holder.actionButton.tag = setting.id;
            holder.subtitleView.text = setting.subTitle;
            holder.titleView.text = setting.title;
            holder.actionButton.text = setting.buttonTitle;

            // Fonts are applied on every bind through TypefaceCache.
            holder.titleView.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this@SettingsVC)
            holder.subtitleView.typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this@SettingsVC)
            holder.actionButton.typeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this@SettingsVC)
            return v!!
        }
    }
    private class ContentViewHolder {
        lateinit var titleView: TextView
        lateinit var subtitleView: TextView
        lateinit var actionButton: Button
    }

    /**
     * Shows the loading label in onPreExecute, loads in doInBackground, and hides the label in
     * onPostExecute. Those two callbacks already run on the main thread, so runOnUiThread executes
     * their bodies at once.
     */
    private inner class StorageLoadTask() : AsyncTask<String, Void, String>(){
        override fun doInBackground(vararg params: String?): String {
            // A failing load hides the label early and still returns ok. The list then keeps the
            // previous adapter, or has none on the first run.
            try{
                loadStorageItems()
            }
            catch (e: Exception){
                runOnUiThread(java.lang.Runnable {
                    loadingView.visibility = View.GONE;
                })
            }
            return "ok"
        }

        override fun onProgressUpdate(vararg values: Void?) {
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            runOnUiThread(java.lang.Runnable {
                loadingView.visibility = View.GONE;
            })
        }

        override fun onPreExecute() {
            runOnUiThread(java.lang.Runnable {
                loadingView.visibility = View.VISIBLE;
            })
        }

    }
}
