/*
 * Shows a searchable list of lessons picked by the LESSONTYPE and Level extras of the starting
 * intent. Each row lets the user download or remove that lesson's audio and open the matching
 * detail screen. onCreate loads the list from AppSettings or the data database, then runs
 * loadCurrentLessonId, bindAdapter and scrollToCurrentLesson in that order, so the current-lesson
 * marker and the scroll position are known before the rows appear. LessonAdapter stores each row's
 * Lesson in the tags of its tappable views, and the click listener fields read it back from there.
 * Downloads are queued with DownloadManager and followed by a polling thread that writes progress
 * into the Lesson and the visible row on the UI thread.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.chat.AppSettings
import app.chat.ConversationData
import app.chat.Lesson
import com.ixtebex.englishlisteningpractice.R
import app.chat.TypefaceCache
import app.chat.HideAdsKt.getHideAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.File
import java.util.Locale

/**
 * Implements View.OnClickListener for the back button; row buttons and row texts use the separate
 * listener fields declared further down.
 */
class LessonLookupFooterVC : AppCompatActivity(), View.OnClickListener {
    private lateinit var navTitle: TextView
    private lateinit var searchField: EditText
    private lateinit var lessonListView: ListView
    /**
     * The full list for the current screen, assigned by one of the LESSONTYPE branches in
     * onCreate. It stays null when no branch matches, and bindAdapter then catches the failed
     * non-null check, so no adapter is set.
     */
    private var lessons: ArrayList<Lesson>? = null
    /**
     * Set from the "Favorite" extra equal to 1 and passed to getLessons for LESSONTYPE 9.
     */
    private var favoritesOnly: Boolean = false
    /**
     * Set by the title and subtitle click listeners just before openLessonDetail reads it.
     */
    private var selectedLesson: Lesson? = null
    /**
     * Replaced with a new instance on every search change, so code that needs the rows currently
     * shown must go through this field rather than a saved reference.
     */
    private var adapter: LessonAdapter? = null

    private var mediumTypeface: Typeface? = null
    private var regularTypeface: Typeface? = null

    /**
     * Comma-framed id list such as ",3,17,42,". Looking up ",id," matches whole ids only: ",12,"
     * is found in ",5,12," but ",2," is not.
     */
    private var readingList: String? = null
    private var adView: AdView? = null
    /**
     * -1 means no stored current lesson: no row gets the studying icon and scrollToCurrentLesson
     * does nothing.
     */
    private var currentLessonId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_lessonlookupfooter)
        window.setStatusBarColor(Color.parseColor("#65B7F5"))

        val backButton = findViewById<RelativeLayout>(R.id.relBack)
        backButton.setOnClickListener(this)

        navTitle = findViewById<TextView>(R.id.txtNavTitle)
        searchField = findViewById<EditText>(R.id.txtSearch)
        // Each keystroke rebuilds the adapter from scratch instead of filtering the existing one.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Non-empty text binds a new filtered list; clearing the field binds the full
                // lessons list again.
                if (s.length != 0) {
                    bindAdapter(true, s.toString())
                } else {
                    bindAdapter(false, "")
                }
            }
        })

        lessonListView = findViewById<ListView>(R.id.lstList)
        mediumTypeface = TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        regularTypeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        // Read once here. openLessonDetail later updates both this field and the file, so rows
        // redrawn afterwards see the new ids.
        readingList = AppSettings.readFileText(this, "readinglist.txt")

        // Touching the list hides the soft keyboard. Errors are ignored, and returning false
        // leaves the event to the ListView so scrolling and row taps still work.
        lessonListView.setOnTouchListener { view, motionEvent ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (err: Exception) {
            }
            false
        }

        favoritesOnly = false
        // Both the extras bundle and LESSONTYPE are required. Bundle.getInt returns 0 for a
        // missing key, so a missing "Favorite" extra means all lessons.
        if (intent.extras!!.getInt("Favorite") == 1) {
            favoritesOnly = true
        }

        // Must run before the getDataDb calls in the branches below and in loadCurrentLessonId.
        AppSettings.initDataDb(this)
        // 104: easy and intermediate stories joined into one list, with every id that appears in
        // readingList removed.
        if (intent.extras!!.getInt("LESSONTYPE") == 104) {
            navTitle.text = "Unread stories"
            val easyStories = AppSettings.loadLessonsByCategory(this, "easystory")
            val interStories = AppSettings.loadLessonsByCategory(this, "intermediatestory")
            lessons = easyStories
            // addAll appends to the list returned for easy stories, so easy stories come first.
            lessons!!.addAll(interStories!!)
            if (readingList!!.isNotEmpty()) {
                // An explicit iterator is used because removing items inside a for-each loop over
                // an ArrayList throws ConcurrentModificationException.
                val iterator = lessons!!.iterator()
                while (iterator.hasNext()) {
                    val lessonId = iterator.next().id
                    if (readingList!!.contains("," + lessonId + ",")) {
                        iterator.remove()
                    }
                }
            }
        } else if (intent.extras!!.getInt("LESSONTYPE") == 103) {
            navTitle.text = "Unread conversations"
            // 103: conversations loaded with loadTopicContent(9, 0), filtered by readingList the
            // same way as the stories above.
            lessons = AppSettings.loadTopicContent(this, 9, 0)
            if (readingList!!.isNotEmpty()) {
                val iterator = lessons!!.iterator()
                while (iterator.hasNext()) {
                    val lessonId = iterator.next().id
                    if (readingList!!.contains("," + lessonId + ",")) {
                        iterator.remove()
                    }
                }
            }
        } else if (intent.extras!!.getInt("LESSONTYPE") == 102) {
            navTitle.text = "Last updated conversations"
            // 102: no read filter is applied here, so read conversations stay in the list.
            lessons = AppSettings.loadTopicContent(this, 100, 0)
        } else if (intent.extras!!.getInt("LESSONTYPE") == 100) {
            navTitle.text = "History"
            // 100 and 101 are the two history lists, fetched with getHistory(0) and getHistory(1).
            // The adapter gives every row in them a clock icon.
            lessons = AppSettings.getDataDb()!!.getHistory(0)
        } else if (intent.extras!!.getInt("LESSONTYPE") == 101) {
            navTitle.text = "History"
            lessons = AppSettings.getDataDb()!!.getHistory(1)
        } else if (intent.extras!!.getInt("LESSONTYPE") == 9) {
            navTitle.text = "Favorite"
            // Favorites use the "Level" extra together with favoritesOnly to choose rows.
            lessons = AppSettings.getDataDb()!!.getLessons(favoritesOnly, intent.extras!!.getInt("Level"))
        } else if (intent.extras!!.getInt("LESSONTYPE") == 1) {
            // Level 1 or 2 loads a single difficulty for the topic; 9 loads both. Any other Level
            // leaves lessons null.
            if (intent.extras!!.getInt("Level") == 1) {
                navTitle.text = "Conversations [easy]"
                lessons = AppSettings.loadTopicContent(this, 1, intent.extras!!.getInt("TopicID"))
            } else if (intent.extras!!.getInt("Level") == 2) {
                navTitle.text = "Conversations [inter]"
                lessons = AppSettings.loadTopicContent(this, 2, intent.extras!!.getInt("TopicID"))
            } else if (intent.extras!!.getInt("Level") == 9) {
                // Topic level: both easy and intermediate conversations of the topic
                navTitle.text = AppSettings.capitalizeSentence(AppSettings.getTopicNameByCode(intent.extras!!.getInt("TopicID")).lowercase(Locale.getDefault()))
                // The easy lessons form the start of the list and the intermediate ones are
                // appended after them.
                lessons = AppSettings.loadTopicContent(this, 1, intent.extras!!.getInt("TopicID"))
                val interLessons = AppSettings.loadTopicContent(this, 2, intent.extras!!.getInt("TopicID"))
                lessons!!.addAll(interLessons)
            }
        } else if (intent.extras!!.getInt("LESSONTYPE") == 2) {
            if (intent.extras!!.getInt("Level") == 1) {
                navTitle.text = "Short stories [easy]"
                lessons = AppSettings.loadLessonsByCategory(this, "easystory")
            } else if (intent.extras!!.getInt("Level") == 2) {
                navTitle.text = "Short stories [inter]"
                lessons = AppSettings.loadLessonsByCategory(this, "intermediatestory")
            }
        } else if (intent.extras!!.getInt("LESSONTYPE") == 6) {
            navTitle.text = "Famous People"
            lessons = AppSettings.loadLessonsByCategory(this, "famous_people")
        } else if (intent.extras!!.getInt("LESSONTYPE") == 3) {
            navTitle.text = "Articles [inter]"
            lessons = AppSettings.loadLessonsByCategory(this, "intermediatearticle")
        } else if (intent.extras!!.getInt("LESSONTYPE") == 4) {
            // writingMode makes the download button invisible in every row and sends taps to the
            // essay or IELTS screens.
            writingMode = true
            navTitle.text = "Essays"
            lessons = AppSettings.getEssayItems()
        } else if (intent.extras!!.getInt("LESSONTYPE") == 5) {
            writingMode = true
            navTitle.text = "IELTS Writing"
            lessons = AppSettings.getIeltsTask1Items()
        } else if (intent.extras!!.getInt("LESSONTYPE") == 10) {
            // americanConversation switches audio naming to "Level.topic.mp3" in the talk folder
            // and builds the download URL from getApiUrl.
            americanConversation = true
            navTitle.text = "American Conversations (" + intent.extras!!.getInt("Level") + ")"
            lessons = AppSettings.loadVoaConversations(this, intent.extras!!.getInt("Level"))
        }

        // The current lesson id must be known before binding, so the first rows already show the
        // studying icon and scrolling can find the row.
        loadCurrentLessonId()
        bindAdapter(false, "")
        scrollToCurrentLesson()

        // Assigned after binding. No row button can be tapped before onCreate returns on the main
        // thread, so startDownload sees a non-null value.
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The banner is added only when getHideAds returns 0 and the screen is not American
        // conversations.
        if (getHideAds(this) == 0 && intent.extras!!.getInt("LESSONTYPE") != 10) {
            initAdBanner()
        }
    }

    /**
     * Re-reads the stored current lesson when the user comes back from a detail screen.
     * notifyDataSetChanged redraws the rows, which also re-reads readingList for the read styling.
     */
    override fun onResume() {
        super.onResume()
        try {
            loadCurrentLessonId()
            adapter?.notifyDataSetChanged()
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        // Destroys the banner before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * Holds its own reference to the list it was built with, which is either lessons or a filtered
     * copy, and reads the outer activity's intent extras for each row.
     */
    private inner class LessonAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<Lesson>) : ArrayAdapter<Lesson>(context, textViewResourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ContentViewHolder

            // View holder reuse: the listeners are attached once when a row is inflated, while the
            // tags and all visual state are set again on every bind.
            if (convertView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.row_category, null)
                holder = ContentViewHolder()
                holder.downloadButton = row.findViewById(R.id.btn_download)
                holder.downloadButton.setOnClickListener(downloadClickListener)
                holder.quizButton = row.findViewById(R.id.btn_quiz)
                holder.quizButton.setOnClickListener(quizClickListener)
                holder.sentenceBuilderButton = row.findViewById(R.id.btn_sentence_builder)
                holder.sentenceBuilderButton.setOnClickListener(sentenceBuilderClickListener)
                holder.progressText = row.findViewById(R.id.text_progress)
                holder.topText = row.findViewById(R.id.toptext)
                holder.topText.setOnClickListener(detailClickListener)
                holder.bottomText = row.findViewById(R.id.bottomtext)
                holder.bottomText.setOnClickListener(lessonClickListener)
                row.setTag(holder)
            } else {
                holder = convertView.tag as ContentViewHolder
                row = convertView
            }

            // Items come from this adapter's list, not from lessons, so during a search the
            // position counts within the filtered results.
            val lesson = items[position]
            // This is the index in the adapter's current list, which is the filtered list while
            // searching. The download code uses it to find the row when a download starts.
            lesson.position = position
            holder.progressText.text = lesson.progressText

            // Each tappable view carries the Lesson so the shared listeners know which row was
            // tapped.
            holder.downloadButton.tag = lesson
            holder.topText.tag = lesson
            holder.bottomText.tag = lesson
            holder.quizButton.tag = lesson
            holder.sentenceBuilderButton.tag = lesson

            // These are the same views as holder.topText and holder.bottomText, looked up again by
            // id.
            val tvTitle = row.findViewById<TextView>(R.id.toptext)
            val tvSubTitle = row.findViewById<TextView>(R.id.bottomtext)
            val imgLastVisited = row.findViewById<ImageView>(R.id.lastvisited)
            tvTitle.text = decodeQuotes(lesson.title)
            // Clears any icon left from the item this recycled row showed before.
            imgLastVisited.setBackgroundResource(0)
            var lastVisited = false
            // Both history lists mark every row with a clock. Other lists mark only the row whose
            // id equals currentLessonId.
            if (intent.extras!!.getInt("LESSONTYPE") == 100) {
                imgLastVisited.setBackgroundResource(R.drawable.clock)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 101) {
                imgLastVisited.setBackgroundResource(R.drawable.clock)
            } else {
                if (lesson.id == currentLessonId) {
                    imgLastVisited.setBackgroundResource(R.drawable.studying)
                    lastVisited = true
                }
            }

            // The subtitle depends on the list type. Types not matched below hide it, together
            // with its divider.
            if (intent.extras!!.getInt("LESSONTYPE") == 1 || intent.extras!!.getInt("LESSONTYPE") == 100 || intent.extras!!.getInt("LESSONTYPE") == 102 || intent.extras!!.getInt("LESSONTYPE") == 103) {
                tvSubTitle.setTypeface(regularTypeface)
                tvSubTitle.visibility = View.VISIBLE
                tvSubTitle.text = AppSettings.getTopicNameByCode(lesson.topic)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 101) {
                tvSubTitle.setTypeface(regularTypeface)
                tvSubTitle.visibility = View.VISIBLE
                tvSubTitle.text = "Short story"
            } else if (intent.extras!!.getInt("LESSONTYPE") == 6) {
                tvSubTitle.setTypeface(regularTypeface)
                tvSubTitle.visibility = View.VISIBLE
                tvSubTitle.text = lesson.subtitle
            } else if (intent.extras!!.getInt("LESSONTYPE") == 10) {
                tvSubTitle.setTypeface(regularTypeface)
                tvSubTitle.visibility = View.VISIBLE
                val name = "Lesson " + lesson.topic
                // For topic 7 this shows "Lesson 7" on one line and the lesson's file path in grey
                // on the next.
                tvSubTitle.text = Html.fromHtml(name + "<br>" + "<font color='#848A8A'>" + lesson.filePath + "</font>")
            } else {
                tvSubTitle.visibility = View.GONE
                // Hides the divider as well as the subtitle when there is no subtitle to show.
                row.findViewById<View>(R.id.line1).visibility = View.GONE
            }

            // Also stores isRead, which openLessonDetail checks so it does not add an id to
            // readingList twice.
            if (readingList!!.contains("," + lesson.id + ",")) {
                tvTitle.typeface = regularTypeface
                tvTitle.setTextColor(Color.rgb(159, 166, 164))
                lesson.isRead = true
            } else {
                // Unread titles are darker and use the medium font; read ones are grey and use the
                // regular font.
                tvTitle.typeface = mediumTypeface
                tvTitle.setTextColor(Color.rgb(83, 86, 86))
                lesson.isRead = false
            }

            // This runs after the read styling so the current lesson's green title overrides
            // it.
            if (lastVisited) {
                tvTitle.typeface = regularTypeface
                tvTitle.setTextColor(Color.rgb(35, 134, 73))
            }

            // Quiz and sentence builder are hidden for stories, essays, IELTS, history, famous
            // people and American conversations.
            if (intent.extras!!.getInt("LESSONTYPE") == 10 || intent.extras!!.getInt("LESSONTYPE") == 2 || intent.extras!!.getInt("LESSONTYPE") == 4 || intent.extras!!.getInt("LESSONTYPE") == 5 || intent.extras!!.getInt("LESSONTYPE") == 100 || intent.extras!!.getInt("LESSONTYPE") == 101 || intent.extras!!.getInt("LESSONTYPE") == 6) {
                holder.quizButton.visibility = View.GONE
                holder.sentenceBuilderButton.visibility = View.GONE
            }

            // The disk lookup runs once per Lesson object because of isFileChecked. The block only
            // ever sets isDownloaded to true; clearing it is left to the delete dialog.
            if (!lesson.isFileChecked) {
                if (!americanConversation) {
                    // The mp3 is looked up first, then the zip with the same base name: "abc.mp3"
                    // is also checked as "abc.zip", both under dbFolder.
                    var fileName = AppSettings.getFileNameFromUrl(lesson.audioUrl)

                    if (hasLocalFile(fileName)) {
                        lesson.isDownloaded = true
                    } else {
                        fileName = toZipName(AppSettings.getFileNameFromUrl(lesson.audioUrl))
                        if (hasLocalFile(fileName)) {
                            lesson.isDownloaded = true
                        }
                    }
                } else {
                    // For Level 1 and topic 7 this looks for "1.7.mp3" and then "1.7.zip" in the
                    // talk folder.
                    val fileName = buildLessonFileName(lesson)

                    if (hasCachedAudio(fileName)) {
                        lesson.isDownloaded = true
                    } else if (hasCachedAudio(toZipName(buildLessonFileName(lesson)))) {
                        lesson.isDownloaded = true
                    }
                }
                lesson.isFileChecked = true
            }

            // Visibility is reset first because a recycled row may have been hidden. INVISIBLE
            // keeps the button's space so the row layout does not shift.
            holder.downloadButton.visibility = View.VISIBLE
            if (writingMode) {
                holder.downloadButton.visibility = View.INVISIBLE
            } else {
                // The cloud icon means the audio can be downloaded; the delete icon means the
                // audio is present and a tap offers to remove it.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download)
                if (lesson.isDownloaded) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file)
                }
            }
            return row
        }
    }

    /**
     * Holds one row's views so getView avoids most findViewById calls on recycled rows.
     */
    inner class ContentViewHolder {
        lateinit var downloadButton: ImageButton
        lateinit var quizButton: ImageButton
        lateinit var sentenceBuilderButton: ImageButton
        lateinit var progressText: TextView
        lateinit var topText: TextView
        lateinit var bottomText: TextView
    }

    /**
     * Only the back area is registered with this listener; it closes the screen.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.relBack -> this.finish()
        }
    }

    /**
     * These fields are declared below the methods but are initialised when the object is
     * constructed, so they are ready before onCreate uses them.
     */
    private var downloadManager: DownloadManager? = null
    private var writingMode: Boolean = false
    private var americanConversation: Boolean = false
    /**
     * Maps a lesson id to its last reported percent. Keying by id keeps progress tied to the
     * lesson even when the adapter is rebuilt for a search.
     */
    private val downloadProgress = HashMap<Int, Int>()

    /**
     * Tapping a lesson without audio starts a download. Tapping one with audio asks whether to
     * delete its files.
     */
    private val downloadClickListener = View.OnClickListener { v ->
        val lesson = v.tag as Lesson
        if (!lesson.isDownloaded) {
            lessonListView.getChildAt(lesson.position - lessonListView.firstVisiblePosition)
            // Conversation and history-conversation lists download a zip; stories, famous people
            // and the other history list download the mp3; American conversations download a zip
            // into the talk folder. Other types do nothing.
            if (intent.extras!!.getInt("LESSONTYPE") == 1 || intent.extras!!.getInt("LESSONTYPE") == 100 || intent.extras!!.getInt("LESSONTYPE") == 103 || intent.extras!!.getInt("LESSONTYPE") == 102) {
                startDownload(lesson, lesson.position, true, false)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 2 || intent.extras!!.getInt("LESSONTYPE") == 6 || intent.extras!!.getInt("LESSONTYPE") == 101 || intent.extras!!.getInt("LESSONTYPE") == 104) {
                startDownload(lesson, lesson.position, false, false)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 10) {
                startDownload(lesson, lesson.position, true, true)
            }
        } else {
            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Conversation audio is removed in three steps: the main mp3, its numbered
                        // sentence mp3 files, then the zip.
                        if (intent.extras!!.getInt("LESSONTYPE") == 1 || intent.extras!!.getInt("LESSONTYPE") == 100 || intent.extras!!.getInt("LESSONTYPE") == 103 || intent.extras!!.getInt("LESSONTYPE") == 102) {
                            var fileName = AppSettings.getFileNameFromUrl(lesson.audioUrl)
                            var path = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + fileName
                            deleteFileAtPath(path)
                            // Sentence audio files are numbered from 1 up to 50
                            var i = 1
                            // Deleting stops at the first index with no file: if abc_01 to abc_05
                            // exist, five files are removed and the loop ends at 6.
                            while (i < 51) {
                                // The substring drops the four characters of ".mp3", so "abc.mp3"
                                // gives the stem "abc" for the sentence file names.
                                val sentencePath = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + fileName.substring(0, fileName.length - 4) + "_" + AppSettings.padTwoDigits(i) + ".mp3"
                                if (!deleteFileAtPath(sentencePath)) break else i++
                            }
                            fileName = toZipName(fileName)
                            path = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + fileName
                            deleteFileAtPath(path)
                        } else if (intent.extras!!.getInt("LESSONTYPE") == 2 || intent.extras!!.getInt("LESSONTYPE") == 6 || intent.extras!!.getInt("LESSONTYPE") == 101 || intent.extras!!.getInt("LESSONTYPE") == 104) {
                            val fileName = AppSettings.getFileNameFromUrl(lesson.audioUrl)
                            val path = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + fileName
                            deleteFileAtPath(path)
                        } else if (intent.extras!!.getInt("LESSONTYPE") == 10) {
                            // Rebuilds the "Level.topic.mp3" name used when the file was checked
                            // and downloaded.
                            val fileName = intent.extras!!.getInt("Level").toString() + "." + lesson.topic + ".mp3"
                            deleteExternalFile(AppSettings.getTalkFolder() + "/" + fileName)
                            var i = 1
                            while (i < 51) {
                                // For "1.7.mp3" the sentence files are "q.1.7.1.mp3",
                                // "q.1.7.2.mp3" and so on, again stopping at the first missing
                                // index.
                                if (!deleteExternalFile(AppSettings.getTalkFolder() + "/q." + fileName.substring(0, fileName.length - 4) + "." + i + ".mp3")) {
                                    break
                                }
                                i++
                            }
                            deleteExternalFile(AppSettings.getTalkFolder() + "/" + toZipName(fileName))
                        }
                        // Resets the button, the flag and the progress text, so a later redraw of
                        // this row shows the download icon and no percent.
                        v.setBackgroundResource(R.drawable.cloud_download)
                        lesson.isDownloaded = false
                        lesson.progressText = ""
                    }

                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                }
            }
            val builder = AlertDialog.Builder(this@LessonLookupFooterVC, R.style.MyAlertDialogStyle)
            builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show()
        }
    }

    /**
     * Request code 1. startDownload returns right after calling this, so the download starts only
     * on a later tap once the permission is granted.
     */
    private fun requestRecordPermission() {
        val requiredPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!AppSettings.hasPermissions(this, *requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1)
        }
    }

    /**
     * Returns true when the file existed, whatever the result of delete. The sentence loops use
     * this value to decide whether to go on.
     */
    private fun deleteFileAtPath(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            file.delete()
            return true
        }
        return false
    }

    /**
     * The path is resolved relative to the app's external files directory.
     */
    private fun deleteExternalFile(relativeFilePath: String): Boolean {
        val file = File(getExternalFilesDir(null), relativeFilePath)
        if (file.exists()) {
            file.delete()
            return true
        }
        return false
    }

    /**
     * Opens SentenceQuizVC with quiz type 1 and the lesson's audio URL and file path.
     */
    private val quizClickListener = View.OnClickListener { v ->
        val lesson = v.tag as Lesson
        val intent = Intent(this@LessonLookupFooterVC, SentenceQuizVC::class.java)
        intent.putExtra("quiz_type", 1)
        intent.putExtra("audio_url", lesson.audioUrl)
        intent.putExtra("file_path", lesson.filePath)
        startActivity(intent)
    }

    /**
     * Opens RearrangeVC with the same three extras as the quiz button.
     */
    private val sentenceBuilderClickListener = View.OnClickListener { v ->
        val lesson = v.tag as Lesson
        val intent = Intent(this@LessonLookupFooterVC, RearrangeVC::class.java)
        intent.putExtra("quiz_type", 1)
        intent.putExtra("audio_url", lesson.audioUrl)
        intent.putExtra("file_path", lesson.filePath)
        startActivity(intent)
    }

    /**
     * Queues one audio download after several checks, then starts a thread that reports progress.
     * isZipFile swaps ".mp3" for ".zip" in both the URL and the saved name; saveInTalk selects the
     * talk folder layout.
     */
    private fun startDownload(lesson: Lesson, position: Int, isZipFile: Boolean, saveInTalk: Boolean) {
        try {
            if (!AppSettings.isNetworkConnected(this)) {
                AppSettings.showInfoDialog(this, "Network unavailable!", 100)
                return
            }

            // RECORD_AUDIO must already be granted before any download is queued.
            if (!AppSettings.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                requestRecordPermission()
                return
            }

            AppSettings.createDownloadFolder(this)

            // American conversation URLs are built from the API base, Level and topic instead of
            // lesson.audioUrl.
            var url = lesson.audioUrl
            if (americanConversation) {
                url = buildAudioPath(lesson)
            }

            val downloadedFileName = AppSettings.getFileNameFromUrl(url)

            // Removes an earlier zip with this lesson's name from dbFolder before a new download
            // is queued.
            deleteDownloadedFile(downloadedFileName)

            var downloadPath: String? = "/" + AppSettings.dbFolder
            val downloadQuery = DownloadManager.Query()
            // The status flags are combined into one bitmask so a single query returns pending,
            // running and paused downloads.
            downloadQuery.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)

            val cur = downloadManager!!.query(downloadQuery)
            val col = cur.getColumnIndex(DownloadManager.COLUMN_URI)
            var isDownloading = false
            cur.moveToFirst()
            // Downloads are matched by file name, case-insensitively, against the name this lesson
            // would be saved under. After one match the remaining rows are stepped over without
            // comparing.
            while (!cur.isAfterLast) {
                if (!isDownloading) {
                    val fileName = if (isZipFile) toZipName(downloadedFileName) else downloadedFileName
                    val queuedUrl = cur.getString(col)
                    isDownloading = (fileName.equals(AppSettings.getFileNameFromUrl(queuedUrl), ignoreCase = true))
                }
                cur.moveToNext()
            }
            cur.close()


            // A match means the same file is already queued, so only an info dialog is shown.
            if (!isDownloading) {
                val downloadUri = if (isZipFile) {
                    Uri.parse(toZipName(url))
                } else {
                    Uri.parse(url)
                }
                val request = DownloadManager.Request(downloadUri)
                // Mobile data and Wi-Fi are both allowed; roaming is not.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                request.setAllowedOverRoaming(false)
                request.setTitle(lesson.title)
                request.setDescription("English Listening & Speaking")
                // Plain downloads go to dbFolder under the app's external files directory, named
                // either as the mp3 or as the zip.
                if (!saveInTalk) {
                    if (!isZipFile) {
                        request.setDestinationInExternalFilesDir(this, downloadPath, downloadedFileName)
                    } else {
                        val zipFileName = toZipName(downloadedFileName)
                        request.setDestinationInExternalFilesDir(this, downloadPath, zipFileName)
                    }
                } else {
                    if (americanConversation && isZipFile) {
                        // A null directory type places the file directly under the app's external
                        // files directory, so the talk folder is added to the sub-path instead.
                        downloadPath = null
                        request.setDestinationInExternalFilesDir(this, downloadPath, AppSettings.getTalkFolder() + "/" + toZipName(downloadedFileName))
                    }
                }

                val downloadId = downloadManager!!.enqueue(request)

                // The row view is captured for the position at the moment of queuing. The UI
                // updates below look the row up again, because the list may have scrolled or been
                // filtered since.
                val th = Thread(object : Runnable {
                    var v: View = lessonListView.getChildAt(position - lessonListView.firstVisiblePosition)
                    var progressText = v.findViewById<TextView>(R.id.text_progress)
                    var downloadButton: ImageButton? = v.findViewById(R.id.btn_download)
                    override fun run() {
                        try {
                            runOnUiThread {
                                progressText.text = "0 %"
                            }
                            var downloading = true
                            // The loop ends once the download succeeds, fails or is removed.
                            while (downloading) {
                                val q: DownloadManager.Query = DownloadManager.Query()
                                q.setFilterById(downloadId)
                                val cursor: Cursor = downloadManager!!.query(q)
                                // An empty result means the download was removed from
                                // DownloadManager, so polling stops.
                                if (cursor.count < 1) {
                                    cursor.close()
                                    break
                                }
                                if (!cursor.moveToFirst()) {
                                    cursor.close()
                                    break
                                }
                                val bytes_downloaded = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                val bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                // On success or failure this is the last pass of the loop, but the
                                // progress from this pass is still written to the row.
                                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                    downloading = false
                                }
                                // The total is -1 until DownloadManager knows the size, so no
                                // percent is written before then. For 512 of 2048 bytes the result
                                // is 25; the Long multiply keeps bytes times 100 from overflowing
                                // an Int.
                                if (bytes_total > 0) {
                                    val dl_progress = (bytes_downloaded * 100L / bytes_total).toInt()
                                    // Progress is keyed by lesson id and only touched on the UI thread.
                                    runOnUiThread {
                                        downloadProgress[lesson.id] = (dl_progress)
                                        lesson.progressText = "${downloadProgress[lesson.id]} %"
                                        // At 100 % the lesson counts as downloaded, which the
                                        // adapter shows as the delete icon.
                                        if (downloadProgress[lesson.id]!! >= 100) {
                                            lesson.isDownloaded = true
                                        }
                                        // Finds the lesson in the current adapter and updates it
                                        // only when its row is on screen; otherwise the stored
                                        // progressText appears when the row is next bound.
                                        val rowPosition = adapter?.getPosition(lesson) ?: -1
                                        if (rowPosition >= 0 && rowPosition >= lessonListView.firstVisiblePosition && rowPosition <= lessonListView.lastVisiblePosition) {
                                            v = resolveRowView(rowPosition, lessonListView)
                                            progressText = v.findViewById<TextView>(R.id.text_progress)
                                            downloadButton = v.findViewById(R.id.btn_download)
                                            progressText.text = lesson.progressText
                                            if (downloadProgress[lesson.id]!! >= 100) {
                                                if (downloadButton != null) {
                                                    downloadButton!!.setBackgroundResource(R.drawable.delete_file)
                                                }
                                            }
                                        }
                                    }
                                }
                                cursor.close()
                            }
                        } catch (err: Exception) {
                        }
                    }
                })
                th.start()
            } else {
                // Another download with this file name is still pending, running or paused.
                AppSettings.showInfoDialog(this, "This file is being downloaded.", 110)
            }
        } catch (err: Exception) {
            // Any exception while checking, querying or queuing ends up here, with a request to
            // try again.
            AppSettings.showInfoDialog(this, "Error. Please download again.", 110)
        }
    }

    /**
     * Checks whether the file exists under dbFolder in the app's external files directory.
     */
    private fun hasLocalFile(fileName: String): Boolean {
        val localPath = getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + fileName
        return File(localPath).exists()
    }

    /**
     * Checks whether the file exists in the talk folder under the app's external files directory.
     */
    private fun hasCachedAudio(relativeFilePath: String): Boolean {
        val cachedAudioPath = AppSettings.getTalkFolder() + "/" + relativeFilePath
        return File(getExternalFilesDir(null), cachedAudioPath).exists()
    }

    /**
     * An empty query returns the lessons list itself, not a copy. Otherwise titles are matched
     * case-insensitively by substring: "Air" matches "At the airport".
     */
    private fun filterLessons(query: String): ArrayList<Lesson>? {
        if (query.isEmpty()) {
            return lessons
        }

        val filteredList = ArrayList<Lesson>()
        for (lesson in lessons!!) {
            if (lesson.title.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                filteredList.add(lesson)
            }
        }
        return filteredList
    }

    /**
     * Positions the list a few rows above the current lesson so earlier lessons stay visible. At
     * index 7 the selection is 4; at index 2 it is clamped to 0. American conversations select the
     * lesson's own index.
     */
    private fun scrollToCurrentLesson() {
        try {
            if (currentLessonId >= 0) {
                var selectedIndex = 0
                for (i in 0 until lessons!!.size) {
                    if (lessons!![i].id == currentLessonId) {
                        selectedIndex = i - 3
                        if (selectedIndex <= 0) selectedIndex = 0
                        if (intent.extras!!.getInt("LESSONTYPE") == 10) {
                            lessonListView.setSelection(i)
                        } else {
                            lessonListView.setSelection(selectedIndex)
                        }
                        return
                    }
                }
            }
        } catch (err: Exception) {
        }
    }

    /**
     * For Level 1 and topic 7 this is the API base followed by "1.7.mp3".
     */
    private fun buildAudioPath(lesson: Lesson): String {
        return AppSettings.getApiUrl() + intent.extras!!.getInt("Level").toString() + "." + lesson.topic + ".mp3"
    }

    /**
     * Same "Level.topic.mp3" name as buildAudioPath, without the URL base.
     */
    private fun buildLessonFileName(lesson: Lesson): String {
        return intent.extras!!.getInt("Level").toString() + "." + lesson.topic + ".mp3"
    }

    private fun loadCurrentLessonId() {
        // Lesson types without a stored last lesson keep the current value
        val lastLessonKey = when {
            // Each list type has its own stored key. For topic lists with Level 9 the key is the
            // topic id as text, and a story list with any Level other than 1 falls through to
            // STORY_INTER.
            intent.extras!!.getInt("LESSONTYPE") == 1 && intent.extras!!.getInt("Level") == 1 -> "CONVO_EASY"
            intent.extras!!.getInt("LESSONTYPE") == 1 && intent.extras!!.getInt("Level") == 2 -> "CONVO_INTER"
            intent.extras!!.getInt("LESSONTYPE") == 1 && intent.extras!!.getInt("Level") == 9 -> intent.extras!!.getInt("TopicID").toString()
            intent.extras!!.getInt("LESSONTYPE") == 2 && intent.extras!!.getInt("Level") == 1 -> "STORY_EASY"
            intent.extras!!.getInt("LESSONTYPE") == 2 -> "STORY_INTER"
            intent.extras!!.getInt("LESSONTYPE") == 6 -> "FAMOUS_PEOPLE"
            intent.extras!!.getInt("LESSONTYPE") == 5 -> "IELTS_TASK1"
            intent.extras!!.getInt("LESSONTYPE") == 4 -> "IELTS_ESSAY"
            intent.extras!!.getInt("LESSONTYPE") == 10 && intent.extras!!.getInt("Level") == 1 -> "AME_CONVO_1"
            intent.extras!!.getInt("LESSONTYPE") == 10 -> "AME_CONVO_2"
            else -> return
        }
        // The value read from the database replaces currentLessonId for the rows and for
        // scrolling.
        currentLessonId = AppSettings.getDataDb()!!.getConvoLastLesson(lastLessonKey)
    }

    /**
     * Returns the on-screen child when the position is visible. Otherwise it builds a new detached
     * view through the adapter, which also sets that lesson's position field.
     */
    private fun resolveRowView(position: Int, listView: ListView): View {
        val firstVisible = listView.firstVisiblePosition
        val lastVisible = firstVisible + listView.childCount - 1
        return if (position in firstVisible..lastVisible) {
            listView.getChildAt(position - firstVisible)
        } else {
            listView.adapter.getView(position, null, listView)
        }
    }

    /**
     * Adds a banner to adViewContainer. The listener shows it once an ad loads and hides it when
     * loading fails.
     */
    private fun initAdBanner() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(AppSettings.getAdSize(this))
            adView!!.loadAd(adRequest)
        } catch (err: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (err: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun decodeQuotes(s: String): String {
        return s.replace("@x@", "\"")
    }

    /**
     * Replaces every ".mp3" in the string, so it works on bare file names and on full URLs alike.
     */
    private fun toZipName(name: String): String {
        return name.replace(".mp3", ".zip")
    }

    /**
     * Creates a new adapter each time and sets it on the list. Exceptions, such as lessons being
     * null, are swallowed and leave the previous adapter in place.
     */
    private fun bindAdapter(search: Boolean, searchKey: String) {
        try {
            if (search) {
                val itemsList = filterLessons(searchKey)
                adapter = LessonAdapter(this, R.layout.row_category, itemsList!!)
                lessonListView.adapter = adapter
            } else {
                adapter = LessonAdapter(this, R.layout.row_category, lessons!!)
                lessonListView.adapter = adapter
            }
        } catch (err: Exception) {
        }
    }

    /**
     * Deletes only the zip form of the name; the mp3 itself is kept.
     */
    private fun deleteDownloadedFile(fileName: String) {
        val zipFileName = toZipName(fileName)
        val zipFile = File(getExternalFilesDir(null)!!.path + "/" + AppSettings.dbFolder + "/" + zipFileName)
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    /**
     * Marks the selected lesson as read, then opens the screen that fits its type and content
     * path.
     */
    private fun openLessonDetail() {
        try {
            if (!selectedLesson!!.isRead) {
                // The first id gets a leading comma so the list keeps its ",id," framing, as in
                // ",5," and then ",5,12,".
                if (readingList!!.isEmpty()) {
                    readingList = readingList + "," + selectedLesson!!.id + ","
                } else {
                    readingList = readingList + selectedLesson!!.id + ","
                }
                // The file is rewritten in full on each new read lesson.
                AppSettings.writeTextFile(this, "readinglist.txt", readingList!!)
            }

            selectedLesson!!.content = selectedLesson!!.content

            // Essay lists and any content under "essay/" open the essay screen before the other
            // rules are checked.
            if (intent.extras!!.getInt("LESSONTYPE") == 4 || selectedLesson!!.content.contains("essay/")) {
                val detailIntent = Intent(this, EssayDetailVC::class.java)
                detailIntent.putExtra("LessonID", selectedLesson!!.id)
                detailIntent.putExtra("Title", selectedLesson!!.title)
                detailIntent.putExtra("FilePath", selectedLesson!!.filePath)
                detailIntent.putExtra("Content", selectedLesson!!.content)
                startActivity(detailIntent)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 5) {
                val detailIntent = Intent(this, IELTSTaskOneVC::class.java)
                detailIntent.putExtra("LessonID", selectedLesson!!.id)
                detailIntent.putExtra("Title", selectedLesson!!.title)
                detailIntent.putExtra("ContentPath", selectedLesson!!.filePath)
                startActivity(detailIntent)
            } else if (intent.extras!!.getInt("LESSONTYPE") == 10) {
                // American conversations are passed as a single ConversationData extra, with the
                // zip name built from Level and the article name.
                val article = ConversationData(selectedLesson!!.id, selectedLesson!!.title, selectedLesson!!.content, selectedLesson!!.audioUrl)
                article.level = intent.extras!!.getInt("Level")
                article.topic = selectedLesson!!.topic
                article.zipFileName = intent.extras!!.getInt("Level").toString() + "." + article.name + ".zip"
                val detailIntent = Intent(this, AmericanConversationDetailVC::class.java)
                detailIntent.putExtra("data", article)
                startActivity(detailIntent)
            } else {
                // Conversations, and lessons that are neither stories nor articles, open in the bubble viewer
                val useBubbleViewer = intent.extras!!.getInt("LESSONTYPE") == 1 ||
                        (!selectedLesson!!.content.contains("stories/") && !selectedLesson!!.filePath.contains("articles/"))
                val detailIntent: Intent
                // The bubble viewer gets the topic and file path; ViewDetail gets the content text
                // instead.
                if (useBubbleViewer) {
                    detailIntent = Intent(this, ConversationBubbleViewerVC::class.java)
                    detailIntent.putExtra("LessonID", selectedLesson!!.id)
                    detailIntent.putExtra("Title", selectedLesson!!.title)
                    detailIntent.putExtra("Topic", selectedLesson!!.topic)
                    detailIntent.putExtra("AudioURL", selectedLesson!!.audioUrl)
                    detailIntent.putExtra("FilePath", selectedLesson!!.filePath)
                } else {
                    detailIntent = Intent(this, com.ixtebex.englishlisteningpractice.ViewDetail::class.java)
                    detailIntent.putExtra("LessonID", selectedLesson!!.id)
                    detailIntent.putExtra("Title", selectedLesson!!.title)
                    detailIntent.putExtra("Content", selectedLesson!!.content)
                    detailIntent.putExtra("AudioURL", selectedLesson!!.audioUrl)
                }
                // Both viewers receive the Level extra of this screen unchanged.
                val displayLevel = intent.extras!!.getInt("Level")
                detailIntent.putExtra("Level", displayLevel)
                startActivity(detailIntent)
            }
        } catch (err: Exception) {
        }
    }

    /**
     * A tap on the title and a tap on the subtitle do the same thing: open the lesson.
     */
    private val detailClickListener = View.OnClickListener { v ->
        val lesson = v.tag as Lesson
        selectedLesson = lesson
        openLessonDetail()
    }

    private val lessonClickListener = View.OnClickListener { v ->
        val lesson = v.tag as Lesson
        selectedLesson = lesson
        openLessonDetail()
    }
}
