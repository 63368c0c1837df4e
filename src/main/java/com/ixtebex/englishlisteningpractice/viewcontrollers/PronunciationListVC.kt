/*
 * Shows the pronunciation menu as three tabs (vowels, consonants, endings) held in a ViewFlipper,
 * remembers the last tab in the Pro_State preference, and lets the user fetch and unpack the audio
 * archive. onCreate wires the views, fills the two grids from AppSettings.loadPhonemicWords,
 * registers a receiver for finished downloads and, on a background task, unpacks any phonic.zip
 * already left in the data folder. A download goes from onDownloadClick to startDownload, which
 * enqueues a DownloadManager request and starts a thread that writes its progress into the
 * download button. When the system broadcasts completion, DownloadReceiver looks up downloadId and
 * showDownloadStatus unpacks the archive on another thread. The state field, the flipper's
 * displayed page and the tab colours must change together, which the show methods do by calling
 * the select methods.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import app.chat.PhonemeGroup
import app.chat.HideAdsKt.getHideAds
import com.ixtebex.englishlisteningpractice.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.File

/**
 * Acts as the single click listener for every view wired in onCreate; onClick dispatches on the
 * view id.
 */
class PronunciationListVC : AppCompatActivity(), View.OnClickListener {
    
    companion object
    
    private var adView: AdView? = null
    
    // Các view components
    private lateinit var vowelAdapter: PronunciationAdapter
    private lateinit var consonantAdapter: PronunciationAdapter
    private lateinit var vowelGrid: GridView
    private lateinit var consonantGrid: GridView
    private lateinit var vowelButton: android.widget.TextView
    private lateinit var consonantButton: android.widget.TextView
    private lateinit var endingsButton: android.widget.TextView
    private var state: Int = 0 // 0:vowel; 1:consonant; 2:endings
    private lateinit var viewFlipper: ViewFlipper
    /**
     * Nullable because the layout lookup is null-checked; it is shown as a busy overlay while the
     * startup extraction runs and can be dismissed by tapping it.
     */
    private var waitingLayout: RelativeLayout? = null
    
    // Download related
    private var downloadId: Long = 0
    private lateinit var downloadButton: Button
    private lateinit var downloadManager: DownloadManager
    private lateinit var receiver: DownloadReceiver
    private var downloadProgress: Int = 0 // 0 to 100
    private var mode: String = "v"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_pronunciationlist)
        val currentapiVersion = Build.VERSION.SDK_INT
        // Create a color
        window.statusBarColor = Color.parseColor("#65B7F5")
        
        val txtNavTitle = findViewById<TextView>(R.id.txtNavTitle)
        txtNavTitle.text = "English Pronunciation"
        
        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)
        
        // Ensure the data directory exists
        ensureDataDirectory()
        
        // Initialize views
        viewFlipper = findViewById<ViewFlipper>(R.id.viewflipper)
        vowelGrid = findViewById<GridView>(R.id.grdVowels)
        consonantGrid = findViewById<GridView>(R.id.grdConsonants)
        vowelButton = findViewById<Button>(R.id.cmdVowels)
        consonantButton = findViewById<Button>(R.id.cmdConsonants)
        endingsButton = findViewById<Button>(R.id.cmdEndings)
        
        vowelButton.setOnClickListener(this)
        consonantButton.setOnClickListener(this)
        endingsButton.setOnClickListener(this)
        
        downloadButton = findViewById<Button>(R.id.cmdDownloadVowels)
        downloadButton.setOnClickListener(this)
        
        waitingLayout = findViewById<RelativeLayout>(R.id.relWaiting)
        if (waitingLayout != null) {
            waitingLayout!!.visibility = View.INVISIBLE
        }
        
        waitingLayout?.setOnClickListener(this)
        
        // Endings buttons
        findViewById<View>(R.id.cmdSilentLetters).setOnClickListener(this)
        findViewById<View>(R.id.cmdSEndings).setOnClickListener(this)
        findViewById<View>(R.id.cmdEDEndings).setOnClickListener(this)
        findViewById<View>(R.id.cmdESEndings).setOnClickListener(this)
        findViewById<View>(R.id.cmdADEndings).setOnClickListener(this)
        findViewById<View>(R.id.cmdQuiz).setOnClickListener(this)
        
        // Load phonemic words
        val data1 = AppSettings.loadPhonemicWords(this, true)!!
        vowelAdapter = PronunciationAdapter(this, R.layout.row_grid_pronunciationlist, data1)
        vowelGrid.adapter = vowelAdapter
        
        // The flag picks the list: true loaded the vowels above, false loads the consonants here;
        // a null result throws at the !! assertion.
        val data2 = AppSettings.loadPhonemicWords(this, false)!!
        consonantAdapter = PronunciationAdapter(this, R.layout.row_grid_pronunciationlist, data2)
        consonantGrid.adapter = consonantAdapter
        
        // A tap opens PronunciationDetailVC with the phoneme's code, its group and a title built
        // from its symbol, such as Vowel - /x/ for a symbol x.
        vowelGrid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, PronunciationDetailVC::class.java)
            intent.putExtra("ProID", vowelAdapter.getItem(position)!!.code)
            intent.putExtra("ProStr", "Vowel - /" + vowelAdapter.getItem(position)!!.pronunciationChar + "/")
            intent.putExtra("Group", vowelAdapter.getItem(position)!!.group)
            startActivity(intent)
        }
        
        consonantGrid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, PronunciationDetailVC::class.java)
            intent.putExtra("ProID", consonantAdapter.getItem(position)!!.code)
            intent.putExtra("ProStr", "Consonant - /" + consonantAdapter.getItem(position)!!.pronunciationChar + "/")
            intent.putExtra("Group", consonantAdapter.getItem(position)!!.group)
            startActivity(intent)
        }
        
        // At this point the field still holds its initial 0, so the vowel tab is selected; the
        // saved Pro_State read further down then moves to the remembered tab.
        when (state) {
            0 -> {
                // Vowel state
                selectVowelTab()
            }
            1 -> {
                // Consonant state
                viewFlipper.showNext()
                selectConsonantTab()
            }
            2 -> {
                // Endings state
                viewFlipper.showPrevious()
                selectEndingsTab()
            }
        }
        
        // Setup download manager
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        receiver = DownloadReceiver()
        // RECEIVER_EXPORTED exists only from API 33, so older devices use the overload without
        // flags. The completion broadcast covers any finished download, and DownloadReceiver
        // narrows it to downloadId.
        if (currentapiVersion >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        
        // Extract zip file if needed
        HandlerTask {
            // This body runs on an AsyncTask worker thread so unzipping does not block the UI, and
            // the overlay is changed through post so that happens on the main thread. An archive
            // is only found here if an earlier download was not unpacked.
            waitingLayout?.post {
                waitingLayout?.visibility = View.VISIBLE
            }
            extractAndDeleteZip("phonic.zip", "v")
            waitingLayout?.post {
                waitingLayout?.visibility = View.INVISIBLE
            }
        }.execute()
        
        // Determine current state
        val state = AppSettings.getPrefInt(this, "Pro_State")
        // The preference stores the tab index plus one, as the show methods write it: 1 vowels, 2
        // consonants, 3 endings; any other value keeps the vowel tab chosen above.
        // setDisplayedChild jumps straight to the page, unlike the relative steps used when
        // switching tabs.
        when (state) {
            1 -> {
                this.state = 0
                viewFlipper.setDisplayedChild(0)
                selectVowelTab()
            }
            2 -> {
                this.state = 1
                viewFlipper.setDisplayedChild(1)
                selectConsonantTab()
            }
            3 -> {
                this.state = 2
                viewFlipper.setDisplayedChild(2)
                selectEndingsTab()
            }
        }
        
        // Ads are requested only when getHideAds returns 0.
        if (getHideAds(this) == 0) {
            loadAd()
        }
    }
    
    /**
     * Ids not listed here are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.cmdSEndings -> sendings_click(view)
            R.id.cmdEDEndings -> edendings_click(view)
            R.id.cmdESEndings -> esendings_click(view)
            R.id.cmdADEndings -> adendings_click(view)
            R.id.cmdVowels -> showVowels()
            R.id.cmdConsonants -> showConsonants()
            R.id.cmdEndings -> showEndings()
            R.id.cmdDownloadVowels -> onDownloadClick(view)
            R.id.relBack -> finish()
            R.id.cmdQuiz -> quiz_click(view)
            R.id.cmdSilentLetters -> silentletters_click(view)
            R.id.relWaiting -> {
                if (waitingLayout != null) {
                    waitingLayout!!.visibility = View.INVISIBLE
                }
            }
        }
    }
    
    /**
     * The endings handlers open a detail screen with a fixed ProID and title. The S and ED screens
     * use PronunciationDetail2VC with section titles, where ED passes no Part1Title; the ES,
     * adverb/adjective and silent-letter screens use PronunciationOthersVC.
     */
    fun sendings_click(view: View) {
        val intent = Intent(this, PronunciationDetail2VC::class.java)
        intent.putExtra("ProID", 30)
        intent.putExtra("Title", "\"S\" Endings")
        intent.putExtra("Part1Title", "Overview")
        intent.putExtra("Part2Title", "How to pronounce")
        startActivity(intent)
    }
    
    fun edendings_click(view: View) {
        val intent = Intent(this, PronunciationDetail2VC::class.java)
        intent.putExtra("ProID", 31)
        intent.putExtra("Title", "\"ED\" Endings")
        intent.putExtra("Part2Title", "How to pronounce")
        startActivity(intent)
    }
    
    fun adendings_click(view: View) {
        val intent = Intent(this, PronunciationOthersVC::class.java)
        intent.putExtra("ProID", 42)
        intent.putExtra("Title", "Adv and Adj ending with \"ED\"")
        startActivity(intent)
    }
    
    fun esendings_click(view: View) {
        val intent = Intent(this, PronunciationOthersVC::class.java)
        intent.putExtra("ProID", 41)
        intent.putExtra("Title", "\"ES\" Endings")
        startActivity(intent)
    }
    
    fun silentletters_click(view: View) {
        val intent = Intent(this, PronunciationOthersVC::class.java)
        intent.putExtra("ProID", 40)
        intent.putExtra("Title", "Silent Letters")
        startActivity(intent)
    }
    
    fun quiz_click(view: View) {
        startActivity(Intent(this, PronunciationQuizVC::class.java))
    }
    
    /**
     * The tab switchers rely on the flipper wrapping around its three pages, 0 vowels, 1
     * consonants, 2 endings: showNext from 2 lands on 0 and showPrevious from 0 lands on 2. Here
     * consonants step back (1 to 0) and endings step forward (2 wraps to 0). Nothing happens if
     * the tab is already shown, and the new index plus one is saved as Pro_State.
     */
    private fun showVowels() {
        if (state != 0) {
            this.selectVowelTab()
            if (this.state == 1) {
                this.viewFlipper.showPrevious()
            } else if (this.state == 2) {
                this.viewFlipper.showNext()
            }
            this.state = 0
            this.mode = "v"
            AppSettings.setPrefInt(this, "Pro_State", 1)
        }
    }
    
    /**
     * Vowels step forward (0 to 1) and endings step back (2 to 1).
     */
    private fun showConsonants() {
        if (state != 1) {
            this.selectConsonantTab()
            if (this.state == 0) {
                this.viewFlipper.showNext()
            } else if (this.state == 2) {
                this.viewFlipper.showPrevious()
            }
            this.state = 1
            this.mode = "c"
            AppSettings.setPrefInt(this, "Pro_State", 2)
        }
    }
    
    /**
     * Consonants step forward (1 to 2) and vowels step back with wrap-around (0 to 2).
     */
    private fun showEndings() {
        if (state != 2) {
            this.selectEndingsTab()
            if (this.state == 1) {
                this.viewFlipper.showNext()
            } else if (this.state == 0) {
                this.viewFlipper.showPrevious()
            }
            this.state = 2
            downloadButton.visibility = View.GONE
            this.mode = "c"
            AppSettings.setPrefInt(this, "Pro_State", 3)
        }
    }
    
    /**
     * The select methods only recolour the three tab buttons, green with white text for the active
     * one, and set the download button's visibility, shown for vowels and consonants and gone for
     * endings; moving the flipper and updating state is left to the callers.
     */
    private fun selectVowelTab() {
        vowelButton.setBackgroundColor(Color.rgb(38, 155, 26))
        consonantButton.setBackgroundColor(Color.rgb(17, 107, 217))
        endingsButton.setBackgroundColor(Color.rgb(17, 107, 217))
        vowelButton.setTextColor(Color.WHITE)
        consonantButton.setTextColor(Color.rgb(158, 214, 247))
        endingsButton.setTextColor(Color.rgb(158, 214, 247))
        
        downloadButton.visibility = View.VISIBLE
    }
    
    private fun selectConsonantTab() {
        vowelButton.setBackgroundColor(Color.rgb(17, 107, 217))
        consonantButton.setBackgroundColor(Color.rgb(38, 155, 26))
        endingsButton.setBackgroundColor(Color.rgb(17, 107, 217))
        vowelButton.setTextColor(Color.rgb(158, 214, 247))
        consonantButton.setTextColor(Color.WHITE)
        endingsButton.setTextColor(Color.rgb(158, 214, 247))
        
        downloadButton.visibility = View.VISIBLE
    }
    
    private fun selectEndingsTab() {
        vowelButton.setBackgroundColor(Color.rgb(17, 107, 217))
        consonantButton.setBackgroundColor(Color.rgb(17, 107, 217))
        endingsButton.setBackgroundColor(Color.rgb(38, 155, 26))
        vowelButton.setTextColor(Color.rgb(158, 214, 247))
        consonantButton.setTextColor(Color.rgb(158, 214, 247))
        endingsButton.setTextColor(Color.WHITE)
        
        downloadButton.visibility = View.GONE
    }
    
    /**
     * Builds the banner in code and adds it to adViewContainer; the listener shows it once loaded
     * and hides it on failure. NoClassDefFoundError is an Error, not an Exception, so it needs its
     * own catch to keep a missing ads library from ending the screen.
     */
    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            val adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adView?.visibility = View.GONE
                }
                
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView?.visibility = View.VISIBLE
                }
            }
            
            adView!!.adListener = adListener
            adView!!.visibility = View.VISIBLE
            
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            
            // The size is set after the view has joined its container and just before the request
            // is sent.
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (noClassDefError: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }
    
    /**
     * Runs from onCreate before any download or extraction so the phonic folder under the app's
     * external files directory exists, parents included.
     */
    private fun ensureDataDirectory() {
        val dataPath = this.getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder
        val file = File(dataPath)
        if (!file.exists()) {
            file.mkdirs()
        }
    }
    
    /**
     * Unpacks an archive left in the phonic folder and deletes it only when
     * AppSettings.unzipAssets reports success, so an archive that fails to unpack stays for the
     * next launch. Any exception is swallowed.
     */
    private fun extractAndDeleteZip(fileName: String, mode: String) {
        try {
            val dataPath = this.getExternalFilesDir(null)!!.path
            val path = dataPath + "/" + AppSettings.phonicFolder + "/" + fileName
            val file = File(path)
            
            if (file.exists()) {
                val success = AppSettings.unzipAssets(this, AppSettings.phonicFolder + "/" + fileName, AppSettings.phonicFolder)
                if (success) {
                    file.delete()
                }
            }
        } catch (exception: Exception) {
            return
        }
    }
    
    /**
     * If the marker audio file exists the user is asked to confirm a second download; otherwise
     * the download starts at once. An exception ends the click without a message.
     */
    private fun onDownloadClick(view: View) {
        try {
            if (isAudioDownloaded("")) {
                val listener = DialogInterface.OnClickListener { dialog, which -> onDownloadDialogClick(dialog, which) }
                val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                builder.setMessage("The audio was downloaded. Do you want to download again?").setPositiveButton("Yes", listener).setNegativeButton("No", listener).show()
            } else {
                var downloadUrl = getDownloadUrl("")
                startDownload(downloadUrl, "")
            }
        } catch (exception: Exception) {
            return
        }
    }
    
    /**
     * Returns the same archive address for any variant; the file name at its end names the local
     * file and is what startDownload compares against queued downloads.
     */
    private fun getDownloadUrl(variant: String): String {
        return "http://downloads.example/phonic/phonic.zip"
    }
    
    /**
     * Yes restarts the download; No only closes the dialog.
     */
    private fun onDownloadDialogClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> startDownload(this.getDownloadUrl(""), "")
            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
        }
    }
    
    /**
     * Checks the network, prepares the folder and removes any old archive, then scans the
     * DownloadManager queue so a second request for the same archive is not enqueued while one is
     * active. Any exception, including a missing external files directory, shows a retry message.
     */
    private fun startDownload(downloadUrl: String, downloadKey: String) {
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showErrorAlert(this, "Network unavailable!")
                return
            }
            
            ensureDataDirectoryWithSeparator()
            deleteArchive("")
            
            val query = DownloadManager.Query()
            // The status constants are bit flags, so the OR matches any download that is pending,
            // running or paused.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
            val cursor = downloadManager.query(query)
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
            // On an empty cursor moveToFirst leaves it after the last row, so the loop below does
            // not run and isDownloading stays false.
            cursor.moveToFirst()
            
            var isDownloading = false
            while (!cursor.isAfterLast) {
                if (!isDownloading) {
                    // Once a match is found the flag stays true, though the remaining rows are
                    // still walked to the end.
                    isDownloading = "phonic.zip".equals(AppSettings.getFileNameFromUrl(cursor.getString(columnIndex)), ignoreCase = true)
                }
                cursor.moveToNext()
            }
            cursor.close()
            
            if (!isDownloading) {
                val uri = Uri.parse(downloadUrl)
                val request = DownloadManager.Request(uri)
                // Allows Wi-Fi or mobile data but not roaming; the file lands under the phonic
                // folder of the app's external files directory, the path that extractAndDeleteZip,
                // deleteArchive and the unzip step read.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                request.setAllowedOverRoaming(false)
                request.setTitle("Pronunciation")
                request.setDescription("English Listening & Speaking")
                request.setDestinationInExternalFilesDir(this, "/" + AppSettings.phonicFolder, AppSettings.getFileNameFromUrl(downloadUrl))
                
                // The id is stored before the poller starts so both the poller and
                // DownloadReceiver query this request; the poller uses its own thread because it
                // loops on blocking queries.
                downloadId = downloadManager.enqueue(request)
                
                // Start progress polling
                Thread(Runnable { this@PronunciationListVC.pollDownloadProgress() }).start()
            } else {
                // Shown when a phonic.zip request is already pending, running or paused.
                AppSettings.showInfoDialog(this, "The data is being downloaded.", 110)
            }
        } catch (exception: Exception) {
            AppSettings.showInfoDialog(this, "Error. Please download again.", 110)
        }
        
    }
    
    /**
     * Runs on a background thread and re-queries the request by downloadId until it succeeds,
     * fails, drops out of the queue (no row) or a query throws. Each pass that knows the total
     * updates downloadProgress and posts the text change to the UI thread.
     */
    private fun pollDownloadProgress() {
        var polling = true
        while (polling) {
            try {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                
                if (cursor.count >= 1 && cursor.moveToFirst()) {
                    val downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    
                    val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_FAILED) {
                        polling = false
                    }
                    
                    // The total size is -1 until the server reports it, so no percentage is
                    // computed before then.
                    if (totalBytes > 0) {
                        // Multiplied as Long so bytes times 100 cannot overflow Int: 30000000 of
                        // 60000000 bytes gives 3000000000, above Int's range, and divides to 50.
                        downloadProgress = (downloadedBytes.toLong() * 100 / totalBytes).toInt()
                        runOnUiThread { updateProgressText() }
                    }
                } else {
                    polling = false
                }
                cursor.close()
            } catch (exception: Exception) {
                return
            }
        }
    }
    
    /**
     * At 100 percent the text switches to a warning, since the archive still has to be unpacked
     * after the transfer ends.
     */
    private fun updateProgressText() {
        downloadButton.text = "Downloading... $downloadProgress%"
        if (downloadProgress >= 100) {
            downloadButton.text = "Saving...DO NOT QUIT"
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws if the receiver was never registered, which the empty
            // catch absorbs.
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Receiver not registered
        }
        adView?.destroy()
    }
    
    /**
     * Same folder as ensureDataDirectory, built with File.separator, which is / on Android.
     */
    private fun ensureDataDirectoryWithSeparator() {
        val dataPath = this.getExternalFilesDir(null)!!.path + File.separator + AppSettings.phonicFolder
        val file = File(dataPath)
        if (!file.exists()) {
            file.mkdirs()
        }
    }
    
    private fun isAudioDownloaded(mode: String): Boolean {
        val audioPath = this.getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder + "/"
        // Check for one of the extracted audio files
        val testFile = audioPath + "age.mp3"
        // The presence of age.mp3 in the phonic folder is taken as the sign that the archive has
        // been unpacked.
        val file = File(testFile)
        return file.exists()
    }
    
    /**
     * Removes a leftover phonic.zip from the destination path before a new request is made.
     */
    private fun deleteArchive(variant: String) {
        val path = this.getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder + "/phonic.zip"
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
    }
    
    /**
     * Turns the status row into a status name and, for paused or failed rows, a reason name. A
     * status equal, ignoring case, to Download Complete. or RUNNING starts extraction; any other
     * is shown in a long toast such as FAILED: ERROR_INSUFFICIENT_SPACE. A code outside the five
     * handled leaves both strings empty, so the toast shows only the colon.
     */
    private fun showDownloadStatus(cursor: Cursor) {
        val statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        var reasonText = ""
        var status = ""
        if (statusCode == DownloadManager.STATUS_PAUSED) {
            status = "STATUS_PAUSED"
            when (reason) {
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> reasonText = "PAUSED_QUEUED_FOR_WIFI"
                DownloadManager.PAUSED_UNKNOWN -> reasonText = "PAUSED_UNKNOWN"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> reasonText = "PAUSED_WAITING_FOR_NETWORK"
                DownloadManager.PAUSED_WAITING_TO_RETRY -> reasonText = "PAUSED_WAITING_TO_RETRY"
            }
        } else if (statusCode == DownloadManager.STATUS_PENDING) {
            status = "PENDING"
        } else if (statusCode == DownloadManager.STATUS_RUNNING) {
            status = "RUNNING"
        } else if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {
            status = "Download Complete."
        } else if (statusCode == DownloadManager.STATUS_FAILED) {
            status = "FAILED"
            when (reason) {
                DownloadManager.ERROR_CANNOT_RESUME -> reasonText = "ERROR_CANNOT_RESUME"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> reasonText = "ERROR_DEVICE_NOT_FOUND"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> reasonText = "ERROR_FILE_ALREADY_EXISTS"
                DownloadManager.ERROR_FILE_ERROR -> reasonText = "ERROR_FILE_ERROR"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> reasonText = "ERROR_HTTP_DATA_ERROR"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> reasonText = "ERROR_INSUFFICIENT_SPACE"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> reasonText = "ERROR_TOO_MANY_REDIRECTS"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> reasonText = "ERROR_UNHANDLED_HTTP_CODE"
                DownloadManager.ERROR_UNKNOWN -> reasonText = "ERROR_UNKNOWN"
            }
        }
        if (status.equals("download complete.", ignoreCase = true) || status.equals("running", ignoreCase = true)) {
            // Called through the receiver on the main thread, so unpacking runs on a new thread
            // and only the dialog and button updates go back through runOnUiThread. On success the
            // archive is deleted and the button is re-enabled with Completed.; on failure a
            // storage message is shown; exceptions are dropped.
            val runnable = Runnable {
                try {
                    if (AppSettings.unzipAssets(this@PronunciationListVC, AppSettings.phonicFolder + "/phonic.zip", AppSettings.phonicFolder)) {
                        val file = File(this@PronunciationListVC.getExternalFilesDir(null)!!.path + "/" + AppSettings.phonicFolder + "/phonic.zip")
                        file.delete()
                        
                        runOnUiThread {
                            AppSettings.showErrorAlert(this@PronunciationListVC, "Download Complete. Touch on words and examples to hear the pronunciations.")
                            downloadButton.isEnabled = true
                            downloadButton.text = "Completed."
                        }
                    } else {
                        runOnUiThread { AppSettings.showErrorAlert(this@PronunciationListVC, "Error when generating audio files on your device. Please check device's storage and try to download again.") }
                    }
                } catch (exception: Exception) {
                }
            }
            Thread(runnable).start()
        } else {
            Toast.makeText(this, "$status: $reasonText", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE; it looks up only the row for downloadId
     * and hands it to showDownloadStatus when one exists.
     */
    private inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, ignoreCase = true)) {
                // The button is re-enabled for any completion broadcast, before the row is looked
                // up.
                downloadButton.isEnabled = true
                
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                
                val cursor = downloadManager.query(query)
                // The cursor is closed whether or not a row was found.
                if (cursor.moveToFirst()) {
                    showDownloadStatus(cursor)
                }
                cursor.close()
            }
        }
    }
    
    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        lateinit var textView: TextView
    }
    
    /**
     * Renders each PhonemeGroup as its symbol in one grid cell, reading rows from the same list
     * handed to ArrayAdapter.
     */
    inner class PronunciationAdapter(
        context: Context,
        private val layoutResource: Int,
        private val data: ArrayList<PhonemeGroup>
    ) : ArrayAdapter<PhonemeGroup>(context, layoutResource, data) {
        
        /**
         * Inflates a new row only when no recycled view is given; otherwise it reuses convertView
         * and the ViewHolder stored in its tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            
            if (convertView == null) {
                view = (context as Activity).layoutInflater.inflate(layoutResource, parent, false)
                holder = ViewHolder()
                holder.textView = view.findViewById<TextView>(R.id.phonetic)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            
            // The background follows the group, v or c ignoring case; any other group leaves the
            // background unchanged.
            val phoneme = data[position]
            holder.textView.text = phoneme.pronunciationChar
            
            if (phoneme.group.equals("v", ignoreCase = true)) {
                holder.textView.setBackgroundResource(R.drawable.vowelbutton)
            } else if (phoneme.group.equals("c", ignoreCase = true)) {
                holder.textView.setBackgroundResource(R.drawable.consonantbutton)
            }
            
            return view
        }
    }
    
    /**
     * Wraps a lambda so it runs in doInBackground on an AsyncTask worker thread, which is how
     * onCreate moves the archive extraction off the main thread.
     */
    class HandlerTask(private val handler: () -> Unit) : AsyncTask<String, Void, String>() {
        
        override fun doInBackground(vararg params: String): String {
            handler()
            return "ok"
        }
        
    }
}
