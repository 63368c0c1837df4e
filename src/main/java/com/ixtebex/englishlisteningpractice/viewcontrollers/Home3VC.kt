/*
 * Acts as the app's home screen: on creation it prepares storage folders and copies bundled data
 * files, may run a version check, then points every menu view at one click handler, connects to
 * billing and asks for ad consent. A tap goes from onClick, which maps the view id to an integer
 * code or handles it inline, to openScreenForCode, which starts the matching screen with its
 * extras. Vocabulary test buttons go through a word-set selector dialog whose choice (0 to 4) and
 * test type decide the activity started. After the billing connection reports OK, in-app purchases
 * are queried and the stored hide-ads flag is set to 1 or 0. Mobile ads are initialized at most
 * once, and only after the consent state allows ad requests.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.VolleyError
import com.ixtebex.englishlisteningpractice.MyApplication
import com.ixtebex.englishlisteningpractice.R
import com.ixtebex.englishlisteningpractice.WordMeaningDialog2
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import app.chat.AppSettings
import app.chat.TypefaceCache
import app.chat.VocabDatabase
import app.chat.UserPrefsKt.getScore
import app.chat.HideAdsKt.setHideAds

import org.json.JSONException
import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves as the single View.OnClickListener for every wired view and as the
 * PurchasesUpdatedListener given to the billing client builder, so both taps and purchase updates
 * arrive at this same instance.
 */
class Home3VC : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Filled from getScore in onCreate and read again on every onResume, so a score changed on
     * another screen shows when the user comes back here.
     */
    private lateinit var txtScore: TextView
    private lateinit var avatarButton: ImageButton

    /**
     * Built in setupBillingClient during onCreate; the try around endConnection in onDestroy also
     * covers the case where onCreate threw before this property was assigned.
     */
    private lateinit var billingClient: BillingClient
    /**
     * When true, showUpgradeDialog shows the dialog at once with a checking message and reports an
     * up-to-date result too; when false, the dialog appears only if the server version differs
     * from the installed one.
     */
    private var manualUpdateCheck = false
    /**
     * Set in requestConsentInfo before any consent callback can run; onConsentFormDismissed reads
     * it again to decide whether ads may be initialized.
     */
    private lateinit var consentInformation: ConsentInformation

    /**
     * getAndSet(true) in initMobileAds lets only the first caller through, since both the direct
     * check in requestConsentInfo and the consent form callback can reach it in one session.
     */
    private val adsInitialized = AtomicBoolean(false)

    /**
     * Selects which activity launchVocabTest starts once the user has chosen a word set in the
     * selector dialog.
     */
    private enum class VocabTestType {
        LISTENING,
        HANGMAN,
        WORDSEARCH
    }

    /**
     * Receives the codes produced by onClick; a code with no branch falls through the when and
     * does nothing. Many branches start the same list screen and differ only in the "Level" and
     * "LESSONTYPE" extras, e.g. code 32 sends Level 1 with LESSONTYPE 2 while code 33 sends Level
     * 2 with the same type, so a new entry must choose a pair the target screen understands.
     */
    private fun openScreenForCode(code: Int) {
        when (code) {
            5 -> { // Bookmarks
                val intent = Intent(this, FavoriteVC::class.java)
                intent.putExtra("Favorite", 1)
                intent.putExtra("Level", 0)
                intent.putExtra("LESSONTYPE", 9)
                startActivity(intent)
            }

            32 -> { // Stories - easy
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 1)
                intent.putExtra("LESSONTYPE", 2)
                startActivity(intent)
            }

            33 -> { // Stories - intermediate
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 2)
                intent.putExtra("LESSONTYPE", 2)
                startActivity(intent)
            }

            34 -> { // Sentence quiz
                val intent = Intent(this, SentenceQuizVC::class.java)
                intent.putExtra("quiz_type", 0)
                startActivity(intent)
            }

            35 -> { // Sentence builder
                val intent = Intent(this, RearrangeVC::class.java)
                intent.putExtra("quiz_type", 0)
                startActivity(intent)
            }

            38 -> { // Sentence topics
                val intent = Intent(this, SentenceTopicsVC::class.java)
                startActivity(intent)
            }

            41 -> { // Easy conversations
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 1)
                intent.putExtra("LESSONTYPE", 1)
                intent.putExtra("TopicID", 0)
                startActivity(intent)
            }

            42 -> { // Intermediate conversations
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 2)
                intent.putExtra("LESSONTYPE", 1)
                intent.putExtra("TopicID", 0)
                startActivity(intent)
            }

            43 -> { // American conversations 1
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 1)
                intent.putExtra("LESSONTYPE", 10)
                startActivity(intent)
            }

            44 -> { // American conversations 2
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 2)
                intent.putExtra("LESSONTYPE", 10)
                startActivity(intent)
            }

            30 -> { // Conversation topics
                val intent = Intent(this, ConvoTopicsVC::class.java)
                intent.putExtra("Level", 2)
                startActivity(intent)
            }

            36 -> { // Stories about people
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 6)
                intent.putExtra("LESSONTYPE", 6)
                startActivity(intent)
            }

            202 -> { // IELTS Task 1
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 0)
                intent.putExtra("LESSONTYPE", 5)
                startActivity(intent)
            }

            203 -> { // Articles
                val intent = Intent(this, ArticlesListVC::class.java)
                intent.putExtra("bookmarks", false)
                startActivity(intent)
            }

            204 -> { // Bookmarked articles
                val intent = Intent(this, ArticlesListVC::class.java)
                intent.putExtra("bookmarks", true)
                startActivity(intent)
            }

            // Only sets the streaming flag; no screen is started for this code.
            51 -> {
                AppSettings.setStreamingEnabled(true)
            }

            56 -> { // Daily Expressions
                val intent = Intent(this, DailyExpressionsVC::class.java)
                intent.putExtra("ShowQuiz", 0)
                startActivity(intent)
            }

            52 -> { // IELTS Essays
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 1)
                intent.putExtra("LESSONTYPE", 4)
                startActivity(intent)
            }

            106 -> { // Select language
                val intent = Intent(this, LanguagesListVC::class.java)
                intent.putExtra("from", 9)
                startActivity(intent)
            }

            67 -> { // First names
                val intent = Intent(this, NamesLookupVC::class.java)
                intent.putExtra("GetNames", false)
                startActivity(intent)
            }

            68 -> { // Names with audio
                val intent = Intent(this, GetNamesAudioVC::class.java)
                startActivity(intent)
            }

            55 -> { // People Names
                val intent = Intent(this, NamesLookupVC::class.java)
                intent.putExtra("GetNames", true)
                startActivity(intent)
            }

            // Needs a selected language unless the fixed database's setting value is 1. Example:
            // empty language id and setting 0 send the user to the language list with "from" 2;
            // empty id with setting 1, or any non-empty id, opens the word list with wordset 0.
            // getFixedDb() must be non-null here, since the !! throws otherwise.
            57 -> { // Vocabulary list
                val languageId =
                    AppSettings.getFixedDb()!!
                        .getSelectedLanguageId()

                // The streaming flag is set before either branch, so it is on whether the user
                // lands on the language list or the word list.
                AppSettings.setStreamingEnabled(true)
                if (languageId.isEmpty() && AppSettings.getFixedDb()!!.getSettingValue() != 1) {
                    val intent = Intent(this, LanguagesListVC::class.java)
                    intent.putExtra("from", 2)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, WordListChildVC::class.java)
                    intent.putExtra("wordset", 0)
                    startActivity(intent)
                }
            }

            // Same language rule as the vocabulary list, only the word list gets wordset 1.
            65 -> { // Vocabulary IELTS
                val languageId =
                    AppSettings.getFixedDb()!!
                        .getSelectedLanguageId()
                AppSettings.setStreamingEnabled(true)
                if (languageId.isEmpty() && AppSettings.getFixedDb()!!.getSettingValue() != 1) {
                    val intent = Intent(this, LanguagesListVC::class.java)
                    intent.putExtra("from", 2)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, WordListChildVC::class.java)
                    intent.putExtra("wordset", 1)
                    startActivity(intent)
                }
            }

            // Same language rule again, with wordset 2 passed to the word list.
            66 -> { // Vocabulary TOEIC
                val languageId =
                    AppSettings.getFixedDb()!!.getSelectedLanguageId()
                AppSettings.setStreamingEnabled(true)
                if (languageId.isEmpty() && AppSettings.getFixedDb()!!.getSettingValue() != 1) {
                    val intent = Intent(this, LanguagesListVC::class.java)
                    intent.putExtra("from", 2)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, WordListChildVC::class.java)
                    intent.putExtra("wordset", 2)
                    startActivity(intent)
                }
            }

            60 -> { // Irregular verbs quiz
                val intent = Intent(this, VerbQuizVC::class.java)
                startActivity(intent)
            }

            61 -> { // Phrasal verbs quiz
                val intent = Intent(this, PhrasalVerbQuizVC::class.java)
                startActivity(intent)
            }

            // Unlike the vocabulary lists, the setting value gives no way past the language check:
            // an empty language id always leads to the language list, here with "from" 1.
            64 -> { // Learning sessions
                val languageId =
                    AppSettings.getFixedDb()!!.getSelectedLanguageId()

                AppSettings.setStreamingEnabled(true)
                val intent = if (languageId.isNotEmpty())
                    Intent(this, SessionsListVC::class.java)
                else {
                    val intent = Intent(this, LanguagesListVC::class.java)
                    intent.putExtra("from", 1)
                    intent
                }
                startActivity(intent)
            }

            54 -> {
                AppSettings.setStreamingEnabled(true)
                val bundle = Bundle()
                bundle.putInt("vowel", 1)
                return
            }

            59 -> { // Settings
                val intent = Intent(this, SettingsVC::class.java)
                startActivity(intent)
            }

            17 -> { // Irregular Verbs
                val intent = Intent(this, IVVC::class.java)
                startActivity(intent)
            }

            15 -> { // Phrasal Verbs
                val intent = Intent(this, PhrasalVerbsVC::class.java)
                startActivity(intent)
            }

            // The three vocabulary game codes start no screen themselves; they open the word-set
            // selector, which starts the game after a choice.
            62 -> { // Hangman
                showVocabTestDialog(this, VocabTestType.HANGMAN)
            }

            63 -> { // Word search
                showVocabTestDialog(this, VocabTestType.WORDSEARCH)
            }

            58 -> { // listening vocabulary
                showVocabTestDialog(this, VocabTestType.LISTENING)
            }

            // Stores "Pro_State" before starting the list, 1 for vowels and 2 for consonants,
            // while the "vowel" extra carries 1 or 0 for the same choice.
            205 -> { // Pronunciation > Vowels
                AppSettings.setPrefInt(this, "Pro_State", 1)
                val intent = Intent(this, PronunciationListVC::class.java)
                intent.putExtra("vowel", 1)
                startActivity(intent)
            }

            206 -> { // Pronunciation > Consonants
                AppSettings.setPrefInt(this, "Pro_State", 2)
                val intent = Intent(this, PronunciationListVC::class.java)
                intent.putExtra("vowel", 0)
                startActivity(intent)
            }

            207 -> { // Pronunciation > Quiz
                val intent = Intent(this, PronunciationQuizVC::class.java)
                startActivity(intent)
            }

            // Codes 100 to 104 all pass Level 100 and use a LESSONTYPE equal to the code, so the
            // list screen tells history, last updated and unread views apart by type alone.
            100 -> { // Conversation history
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 100)
                intent.putExtra("LESSONTYPE", 100)
                startActivity(intent)
            }

            101 -> { // Stories history
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 100)
                intent.putExtra("LESSONTYPE", 101)
                startActivity(intent)
            }

            102 -> { // Conversations last updated
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 100)
                intent.putExtra("LESSONTYPE", 102)
                startActivity(intent)
            }

            103 -> { // Unread conversations
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 100)
                intent.putExtra("LESSONTYPE", 103)
                startActivity(intent)
            }

            104 -> { // Unread stories
                val intent = Intent(this, LessonLookupFooterVC::class.java)
                intent.putExtra("Favorite", 0)
                intent.putExtra("Level", 100)
                intent.putExtra("LESSONTYPE", 104)
                startActivity(intent)
            }

            105 -> { // My word list
                val intent = Intent(this, MyWordListVC::class.java)
                startActivity(intent)
            }

            // Opens the store page of a separate package through an ACTION_VIEW intent with the
            // market scheme, leaving the choice of handler to the system.
            199 -> { // Pro version on the Play Store
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ixtebex.englishlisteningpracticepro")
                )
                startActivity(intent)
            }

            200 -> { // Games
                val intent = Intent(this, GameSelectVC::class.java)
                startActivity(intent)
            }

            201 -> { // More
                val intent = Intent(this, MoreVC::class.java)
                startActivity(intent)
            }
        }

    }

    private fun openLeaderboard() {
        val intent = Intent(this, LeaderboardVC::class.java)
        startActivity(intent)
    }

    private fun openUserProfile() {
        val intent = Intent(this, UserProfileVC::class.java)
        startActivity(intent)
    }

    /**
     * The three test launchers below share one "wordset" extra, whose value 0 to 4 comes from the
     * button pressed in the selector dialog.
     */
    private fun openListeningTest(wordset: Int) {
        val intent = Intent(this, VocabListeningTestVC::class.java)
        intent.putExtra("wordset", wordset)
        startActivity(intent)
    }

    private fun openHangman(wordset: Int) {
        val intent = Intent(this, HangmanVC::class.java)
        intent.putExtra("wordset", wordset)
        startActivity(intent)
    }

    private fun openWordSearch(wordset: Int) {
        val intent = Intent(this, WordsearchVC::class.java)
        intent.putExtra("wordset", wordset)
        startActivity(intent)
    }

    /**
     * The dialog is shown first and its buttons looked up afterwards; findViewById on a Dialog
     * works once setContentView has run. Each button passes a fixed word set, e.g. tapping
     * btnTOEFL in a HANGMAN dialog calls launchVocabTest with 3, which starts HangmanVC with
     * wordset 3.
     */
    private fun showVocabTestDialog(context: Context, testType: VocabTestType) {

        val dialog = Dialog(context, R.style.CustomDialog2)
        dialog.setContentView(R.layout.dialog_wordset_selector)
        dialog.show()
        val btnCommon = dialog.findViewById<Button>(R.id.btnCommon)
        val btnIELTS = dialog.findViewById<Button>(R.id.btnIELTS)
        val btnTOEIC = dialog.findViewById<Button>(R.id.btnTOEIC)
        val btnTOEFL = dialog.findViewById<Button>(R.id.btnTOEFL)
        val btnKid = dialog.findViewById<Button>(R.id.btnKid)

        btnCommon.setOnClickListener{
            launchVocabTest(dialog, testType, 0)
        }
        btnIELTS.setOnClickListener{
            launchVocabTest(dialog, testType, 1)
        }
        btnTOEIC.setOnClickListener{
            launchVocabTest(dialog, testType, 2)
        }
        btnTOEFL.setOnClickListener{
            launchVocabTest(dialog, testType, 3)
        }
        btnKid.setOnClickListener{
            launchVocabTest(dialog, testType, 4)
        }
    }

    /**
     * Dismisses the selector before starting the activity, so it is no longer on screen when the
     * user returns here.
     */
    private fun launchVocabTest(dialog: Dialog, testType: VocabTestType, wordset: Int) {
        dialog.dismiss()
        when (testType) {
            VocabTestType.LISTENING -> openListeningTest(wordset)
            VocabTestType.HANGMAN   -> openHangman(wordset)
            VocabTestType.WORDSEARCH-> openWordSearch(wordset)
        }
    }

    /**
     * Called only after billing setup reports OK; the result arrives later on the callback and
     * goes to handlePurchases. An exception thrown while starting the query is swallowed, which
     * leaves the stored hide-ads flag as it was.
     */
    private fun queryRemoveAdsPurchases() {
        try {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, list ->
                handlePurchases(billingResult, list)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Any IOException from opening, writing or closing goes to the caller; copyDatabaseIfMissing
     * catches it and prints the trace.
     */
    private fun copyAssetToFile(context: Context, assetName: String, outFileName: String) {
        val inStream = context.assets.open(assetName)
        val out = FileOutputStream(outFileName)
        copyStream(inStream, out)
        out.flush()
        out.close()
        inStream.close()
    }

    /**
     * Copies in 5 KB chunks until read returns -1 at the end of the stream (or 0). Example: a 12
     * KB asset is written as 5120, 5120 and 2048 bytes, then the next read ends the loop.
     */
    private fun copyStream(inStream: InputStream, out: OutputStream) {
        val buffer = ByteArray(5 * 1024)
        var read: Int
        while (true) {
            read = inStream.read(buffer)
            if (read > 0) out.write(buffer, 0, read) else break
        }
    }

    /**
     * Looks for the first purchase that is in PURCHASED state and lists "remove_ads"; it sets the
     * hide-ads flag to 1, acknowledges the purchase if that was not done yet, and stops scanning.
     * Pending purchases do not count: a list holding only a pending "remove_ads" ends with the
     * flag at 0. billingResult is not inspected, so only the list decides.
     */
    private fun handlePurchases(billingResult: BillingResult, purchases: List<Purchase>) {
        var hasNoAdsPurchased = false
        if (purchases.isNotEmpty()) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.products.contains("remove_ads")) {
                        setHideAds(this, 1)
                        hasNoAdsPurchased = true
                        // Play Billing refunds purchases that stay unacknowledged, so the
                        // acknowledgement is sent the first time the purchase is seen; later
                        // queries find it acknowledged and skip this step.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
                                onAcknowledged(result)
                            }
                        }
                        break
                    }
                }
            }
        }
        // Runs for every query result, including an empty list, so the flag goes back to 0
        // whenever no purchased "remove_ads" product is found.
        if (!hasNoAdsPurchased) setHideAds(this, 0)
    }

    private fun onAcknowledged(billingResult: BillingResult) {

    }

    /**
     * Entry point from the billing setup callback; a new step that needs a ready billing client
     * belongs here.
     */
    private fun onBillingReady() {
        queryRemoveAdsPurchases()
    }

    private fun dismissDialog(dialog: Dialog?, view: View?) {
        dialog?.dismiss()
    }

    /**
     * The Yes button is enabled, and colored with the enabled color, only when the app is
     * outdated; a null dialog makes this a no-op.
     */
    private fun setUpdateButtonState(dialog: Dialog?, isAppOutdated: Boolean) {
        if (dialog != null) {
            val btnYes = dialog.findViewById<Button>(R.id.btnYES)
            val color = if (isAppOutdated) R.color.enabled_button else R.color.disabled_button
            btnYes.setTextColor(ContextCompat.getColor(this, color))
            btnYes.isEnabled = isAppOutdated
        }
    }

    /**
     * Builds the update dialog and sends the version request through the application's Volley
     * queue with the tag "check_app_version". The response and error callbacks update the message
     * and buttons later on the main thread. In automatic mode the dialog stays hidden unless a
     * different version is reported; in manual mode it opens at once with the Yes button disabled.
     */
    private fun showUpgradeDialog() {
        val dialog = Dialog(this, R.style.CustomDialog)
        dialog.setContentView(R.layout.dialog_upgrade)
        val message = dialog.findViewById<TextView>(R.id.message)
        message.typeface = TypefaceCache.loadTypeface(AppSettings.regularFont, this)
        try {
            val btnYes = dialog.findViewById<Button>(R.id.btnYES)
            btnYes.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
            val btnNo = dialog.findViewById<Button>(R.id.btnNO)
            btnNo.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, this)
            val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
            // Sets the dialog container to 130 dp, converted to pixels for this device.
            rel.layoutParams.height = AppSettings.dpToPx(this, 130)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            btnYes.setOnClickListener {
                openPlayStore()
            }
            btnNo.setOnClickListener { view ->
                dismissDialog(dialog, view)
            }
            if (manualUpdateCheck) {
                message.text = "Checking..."
                setUpdateButtonState(dialog, false)
                dialog.show()
            }
            // A successful reply hands the raw response string and this dialog to
            // onVersionCheckResponse; a failed one only changes the message text through
            // onVersionCheckError.
            val updateRequest = VersionCheckRequest(
                AppSettings.getVersionTrackingUrl(),
                { response: String ->
                    onVersionCheckResponse(
                        dialog,
                        message,
                        response
                    )
                }, { error: VolleyError ->
                    onVersionCheckError(
                        message,
                        error
                    )
                })

            // MyApplication.instance must be non-null; the !! throws otherwise, and the
            // surrounding catch turns that into the "Network Error" message.
            val app = MyApplication.instance
            app!!.addToRequestQueue(updateRequest, "check_app_version")

        } catch (e: Exception) {
            // This text is only seen if the dialog was already shown, which happens only in manual
            // mode.
            message.text = "Network Error"
        }
    }

    /**
     * Expects a JSON object whose "data" array holds, as its first element, an object with a "row"
     * string that is itself JSON containing "Ver". Example: installed "2.5" against server "2.6"
     * differs, so the message changes, Yes is enabled and, in automatic mode, the dialog is shown.
     * Any missing key or malformed text throws JSONException and yields "Network Error".
     */
    private fun onVersionCheckResponse(dialog: Dialog, message: TextView, response: String) {
        try {
            val data = JSONObject(response)
            val dataJSONArray = data.getJSONArray("data")
            val jsonObj = dataJSONArray.getJSONObject(0)
            val rowData = jsonObj.getString("row")
            val row = JSONObject(rowData)
            // versionName can be null; Kotlin's nullable equals then returns false against a
            // non-null server value, so a null version is treated as outdated.
            var currentVersion: String? = ""
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                currentVersion = packageInfo.versionName
            } catch (ex: PackageManager.NameNotFoundException) {
                ex.printStackTrace()
                return
            }
            val serverVersion = row.getString("Ver")

            // The comparison ignores case and checks only equality, so any server value other than
            // the installed one counts as newer, including a lower one.
            if (!currentVersion.equals(serverVersion, true)) {
                // it's different - show newer version message, unless the screen is gone
                if (!isFinishing && !isDestroyed) {
                    message.text = "A new version is available."
                    setUpdateButtonState(dialog, true)
                    // show this dialog if it's auto check
                    if (!manualUpdateCheck)
                        dialog.show()
                }
            } else if (manualUpdateCheck) {
                // it's not different - congrats
                message.text = "Congratulation! Your app is up to date."
            }

        } catch (e: JSONException) {
            message.text = "Network Error"
        }
    }

    /**
     * The VolleyError details are not used; every failure shows the same message.
     */
    private fun onVersionCheckError(message: TextView, error: VolleyError) {
        message.text = "Network Error"
    }

    private fun openPlayStore() {
        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.ixtebex.englishlisteningpractice")
            )
        startActivity(intent)
    }

    /**
     * Target path is the app's internal files directory plus dbName, source is the same name under
     * the "db" asset folder. An existing file is kept as is, even if the bundled asset differs; an
     * IOException is printed and swallowed, so the caller carries on without the file.
     */
    private fun copyDatabaseIfMissing(context: android.content.Context, dbName: String) {
        val dataPath = context.filesDir.path + File.separator + dbName
        val file = File(dataPath)

        if (!file.exists()) {
            try {
                copyAssetToFile(context, "db/$dbName", dataPath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must run before anything opens the data files: it creates the folders, copies the bundled
     * files, and only then initializes the data database and creates the articles table.
     */
    private fun setupStorageAndData() {
        AppSettings.setShowingTip(true)

        // Creates five audio folders, named AppSettings.getAudioPrefix() followed by 0 through 4,
        // inside the app-specific external files directory; existing folders are left untouched.
        for (i in 0 until 5) {
            val audioDirectory = File(getExternalFilesDir(null), AppSettings.getAudioPrefix() + i)
            if (!audioDirectory.exists()) {
                audioDirectory.mkdirs()
            }
        }

        val phrasalVerbsDirectory = File(getExternalFilesDir(null), AppSettings.getPhoneticValueKey())
        if (!phrasalVerbsDirectory.exists()) {
            phrasalVerbsDirectory.mkdirs()
        }

        val recordingDirectory = File(getExternalFilesDir(null), AppSettings.getTalkRecordingFolder())
        if (!recordingDirectory.exists()) {
            recordingDirectory.mkdirs()
        }

        AppSettings.createDownloadFolder(this)

        val context = applicationContext
        // Copy to database folder
        // Only proceed if the database file doesn't already exist
        copyDatabaseIfMissing(context, "data4.db")
        copyDatabaseIfMissing(context, "words1.db")
        copyDatabaseIfMissing(context, "fixeddata7.db")
        copyDatabaseIfMissing(context, VocabDatabase.dbName())

        // The two text lists go through the same helper, so they are also read from the "db" asset
        // folder and copied only when missing.
        copyDatabaseIfMissing(context, "readinglist.txt")
        copyDatabaseIfMissing(context, "passedtestlist.txt")
        // Placed after all copies so the database is opened on the copied file; the ?. call on
        // createArticlesTable means nothing happens if getDataDb() returns null.
        AppSettings.initDataDb(this)

        AppSettings.getDataDb()?.createArticlesTable()
    }


    /**
     * Order matters: setupStorageAndData runs right after setContentView and before initDynamicDb
     * and any view that shows stored data, and billing and consent start only after all listeners
     * are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_home4)
        setupStorageAndData()

        // Apply the custom color to the status bar
        window.statusBarColor = android.graphics.Color.parseColor("#65B7F5")
        // Runs after setupStorageAndData, so the bundled files are already in place when the
        // dynamic database is initialized.
        AppSettings.initDynamicDb(this)
        // The flag is cleared before the check starts, so the automatic version check runs once
        // each time the flag has been set to true.
        if (AppSettings.isDictionaryEnabled()) {
            AppSettings.setDictionaryEnabled(false)
            manualUpdateCheck = false
            showUpgradeDialog()
        }

        // User section

        txtScore = findViewById(R.id.txtMyScore)
        txtScore.text = getScore(this).toString()
        avatarButton = findViewById(R.id.imgUser)

        // Both the user container and its image send the same action; onClick treats their two ids
        // alike, and the ranking pair below works the same way.
        val relUser = findViewById<RelativeLayout>(R.id.relUser)
        relUser.setOnClickListener(this)
        val imgUser = findViewById<ImageButton>(R.id.imgUser)
        imgUser.setOnClickListener(this)
        // Ranking section
        val relRanking = findViewById<RelativeLayout>(R.id.relRanking)
        relRanking.setOnClickListener(this)
        val imgRanking = findViewById<ImageButton>(R.id.imgRanking)
        imgRanking.setOnClickListener(this)

        // Conversations
        val convoTopicBtn = findViewById<Button>(R.id.btn_convo_topics)
        // Each menu view below gets the medium typeface and this activity as its listener; a new
        // view also needs its id mapped in onClick, since unmapped ids hit the else branch and
        // return without doing anything.
        convoTopicBtn.typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_convo_topics).setOnClickListener(this)
        findViewById<Button>(R.id.btn_easy_convo).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_easy_convo).setOnClickListener(this)
        findViewById<Button>(R.id.btn_inter_convo).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_inter_convo).setOnClickListener(this)
        findViewById<Button>(R.id.btn_american_convo_1).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_american_convo_1).setOnClickListener(this)
        findViewById<Button>(R.id.btn_american_convo_2).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_american_convo_2).setOnClickListener(this)

        // Conversation lists
        findViewById<TextView>(R.id.convo_unread).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.convo_unread).setOnClickListener(this)
        findViewById<TextView>(R.id.convo_history).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.convo_history).setOnClickListener(this)
        findViewById<TextView>(R.id.convo_last_updated).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.convo_last_updated).setOnClickListener(this)

        // Articles and stories
        findViewById<Button>(R.id.btn_articles_list).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_articles_list).setOnClickListener(this)
        findViewById<Button>(R.id.btn_articles_bookmarks).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_articles_bookmarks).setOnClickListener(this)
        findViewById<Button>(R.id.btn_stories_easy).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_stories_easy).setOnClickListener(this)
        findViewById<Button>(R.id.btn_stories_inter).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_stories_inter).setOnClickListener(this)
        findViewById<TextView>(R.id.stories_unread).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.stories_unread).setOnClickListener(this)
        findViewById<TextView>(R.id.stories_history).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.stories_history).setOnClickListener(this)

        // Stories about people
        findViewById<TextView>(R.id.btn_stories_people).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.btn_stories_people).setOnClickListener(this)

        // Vocabulary
        findViewById<Button>(R.id.btn_vocab_list).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_list).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_list_ielts).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_list_ielts).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_list_toeic).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_list_toeic).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_listening_quiz).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_listening_quiz).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_hangman).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_hangman).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_word_search).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_word_search).setOnClickListener(this)
        findViewById<TextView>(R.id.vocab_mywordlist).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.vocab_mywordlist).setOnClickListener(this)
        findViewById<TextView>(R.id.vocab_change_language).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.vocab_change_language).setOnClickListener(this)
        findViewById<Button>(R.id.btn_vocab_learn_fast).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_vocab_learn_fast).setOnClickListener(this)

        // Verbs
        findViewById<Button>(R.id.btn_verbs_sentences).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_sentences).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_sentences_all).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_sentences_all).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_expressions).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_expressions).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_irregular).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_irregular).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_irregular_quiz).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_irregular_quiz).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_phrasal).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_phrasal).setOnClickListener(this)
        findViewById<Button>(R.id.btn_verbs_phrasal_quiz).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_verbs_phrasal_quiz).setOnClickListener(this)
        findViewById<Button>(R.id.btn_sentence_builder).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_sentence_builder).setOnClickListener(this)

        // Pronunciation
        findViewById<Button>(R.id.btnProVowels).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btnProVowels).setOnClickListener(this)
        findViewById<Button>(R.id.btnProConsonants).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btnProConsonants).setOnClickListener(this)
        findViewById<Button>(R.id.btnProQuiz).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btnProQuiz).setOnClickListener(this)

        // IELTS
        findViewById<Button>(R.id.btn_ielts_task1).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_ielts_task1).setOnClickListener(this)

        // IELTS Essays
        findViewById<Button>(R.id.btn_ielts_essays).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_ielts_essays).setOnClickListener(this)

        // Others
        findViewById<Button>(R.id.btn_others_games).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_games).setOnClickListener(this)
        findViewById<Button>(R.id.btn_others_more).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_more).setOnClickListener(this)
        findViewById<Button>(R.id.btn_others_names).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_names).setOnClickListener(this)
        findViewById<Button>(R.id.btn_others_firstnames).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_firstnames).setOnClickListener(this)
        findViewById<Button>(R.id.btn_others_names_audio).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_names_audio).setOnClickListener(this)
        findViewById<Button>(R.id.btn_others_get_no_ads).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<Button>(R.id.btn_others_get_no_ads).setOnClickListener(this)

        // Help
        findViewById<TextView>(R.id.btn_vocab_help).typeface =
            TypefaceCache.loadTypeface(AppSettings.mediumFont, this)
        findViewById<TextView>(R.id.btn_vocab_help).setOnClickListener(this)

        // These three views get only the listener and keep the typeface from the layout.
        findViewById<View>(R.id.btnDictionary).setOnClickListener(this)
        findViewById<View>(R.id.btnSettings).setOnClickListener(this)
        findViewById<View>(R.id.btnBookmarks).setOnClickListener(this)

        // Billing and consent are started independently: neither waits for the other, and both
        // report back through asynchronous callbacks.
        setupBillingClient()
        requestConsentInfo()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Ends the billing connection opened in setupBillingClient; exceptions, including the
            // one raised when the lateinit property was never assigned, are ignored.
            billingClient.endConnection()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Runs after onCreate every time the screen becomes visible again; an exception from the hook
     * or from getScore is swallowed and leaves the previous score text in place.
     */
    override fun onResume() {
        super.onResume()

        try {
            onResumeHook()
            txtScore.text = getScore(this).toString()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Maps each view id to a code for openScreenForCode, while profile, ranking, help, dictionary
     * and the no-ads form are handled here and return early. Example: btn_vocab_hangman becomes
     * 62, which opens the word-set selector for HANGMAN. Any id not listed returns without action.
     */
    override fun onClick(v: View) {
        val id = v.id
        val code = when (id) {
            R.id.relUser, R.id.imgUser -> {
                openUserProfile()
                return
            }

            R.id.relRanking, R.id.imgRanking -> {
                openLeaderboard()
                return
            }

            R.id.convo_last_updated -> 102
            R.id.convo_unread -> 103
            R.id.convo_history -> 100
            R.id.btn_vocab_help -> {
                // Shows a fixed hint through the app's alert helper instead of opening a screen.
                AppSettings.showErrorAlert(
                    this,
                    "Download audios at <Vocabulary List> section to hear the real voice from native speakers."
                )
                return
            }

            R.id.btnDictionary -> {
                showDictionary()
                return
            }

            R.id.btnSettings -> 59
            R.id.btnBookmarks -> 5
            R.id.stories_unread -> 104
            R.id.stories_history -> 101

            R.id.btn_ielts_task1 -> 202
            R.id.btn_ielts_essays -> 52
            R.id.btn_articles_list -> 203
            R.id.btn_articles_bookmarks -> 204

            R.id.btnProVowels -> 205
            R.id.btnProConsonants -> 206
            R.id.btnProQuiz -> 207

            R.id.btn_vocab_list -> 57
            R.id.btn_vocab_list_ielts -> 65
            R.id.btn_vocab_list_toeic -> 66
            R.id.btn_vocab_listening_quiz -> 58
            R.id.btn_vocab_hangman -> 62
            R.id.btn_vocab_word_search -> 63
            R.id.btn_vocab_learn_fast -> 64
            R.id.vocab_mywordlist -> 105
            R.id.vocab_change_language -> 106
            R.id.btn_verbs_sentences -> 38
            R.id.btn_verbs_sentences_all -> 34
            R.id.btn_verbs_irregular_quiz -> 60
            R.id.btn_verbs_irregular -> 17
            R.id.btn_verbs_phrasal -> 15
            R.id.btn_verbs_phrasal_quiz -> 61
            R.id.btn_sentence_builder -> 35
            R.id.btn_verbs_expressions -> 56

            R.id.btn_stories_easy -> 32
            R.id.btn_stories_inter -> 33
            R.id.btn_stories_people -> 36

            R.id.btn_american_convo_1 -> 43
            R.id.btn_easy_convo -> 41
            R.id.btn_inter_convo -> 42
            R.id.btn_american_convo_2 -> 44
            R.id.btn_convo_topics -> 30

            R.id.btn_others_more -> 201
            R.id.btn_others_games -> 200
            R.id.btn_others_names_audio -> 68
            R.id.btn_others_firstnames -> 67
            R.id.btn_others_names -> 55
            R.id.btn_others_get_no_ads -> {
                openRemoveAdsForm()
                return
            }

            else -> return
        }

        openScreenForCode(code)
    }

    private fun showDictionary() {
        val word = ""
        val dictionary =
            WordMeaningDialog2(this, word)
        dictionary.show()
    }

    /**
     * Opens the separate no-ads form; the purchase state is read back through handlePurchases
     * after the next billing setup, not here.
     */
    private fun openRemoveAdsForm() {
        val intent = Intent(this, RemoveAdsForm::class.java)
        startActivity(intent)
    }

    /**
     * The client sends purchase updates to this activity's onPurchasesUpdated and calls
     * enablePendingPurchases, which the billing library requires before build. Only an OK setup
     * result leads to the purchase query; any other result leaves the stored hide-ads flag
     * unchanged.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onBillingReady()
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    private fun onResumeHook() {
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null
        ) {
        } else {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // User canceled purchase
            } else {
                // Other issues
            }
        }
    }

    /**
     * Safe to call many times: the AtomicBoolean makes the first call win, and every later call
     * returns before MobileAds.initialize.
     */
    private fun initMobileAds() {
        if (adsInitialized.getAndSet(true)) return
        MobileAds.initialize(this)

    }

    /**
     * Requests a consent status update with the under-age tag set to false. canRequestAds is also
     * checked right away, which uses the consent state stored from earlier sessions, so a
     * returning user can get ads initialized before the update finishes; the callback path checks
     * again after any form.
     */
    private fun requestConsentInfo() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation =
            UserMessagingPlatform.getConsentInformation(this)
        consentInformation!!.requestConsentInfoUpdate(
            this,
            params,

            { onConsentInfoUpdated() },

            { error: FormError?-> onConsentFormError(error) }
        )

        if (consentInformation!!.canRequestAds()) {
            initMobileAds()
        }
    }

    /**
     * The form is loaded and shown only when the platform reports that consent is required; its
     * callback runs once it is dismissed, or straight away when no form is needed.
     */
    private fun onConsentInfoUpdated() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            this
        ) { error: FormError? -> onConsentFormDismissed(error) }
    }

    /**
     * The error is not inspected; only canRequestAds decides whether ads are initialized, so a
     * form error can still end with ads on if earlier consent allows them.
     */
    private fun onConsentFormDismissed(error: FormError?) {
        if (consentInformation!!.canRequestAds()) {
            initMobileAds()
        }
    }

    private fun onConsentFormError(error: FormError?) {
        // The consent information could not be updated; nothing to do.
    }

}
