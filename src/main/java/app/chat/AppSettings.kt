/*
 * Gathers the app's shared helpers in one singleton: unit conversions, SharedPreferences flags,
 * parsers for pipe-separated asset files (lessons, phrasal verbs, phonemes, names, daily
 * expressions), dialog builders, file and zip utilities, and topic lookup tables. In-memory
 * settings and the database handles live in object fields, so every caller shares them and they
 * last only as long as the process. The init*Db methods must run before the database getters
 * return anything but null. Topic code lookups share the lazily built topicCodes map, and each
 * reader calls populateTopicCodes first if it is still null. The asset parsers read line by line,
 * split on '|', and on any exception return null; the lesson loaders also show an error alert.
 */
package app.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.ixtebex.englishlisteningpractice.R

import com.google.android.gms.ads.AdSize

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.BreakIterator
import java.util.Locale
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlin.math.ln
import kotlin.math.pow

object AppSettings {

	/**
	 * Name of the SharedPreferences file used by every preference helper below; renaming it leaves
	 * values saved under the old name unreadable by this code.
	 */
	private val prefsName = "ELP2015"
	private val streamingPrefKey = "ELP_StreamingEnabled"
	private val tipPrefKey = "ELP_ShowingTip"
	/**
	 * Read by isDictGuideShown and written by setDictGuideShown; when the key is absent the guide
	 * counts as shown (true).
	 */
	private val dictGuidePrefKey = "ELP_ShowingDictGuideTip"
	/**
	 * Read by getWhiteTextFlag and written by setWhiteTextFlag; when the key is absent the flag
	 * reads as false.
	 */
	private val whiteTextPrefKey = "ELP_WhiteText"
	/**
	 * Server endpoints; apiBaseUrl, dictionaryApiUrl, versionTrackingUrl and articlesApiUrl are
	 * handed out unchanged by the getters further down.
	 */
	private val apiBaseUrl = "https://content.example/eenspeaking/conversation/"
	private val dictionaryApiUrl = "https://content.example/americanenglish/getenword_v2.php"
	private val versionTrackingUrl = "https://content.example/americanenglish/elasversiontracking.php"
	private val articleImageUrl = "https://content.example/enarticles/images/"
	private val articlesApiUrl = "https://content.example/eenspeaking/service/getarticles.php"
	private val convoImageUrl = "https://content.example/convo_images/"
	/**
	 * Returned unchanged by getAudioPrefix and getPhoneticValueKey.
	 */
	private val voicePrefix = "v_"
	private val pvKey = "pv"
	private val talkFolder = "american_talk"
	/**
	 * Built from talkFolder when the object initializes, so it is a relative path nested one level
	 * under that folder.
	 */
	private val talkRecordingFolder = "$talkFolder/recording"
	/**
	 * Relative root for the content folders below, which are built from it by string templates;
	 * createDownloadFolder resolves recordingsFolder against the app's external files directory.
	 */
	val dbFolder = "ELPFILES"
	val phonicFolder = "$dbFolder/Phonic"
	val namesFolder = "$dbFolder/Names"
	/**
	 * Asset font paths that the dialog builders pass to TypefaceCache.loadTypeface.
	 */
	val semiBoldFont = "fonts/Poppins-SemiBold.ttf"
	val regularFont = "fonts/Poppins-Regular.ttf"
	val mediumFont = "fonts/Poppins-Medium.ttf"
	val sentencesFolder = "${AppSettings.dbFolder}/Sentences"
	val recordingsFolder = "$dbFolder/Recordings"
	/**
	 * Database handles, each null until its init*Db method runs; calling an init again replaces
	 * the held instance with a new one.
	 */
	private var wordsDb: VocabDatabase? = null
	private var dynamicDb: VocabDatabase? = null
	private var dataDb: VocabDatabase? = null
	private var fixedDb: VocabDatabase? = null
	/**
	 * Process-lifetime flags with no persistence: after a restart they fall back to these
	 * defaults, unlike the SharedPreferences-backed values.
	 */
	private var showingTip = true
	private var dictionaryEnabled = true
	private var streamingEnabled = false 
	private var fixedDataLoaded = false
	private var wordDataLoaded = false
	/**
	 * Fixed values handed out by getLessonCountLimit, getConversationCountLimit, getHardLevel and
	 * getEasyLevel.
	 */
	private val lessonCountLimit = 100
	private val conversationCountLimit = 101
	private val hardLevel = 7
	private val easyLevel = 5
	private val colorScheme = ColorScheme.COLORFUL 
	/**
	 * Current text sizes, written by the set*TextSize methods and read by the get*TextSize
	 * methods; like the flags above they are kept only in memory.
	 */
	private var baseTextSize: Float = 16f
	private var smallTextSize: Float = 16f
	private var largeTextSize: Float = 17f
	val dimMultiplier = 0.61f 
	private val currentLevel = -1
	/**
	 * Permission request codes for loading the fixed and the advanced (word) data.
	 */
	const val FIXED_DATA_ID = 101
	const val ADVANCED_DATA_ID = 102

	/**
	 * Topic key to numeric code map. populateTopicCodes builds it, and every reader in this object
	 * checks for null and builds it first.
	 */
	private var topicCodes: HashMap<String, Int>? = null
	enum class ColorScheme {
		BLUE, 
		LIGHT, 
		COLORFUL
	}

	/**
	 * Picks the icon in showConfirmDialog: WARNING and QUESTION each have their own drawable, and
	 * SUCCESSFUL keeps the default one.
	 */
	enum class DialogType {
		WARNING,
		SUCCESSFUL,
		QUESTION
	}

	/**
	 * Uses the SP unit, which applies screen density and the user's font scale, then truncates
	 * toward zero; at density 2.625 with the default font scale, 16 sp gives 42.0 and returns 42.
	 */
	fun spToPixels(sp: Float, context: Context): Int {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				sp, context.resources.displayMetrics).toInt()
	}

	/**
	 * Parses the daily-expressions asset, one record per line in the form number|text|text|text,
	 * into DailyExpression objects in file order. Any bad line makes the whole load return null: a
	 * blank line, a non-integer first field, or fewer than four fields after trailing empty fields
	 * are dropped (for example "3|a|b|" keeps only three values, so vals[3] throws).
	 */
	fun loadDailyExpressions(pContext: Context): ArrayList<DailyExpression>? {
		val list = ArrayList<DailyExpression>()
		try {
			// Opening a missing asset throws here, and the catch below turns that into null.
			val inputStream = pContext.assets.open("db/dailyex.med")
			BufferedReader(InputStreamReader(inputStream)).use { r ->
			var myReadLine = r.readLine()
			while (myReadLine != null) {
				val vals = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()
				list.add(
					DailyExpression(
						vals[0].toInt(),
						vals[1],
						vals[2],
						vals[3]
					)
				)
				myReadLine = r.readLine()
			}
			}
		} catch (e: Exception) {
			return null
		}
		return list
	}

	/**
	 * Truncates after scaling by density, unlike dpToPx, which rounds; at density 1.5, 3 dp gives
	 * 4.5 here and returns 4.
	 */
	fun dpToPixels(dp: Float, context: Context): Int {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.resources.displayMetrics).toInt()
	}

	fun isDictionaryEnabled(): Boolean {
		return dictionaryEnabled
	}

	/**
	 * Rounds half up for positive input by adding 0.5 before truncating: at density 1.5, 3 dp
	 * gives 4.5 + 0.5 = 5.0 and returns 5, where dpToPixels returns 4.
	 */
	fun dpToPx(context: Context, dp: Int) : Int {
		val dpConverter = dp * context.resources.displayMetrics.density + 0.5f
		return dpConverter.toInt()
	}

	/**
	 * Returns the stored flag, or true when it has never been written.
	 */
	fun isDictGuideShown(context: Context) : Boolean {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		var value = true
		if (settings.contains(AppSettings.dictGuidePrefKey)) {
			value = settings.getBoolean(AppSettings.dictGuidePrefKey, true)
		}
		return value

	}

	/**
	 * Counts runs of non-whitespace after trimming control characters and spaces: "  Hello,
	 * world! " trims to "Hello,   world!" and splits into 2 words. A blank string returns 0
	 * without splitting, because splitting "" would yield one empty element.
	 */
	fun countWords(pText: String): Int {
		val trimmed = pText.trim { it <= ' ' }
		var wordCount = 0
		if(trimmed.isNotEmpty()) {
			wordCount = trimmed.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.size
		}
		return wordCount
	}

	fun setDictionaryEnabled(isEnabled: Boolean) {
		dictionaryEnabled = isEnabled
	}

	/**
	 * Computes an anchored adaptive banner size for the current orientation from the full display
	 * width converted to dp.
	 */
	fun getAdSize(activity: Activity) : AdSize {
		// Determine the screen width (less decorations) to use for the ad width.
		val display = activity.windowManager.defaultDisplay
		val outMetrics = DisplayMetrics()
		display.getMetrics(outMetrics)

		val density = outMetrics.density

		var adWidthPixels = outMetrics.widthPixels
		// Pixels divided by density gives dp, truncated: 1080 px at density 2.625 is 411.43, so
		// the width is 411.
		val adWidth = (adWidthPixels / density).toInt()

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
	}

	fun setSmallTextSize(textSize : Float) {
		smallTextSize = textSize
	}

	fun setBaseTextSize(textSize : Float) {
		baseTextSize = textSize
	}

	fun setLargeTextSize(textSize : Float) {
		largeTextSize = textSize
	}


	/**
	 * Trims the text and uppercases only its first character in the default locale, leaving the
	 * rest as is. The input must contain a non-blank character: an empty or all-blank string makes
	 * substring(0, 1) throw.
	 */
	fun capitalizeSentence(pSentence: String): String {
		var sntc = pSentence.trim { it <= ' ' }
		sntc = sntc.substring(0, 1).uppercase(Locale.getDefault()) + sntc.substring(1)
		return sntc
	}

	fun getSmallTextSize():Float {
		return smallTextSize
	}

	fun getBaseTextSize() : Float {
		return baseTextSize
	}

	fun getLargeTextSize() :Float {
		return largeTextSize
	}

	/**
	 * Extracts a zip archive that sits in the app's external files directory into subdir under
	 * that same directory. Returns false on any IOException, including write failures partway
	 * through, so some files may already be extracted when it returns false.
	 */
	fun unzipAssets(context: Context, zipname: String, subdir: String) : Boolean {
		try {
			val fin = FileInputStream(File(context.getExternalFilesDir(null), zipname))
			ZipInputStream(BufferedInputStream(fin)).use { zin ->
			var ze: ZipEntry?

			val buffer = ByteArray(1024)
			var count: Int

			while (true) {
				ze = zin.nextEntry

				if (ze == null) {
					break
				}
				val filename = ze.name

				// Skips the metadata entries that macOS archivers add under this folder.
				if(filename.startsWith("__MACOSX/")) {
					continue
				}
				// skip entries whose path would leave the target folder
				if (filename.split('/', '\\').contains("..")) {
					continue
				}
				// A directory entry creates its folder tree. A file entry relies on its parent
				// folder already existing, for example from an earlier directory entry; otherwise
				// the FileOutputStream constructor throws and the method returns false.
				if (ze.isDirectory) {
					val fmd = File(context.getExternalFilesDir(null), "$subdir/$filename")
					fmd.mkdirs()
					continue
				}
				FileOutputStream(File(context.getExternalFilesDir(null), "$subdir/$filename")).use { fout ->
				// reading and writing
				while ( zin.read(buffer).also { count = it } != -1 ) {
					fout.write(buffer, 0, count)
				}
				fout.close()
				}
				// Moves the stream past the finished entry so nextEntry starts at the following
				// header.
				zin.closeEntry()
			}
			zin.close()
			}

		} catch (e: IOException) {
			e.printStackTrace()
			return false
		}
		return true
	}

	/**
	 * Sums the sizes of the regular files directly inside dir and does not go into subfolders.
	 * Returns 0 when dir is missing, or when listFiles returns null because dir is not a folder or
	 * cannot be read.
	 */
	fun fileSizeNonDir(dir: File) : Long {
		var count = 0L
		if (dir.exists()) {
			dir.listFiles()?.also {
				for(file in it) {
					if(!file.isDirectory) {
						count += file.length()
					}
				}
			}

		}
		return count
	}

	/**
	 * Recursive total of every file under dir, following subfolders; a missing or unreadable
	 * folder counts as 0.
	 */
	fun folderSize(dir: File) : Long {
		var count = 0L
		if (dir.exists()) {
			dir.listFiles()?.also {
				for (file in it) {
					count += if (file.isDirectory) folderSize(file) else file.length()
				}
			}
		}
		return count
	}

	/**
	 * Formats a byte count using decimal (si, base 1000) or binary (base 1024) prefixes with one
	 * decimal place. Sizes below the base come back as "N Byte". The number is formatted with the
	 * default locale, so the decimal separator can be a comma.
	 */
	fun formatFileSize(size: Long, si: Boolean): String {
		val unit = if (si) 1000 else 1024
		if (size < unit) {
			return "$size Byte"
		}
		// The exponent is the whole part of log base unit of size: 1536 with si false gives ln
		// 1536 / ln 1024 = 1.06, so exp is 1.
		val exp = (ln(size.toDouble()) / ln(unit.toDouble())).toInt()
		// exp counts from 1, so index exp-1 picks the prefix; binary units add "i". 1536 gives
		// "Ki" and the result "1.5 KiB", while 1500000 with si gives "M" and "1.5 MB".
		val pre = (if (si) "kMGTPE" else "KMGTPE")[exp-1] + (if (si) "" else "i")
		return String.format("%.1f %sB", size / unit.toDouble().pow(exp.toDouble()), pre)
	}

	/**
	 * Maps topic numbers 1 to 42 to their p<N>h drawables; anything else returns 0, which is never
	 * a valid resource ID, so callers must check before using it.
	 */
	fun getTopicDrawable(topic: Int) : Int {
		return when (topic) {
			1 -> R.drawable.p1h
			2 -> R.drawable.p2h
			3 -> R.drawable.p3h
			4 -> R.drawable.p4h
			5 -> R.drawable.p5h
			6 -> R.drawable.p6h
			7 -> R.drawable.p7h
			8 -> R.drawable.p8h
			9 -> R.drawable.p9h
			10 -> R.drawable.p10h
			11 -> R.drawable.p11h
			12 -> R.drawable.p12h
			13 -> R.drawable.p13h
			14 -> R.drawable.p14h
			15 -> R.drawable.p15h
			16 -> R.drawable.p16h
			17 -> R.drawable.p17h
			18 -> R.drawable.p18h
			19 -> R.drawable.p19h
			20 -> R.drawable.p20h
			21 -> R.drawable.p21h
			22 -> R.drawable.p22h
			23 -> R.drawable.p23h
			24 -> R.drawable.p24h
			25 -> R.drawable.p25h
			26 -> R.drawable.p26h
			27 -> R.drawable.p27h
			28 -> R.drawable.p28h
			29 -> R.drawable.p29h
			30 -> R.drawable.p30h
			31 -> R.drawable.p31h
			32 -> R.drawable.p32h
			33 -> R.drawable.p33h
			34 -> R.drawable.p34h
			35 -> R.drawable.p35h
			36 -> R.drawable.p36h
			37 -> R.drawable.p37h
			38 -> R.drawable.p38h
			39 -> R.drawable.p39h
			40 -> R.drawable.p40h
			41 -> R.drawable.p41h
			42 -> R.drawable.p42h
			else -> {
				0
			}
		}
	}

	/**
	 * Loads lessons by topic code: 100 gives the newly updated list, 1 easy conversations, 2
	 * intermediate ones, and 9 both. Callers must pass one of these four codes; any other code, or
	 * a category load that returns null, leaves data null, and the !! throws a
	 * NullPointerException.
	 */
	fun loadTopicContent(pContext: Context, pTopicCode: Int, pDifficulty: Int): ArrayList<Lesson> {

		var data: ArrayList<Lesson>? = null
		if (pTopicCode == 100) {
			data = loadLessonsByCategory(pContext, "newlyupdated")
		}
		else if (pTopicCode == 1) {
			data = loadLessonsByCategory(pContext, "easyconversation")
		} else if (pTopicCode == 2) {
			data = loadLessonsByCategory(pContext, "intermediateconversation")
		} else if (pTopicCode == 9) {
			// Code 9 concatenates the easy list first and the intermediate list after it, so the
			// order follows the two assets.
			data = loadLessonsByCategory(pContext, "easyconversation")
			val temp = loadLessonsByCategory(pContext, "intermediateconversation")
			data!!.addAll(temp!!)
		}
		// The topic filter applies only when both arguments are positive. A topic id of 0 or
		// below returns every loaded lesson.
		if(pTopicCode > 0 && pDifficulty > 0) {
			// Removing through the iterator lets the loop delete from the list it walks without a
			// ConcurrentModificationException; a lesson stays only when its getTopic() equals
			// pDifficulty.
			val i = data!!.iterator()
			var lesson: Lesson
			while (i.hasNext()) {
				lesson = i.next() 
				if (lesson.getTopic() != pDifficulty) {
					i.remove()
				}
			}
		}
		return data!!
	}

	/**
	 * Reads a category's lesson asset into Lesson objects in file order. The category is matched
	 * case-insensitively against fixed names that choose the asset path and a level value (0
	 * unless set). An unknown category leaves assetFile empty, so assets.open throws, the user
	 * sees the error alert, and null is returned.
	 */
	fun loadLessonsByCategory(pContext: Context, pCategory: String): ArrayList<Lesson>? {
		try {
			var level = 0  
			var assetFile = ""

			if (pCategory.equals("newlyupdated", ignoreCase = true)) {
				assetFile = "db/newconvos.med" 
			} else if (pCategory.equals("easystory", ignoreCase = true)) {
				assetFile = "db/esto.med"
				level = 1
			} else if (pCategory.equals("intermediatestory", ignoreCase = true)) {
				assetFile = "db/isto.med"
				level = 2
			} else if (pCategory.equals("famous_people", ignoreCase = true)) {
				assetFile = "db/famous_people.med"
				level = 6
			} else if (pCategory.equals("intermediatestory4test", ignoreCase = true)) {
				assetFile = "db/istotest.med"
			} else if (pCategory.equals("easyconversation", ignoreCase = true)) {
				assetFile = "db/econvos.med"
				level = 1
			} else if (pCategory.equals("intermediateconversation", ignoreCase = true)) {
				assetFile = "db/iconvos.med"
				level = 2
			} else if (pCategory.equals("intermediatearticle", ignoreCase = true)) {
				assetFile = "db/iar.med"
			}
			// This second chain runs after the first and only sets the asset path for the test
			// categories, so their level stays 0.
			if (pCategory.equals("easystory4test", ignoreCase = true)) {
				assetFile = "db/estotest.med"

			}  else if (pCategory.equals("easyconversation4test", ignoreCase = true)) {
				assetFile = "db/econvostest.med"

			}  else if (pCategory.equals("intermediateconversation4test", ignoreCase = true)) {
				assetFile = "db/iconvostest.med"

			}


			// Field 2 of each line is looked up in topicCodes, so the map must exist before
			// parsing starts.
			if(topicCodes == null) {
				populateTopicCodes()
			}

			val data = ArrayList<Lesson>()
			val inputStream = pContext.assets.open(assetFile)
			val r = BufferedReader(InputStreamReader(inputStream))
			var myReadLine = r.readLine()
			var id: Int
			var num: Int
			var title: String
			var text: String
			var pron: String
			while (myReadLine != null) {
				// Lines that start with // after trimming are comments, and blank lines are
				// skipped too, so assets can be annotated without breaking the field count.
				if (myReadLine.trim { it <= ' '} .startsWith("//")) {
					myReadLine = r.readLine()
					continue
				}
				if (myReadLine.trim({ it <= ' ' }) .isEmpty()) {
					myReadLine = r.readLine()
					continue
				}
				// Expected layout is id|title|topic key|pron|text. A trailing empty field is
				// dropped by dropLastWhile, so a line with an empty last field has too few values
				// and fails the whole load.
				val vals = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()

				id = vals[0].trim { it <= ' ' }.toInt()
				title = vals[1].trim { it <= ' ' }
				// vals[2] is the key into topicCodes; famous people lessons get topic code 0
				num = if (pCategory.equals("famous_people", ignoreCase = true)) 0 else topicCodes!![vals[2].trim({ it <= ' ' })]!!
				pron = vals[3].trim { it <= ' ' }
				text = vals[4].trim { it <= ' ' }

				// For example "12 | At the bank | BANK | p | t" with category easyconversation
				// gives Lesson(12, "At the bank", 5, "p", "t", 0, 1).
				val lesson = Lesson(id, title, num, pron, text, 0, level)
				if (pCategory.equals("famous_people", ignoreCase = true)) {
					// famous people lessons keep vals[2] as their description
					lesson.setDescription(vals[2].trim { it <= ' ' })  
				}
				data.add(lesson)
				myReadLine = r.readLine()
			}
			r.close()
			inputStream.close()

			return data
		} catch (e: Exception) {
			// Any exception in parsing lands here, so a single bad line discards every lesson
			// already read and the caller gets null.
			showErrorAlert(pContext, "Please contact the developer to solve this problem. Thank you!")
			return null
		}
	}

	/**
	 * Parses the phrasal-verb asset, laid out as index|usage|typical|sound|flag, skipping //
	 * comments and blank lines. In normal mode only entries whose fifth field is "1" are kept;
	 * hard mode keeps every entry. Both modes build the same PhrasalVerb. Any parse error returns
	 * null.
	 */
	fun loadPhrasalVerbs(pContext: Context, pHardMode: Boolean): ArrayList<PhrasalVerb>? {
		val phrasalverbs = ArrayList<PhrasalVerb>()
		try {
			val inputStream = pContext.assets.open("db/phrasal_verbs.lst")
			val r = BufferedReader(InputStreamReader(inputStream))
			var myReadLine = r.readLine()
			var idx: Int
			var usage: String
			var sound: String
			var pos: String
			var typical: String
			var item: PhrasalVerb
			while (myReadLine != null) {
				if (myReadLine.trim { it <= ' '} .startsWith("//")) {
					myReadLine = r.readLine()
					continue
				}
				if (myReadLine.trim({ it <= ' ' }) .isEmpty()) {
					myReadLine = r.readLine()
					continue
				}
				val words = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()

				idx = words[0].trim().toInt()
				usage = words[1].trim({ it <= ' ' })
				typical = words[2].trim({ it <= ' ' })
				// Sound and the flag field are lowercased with the default locale before use.
				sound = words[3].trim({ it <= ' ' }).lowercase(Locale.getDefault())
				pos = words[4].trim({ it <= ' ' }).lowercase(Locale.getDefault())
				if (!pHardMode) {
					if (!pos.equals("1", ignoreCase = true)) {
						myReadLine = r.readLine()
						continue
					}
					item = PhrasalVerb(idx, usage, typical, sound, "0")
				} else {
					item = PhrasalVerb(idx, usage, typical, sound, "0")
				}
				phrasalverbs.add(item)
				myReadLine = r.readLine()
			}
			r.close()
			inputStream.close()

		} catch (e: Exception) {
			return null
		}

		return phrasalverbs
	}

	/**
	 * Builds the fixed list of essay lessons, each pointing at an asset text path under essay/,
	 * numbered 001 to 165 in list order. The IDs run in four contiguous blocks, 12287–12346,
	 * 12397–12422, 12473–12481 and 12582–12651, for 60 + 26 + 9 + 70 = 165 entries. This method
	 * never returns null even though the return type allows it.
	 */
	fun getEssayItems(): ArrayList<Lesson>? {
		val myitems = ArrayList<Lesson>()
		myitems.add(Lesson(12287,"ESSAY-",0,"","essay/001.txt",0,1))
		myitems.add(Lesson(12288,"ESSAY-",0,"","essay/002.txt",0,1))
		myitems.add(Lesson(12289,"ESSAY-",0,"","essay/003.txt",0,1))
        myitems.add(Lesson(12290,"ESSAY-",0,"","essay/004.txt",0,1))
        myitems.add(Lesson(12291,"ESSAY-",0,"","essay/005.txt",0,1))
		myitems.add(Lesson(12292,"ESSAY-",0,"","essay/006.txt",0,1))
		myitems.add(Lesson(12293,"ESSAY-",0,"","essay/007.txt",0,1))
		myitems.add(Lesson(12294,"ESSAY-",0,"","essay/008.txt",0,1))
		myitems.add(Lesson(12295,"ESSAY-",0,"","essay/009.txt",0,1))
		myitems.add(Lesson(12296,"ESSAY-",0,"","essay/010.txt",0,1))
		myitems.add(Lesson(12297,"ESSAY-",0,"","essay/011.txt",0,1))
		myitems.add(Lesson(12298,"ESSAY-",0,"","essay/012.txt",0,1))
		myitems.add(Lesson(12299,"ESSAY-",0,"","essay/013.txt",0,1))
		myitems.add(Lesson(12300,"ESSAY-",0,"","essay/014.txt",0,1))
		myitems.add(Lesson(12301,"ESSAY-",0,"","essay/015.txt",0,1))
		myitems.add(Lesson(12302,"ESSAY-",0,"","essay/016.txt",0,1))
		myitems.add(Lesson(12303,"ESSAY-",0,"","essay/017.txt",0,1))
		myitems.add(Lesson(12304,"ESSAY-",0,"","essay/018.txt",0,1))
		myitems.add(Lesson(12305,"ESSAY-",0,"","essay/019.txt",0,1))
		myitems.add(Lesson(12306,"ESSAY-",0,"","essay/020.txt",0,1))
		myitems.add(Lesson(12307,"ESSAY-",0,"","essay/021.txt",0,1))
		myitems.add(Lesson(12308,"ESSAY-",0,"","essay/022.txt",0,1))
		myitems.add(Lesson(12309,"ESSAY-",0,"","essay/023.txt",0,1))
		myitems.add(Lesson(12310,"ESSAY-",0,"","essay/024.txt",0,1))
		myitems.add(Lesson(12311,"ESSAY-",0,"","essay/025.txt",0,1))
		myitems.add(Lesson(12312,"ESSAY-",0,"","essay/026.txt",0,1))
		myitems.add(Lesson(12313,"ESSAY-",0,"","essay/027.txt",0,1))
		myitems.add(Lesson(12314,"ESSAY-",0,"","essay/028.txt",0,1))
		myitems.add(Lesson(12315,"ESSAY-",0,"","essay/029.txt",0,1))
		myitems.add(Lesson(12316,"ESSAY-",0,"","essay/030.txt",0,1))
		myitems.add(Lesson(12317,"ESSAY-",0,"","essay/031.txt",0,1))
		myitems.add(Lesson(12318,"ESSAY-",0,"","essay/032.txt",0,1))
		myitems.add(Lesson(12319,"ESSAY-",0,"","essay/033.txt",0,1))
		myitems.add(Lesson(12320,"ESSAY-",0,"","essay/034.txt",0,1))
		myitems.add(Lesson(12321,"ESSAY-",0,"","essay/035.txt",0,1))
		myitems.add(Lesson(12322,"ESSAY-",0,"","essay/036.txt",0,1))
		myitems.add(Lesson(12323,"ESSAY-",0,"","essay/037.txt",0,1))
		myitems.add(Lesson(12324,"ESSAY-",0,"","essay/038.txt",0,1))
		myitems.add(Lesson(12325,"ESSAY-",0,"","essay/039.txt",0,1))
		myitems.add(Lesson(12326,"ESSAY-",0,"","essay/040.txt",0,1))
		myitems.add(Lesson(12327,"ESSAY-",0,"","essay/041.txt",0,1))
		myitems.add(Lesson(12328,"ESSAY-",0,"","essay/042.txt",0,1))
		myitems.add(Lesson(12329,"ESSAY-",0,"","essay/043.txt",0,1))
		myitems.add(Lesson(12330,"ESSAY-",0,"","essay/044.txt",0,1))
		myitems.add(Lesson(12331,"ESSAY-",0,"","essay/045.txt",0,1))
		myitems.add(Lesson(12332,"ESSAY-",0,"","essay/046.txt",0,1))
		myitems.add(Lesson(12333,"ESSAY-",0,"","essay/047.txt",0,1))
		myitems.add(Lesson(12334,"ESSAY-",0,"","essay/048.txt",0,1))
		myitems.add(Lesson(12335,"ESSAY-",0,"","essay/049.txt",0,1))
		myitems.add(Lesson(12336,"ESSAY-",0,"","essay/050.txt",0,1))
		myitems.add(Lesson(12337,"ESSAY-",0,"","essay/051.txt",0,1))
		myitems.add(Lesson(12338,"ESSAY-",0,"","essay/052.txt",0,1))
		myitems.add(Lesson(12339,"ESSAY-",0,"","essay/053.txt",0,1))
		myitems.add(Lesson(12340,"ESSAY-",0,"","essay/054.txt",0,1))
		myitems.add(Lesson(12341,"ESSAY-",0,"","essay/055.txt",0,1))
		myitems.add(Lesson(12342,"ESSAY-",0,"","essay/056.txt",0,1))
		myitems.add(Lesson(12343,"ESSAY-",0,"","essay/057.txt",0,1))
		myitems.add(Lesson(12344,"ESSAY-",0,"","essay/058.txt",0,1))
		myitems.add(Lesson(12345,"ESSAY-",0,"","essay/059.txt",0,1))
		myitems.add(Lesson(12346,"ESSAY-",0,"","essay/060.txt",0,1))

		// IDs jump here (12346 to 12397) while the file numbers continue from 060 to 061, so the
		// ID and the file number do not follow each other.
		myitems.add(Lesson(12397,"ESSAY-",0,"","essay/061.txt",0,1))
		myitems.add(Lesson(12398,"ESSAY-",0,"","essay/062.txt",0,1))
		myitems.add(Lesson(12399,"ESSAY-",0,"","essay/063.txt",0,1))
		myitems.add(Lesson(12400,"ESSAY-",0,"","essay/064.txt",0,1))
		myitems.add(Lesson(12401,"ESSAY-",0,"","essay/065.txt",0,1))
		myitems.add(Lesson(12402,"ESSAY-",0,"","essay/066.txt",0,1))
		myitems.add(Lesson(12403,"ESSAY-",0,"","essay/067.txt",0,1))
		myitems.add(Lesson(12404,"ESSAY-",0,"","essay/068.txt",0,1))
		myitems.add(Lesson(12405,"ESSAY-",0,"","essay/069.txt",0,1))
		myitems.add(Lesson(12406,"ESSAY-",0,"","essay/070.txt",0,1))
		myitems.add(Lesson(12407,"ESSAY-",0,"","essay/071.txt",0,1))
		myitems.add(Lesson(12408,"ESSAY-",0,"","essay/072.txt",0,1))
		myitems.add(Lesson(12409,"ESSAY-",0,"","essay/073.txt",0,1))
		myitems.add(Lesson(12410,"ESSAY-",0,"","essay/074.txt",0,1))
		myitems.add(Lesson(12411,"ESSAY-",0,"","essay/075.txt",0,1))
		myitems.add(Lesson(12412,"ESSAY-",0,"","essay/076.txt",0,1))
		myitems.add(Lesson(12413,"ESSAY-",0,"","essay/077.txt",0,1))
		myitems.add(Lesson(12414,"ESSAY-",0,"","essay/078.txt",0,1))
		myitems.add(Lesson(12415,"ESSAY-",0,"","essay/079.txt",0,1))
		myitems.add(Lesson(12416,"ESSAY-",0,"","essay/080.txt",0,1))
		myitems.add(Lesson(12417,"ESSAY-",0,"","essay/081.txt",0,1))
		myitems.add(Lesson(12418,"ESSAY-",0,"","essay/082.txt",0,1))
		myitems.add(Lesson(12419,"ESSAY-",0,"","essay/083.txt",0,1))
		myitems.add(Lesson(12420,"ESSAY-",0,"","essay/084.txt",0,1))
		myitems.add(Lesson(12421,"ESSAY-",0,"","essay/085.txt",0,1))
		myitems.add(Lesson(12422,"ESSAY-",0,"","essay/086.txt",0,1))


		myitems.add(Lesson(12473,"ESSAY-",0,"","essay/087.txt",0,1))
		myitems.add(Lesson(12474,"ESSAY-",0,"","essay/088.txt",0,1))
		myitems.add(Lesson(12475,"ESSAY-",0,"","essay/089.txt",0,1))
		myitems.add(Lesson(12476,"ESSAY-",0,"","essay/090.txt",0,1))
		myitems.add(Lesson(12477,"ESSAY-",0,"","essay/091.txt",0,1))
		myitems.add(Lesson(12478,"ESSAY-",0,"","essay/092.txt",0,1))
		myitems.add(Lesson(12479,"ESSAY-",0,"","essay/093.txt",0,1))
		myitems.add(Lesson(12480,"ESSAY-",0,"","essay/094.txt",0,1))
		myitems.add(Lesson(12481,"ESSAY-",0,"","essay/095.txt",0,1))


		myitems.add(Lesson(12582,"ESSAY-",0,"","essay/096.txt",0,1))
		myitems.add(Lesson(12583,"ESSAY-",0,"","essay/097.txt",0,1))
		myitems.add(Lesson(12584,"ESSAY-",0,"","essay/098.txt",0,1))
		myitems.add(Lesson(12585,"ESSAY-",0,"","essay/099.txt",0,1))
		myitems.add(Lesson(12586,"ESSAY-",0,"","essay/100.txt",0,1))
		myitems.add(Lesson(12587,"ESSAY-",0,"","essay/101.txt",0,1))
		myitems.add(Lesson(12588,"ESSAY-",0,"","essay/102.txt",0,1))
		myitems.add(Lesson(12589,"ESSAY-",0,"","essay/103.txt",0,1))
		myitems.add(Lesson(12590,"ESSAY-",0,"","essay/104.txt",0,1))
		myitems.add(Lesson(12591,"ESSAY-",0,"","essay/105.txt",0,1))
		myitems.add(Lesson(12592,"ESSAY-",0,"","essay/106.txt",0,1))
		myitems.add(Lesson(12593,"ESSAY-",0,"","essay/107.txt",0,1))
		myitems.add(Lesson(12594,"ESSAY-",0,"","essay/108.txt",0,1))
		myitems.add(Lesson(12595,"ESSAY-",0,"","essay/109.txt",0,1))
		myitems.add(Lesson(12596,"ESSAY-",0,"","essay/110.txt",0,1))
		myitems.add(Lesson(12597,"ESSAY-",0,"","essay/111.txt",0,1))
		myitems.add(Lesson(12598,"ESSAY-",0,"","essay/112.txt",0,1))
		myitems.add(Lesson(12599,"ESSAY-",0,"","essay/113.txt",0,1))
		myitems.add(Lesson(12600,"ESSAY-",0,"","essay/114.txt",0,1))
		myitems.add(Lesson(12601,"ESSAY-",0,"","essay/115.txt",0,1))
		myitems.add(Lesson(12602,"ESSAY-",0,"","essay/116.txt",0,1))
		myitems.add(Lesson(12603,"ESSAY-",0,"","essay/117.txt",0,1))
		myitems.add(Lesson(12604,"ESSAY-",0,"","essay/118.txt",0,1))
		myitems.add(Lesson(12605,"ESSAY-",0,"","essay/119.txt",0,1))
		myitems.add(Lesson(12606,"ESSAY-",0,"","essay/120.txt",0,1))
		myitems.add(Lesson(12607,"ESSAY-",0,"","essay/121.txt",0,1))
		myitems.add(Lesson(12608,"ESSAY-",0,"","essay/122.txt",0,1))
		myitems.add(Lesson(12609,"ESSAY-",0,"","essay/123.txt",0,1))
		myitems.add(Lesson(12610,"ESSAY-",0,"","essay/124.txt",0,1))
		myitems.add(Lesson(12611,"ESSAY-",0,"","essay/125.txt",0,1))
		myitems.add(Lesson(12612,"ESSAY-",0,"","essay/126.txt",0,1))
		myitems.add(Lesson(12613,"ESSAY-",0,"","essay/127.txt",0,1))
		myitems.add(Lesson(12614,"ESSAY-",0,"","essay/128.txt",0,1))
		myitems.add(Lesson(12615,"ESSAY-",0,"","essay/129.txt",0,1))
		myitems.add(Lesson(12616,"ESSAY-",0,"","essay/130.txt",0,1))
		myitems.add(Lesson(12617,"ESSAY-",0,"","essay/131.txt",0,1))
		myitems.add(Lesson(12618,"ESSAY-",0,"","essay/132.txt",0,1))
		myitems.add(Lesson(12619,"ESSAY-",0,"","essay/133.txt",0,1))
		myitems.add(Lesson(12620,"ESSAY-",0,"","essay/134.txt",0,1))
		myitems.add(Lesson(12621,"ESSAY-",0,"","essay/135.txt",0,1))
		myitems.add(Lesson(12622,"ESSAY-",0,"","essay/136.txt",0,1))
		myitems.add(Lesson(12623,"ESSAY-",0,"","essay/137.txt",0,1))
		myitems.add(Lesson(12624,"ESSAY-",0,"","essay/138.txt",0,1))
		myitems.add(Lesson(12625,"ESSAY-",0,"","essay/139.txt",0,1))
		myitems.add(Lesson(12626,"ESSAY-",0,"","essay/140.txt",0,1))
		myitems.add(Lesson(12627,"ESSAY-",0,"","essay/141.txt",0,1))
		myitems.add(Lesson(12628,"ESSAY-",0,"","essay/142.txt",0,1))
		myitems.add(Lesson(12629,"ESSAY-",0,"","essay/143.txt",0,1))
		myitems.add(Lesson(12630,"ESSAY-",0,"","essay/144.txt",0,1))
		myitems.add(Lesson(12631,"ESSAY-",0,"","essay/145.txt",0,1))
		myitems.add(Lesson(12632,"ESSAY-",0,"","essay/146.txt",0,1))
		myitems.add(Lesson(12633,"ESSAY-",0,"","essay/147.txt",0,1))
		myitems.add(Lesson(12634,"ESSAY-",0,"","essay/148.txt",0,1))
		myitems.add(Lesson(12635,"ESSAY-",0,"","essay/149.txt",0,1))
		myitems.add(Lesson(12636,"ESSAY-",0,"","essay/150.txt",0,1))
		myitems.add(Lesson(12637,"ESSAY-",0,"","essay/151.txt",0,1))
		myitems.add(Lesson(12638,"ESSAY-",0,"","essay/152.txt",0,1))
		myitems.add(Lesson(12639,"ESSAY-",0,"","essay/153.txt",0,1))
		myitems.add(Lesson(12640,"ESSAY-",0,"","essay/154.txt",0,1))
		myitems.add(Lesson(12641,"ESSAY-",0,"","essay/155.txt",0,1))
		myitems.add(Lesson(12642,"ESSAY-",0,"","essay/156.txt",0,1))
		myitems.add(Lesson(12643,"ESSAY-",0,"","essay/157.txt",0,1))
		myitems.add(Lesson(12644,"ESSAY-",0,"","essay/158.txt",0,1))
		myitems.add(Lesson(12645,"ESSAY-",0,"","essay/159.txt",0,1))
		myitems.add(Lesson(12646,"ESSAY-",0,"","essay/160.txt",0,1))
		myitems.add(Lesson(12647,"ESSAY-",0,"","essay/161.txt",0,1))
		myitems.add(Lesson(12648,"ESSAY-",0,"","essay/162.txt",0,1))
		myitems.add(Lesson(12649,"ESSAY-",0,"","essay/163.txt",0,1))
		myitems.add(Lesson(12650,"ESSAY-",0,"","essay/164.txt",0,1))
		myitems.add(Lesson(12651,"ESSAY-",0,"","essay/165.txt",0,1))

		// Every placeholder title is replaced by "Essay N" based on list position, so the 61st
		// entry (ID 12397) becomes "Essay 61"; reordering the adds renumbers the titles.
		var title: String
		var i = 0
		for (article in myitems) {
			i++
			title = "Essay $i"
			article.setTitle(title)
		}
		return myitems
	}

	/**
	 * Returns the first 52 entries of the essay list, IDs 12287 to 12338 with files 001 to 052,
	 * titled "Essay 1" to "Essay 52" by position.
	 */
	fun getLessonItems(): ArrayList<Lesson> {
		val myitems: ArrayList<Lesson> = ArrayList<Lesson>()
		myitems.add(Lesson(12287,"ESSAY-",0,"","essay/001.txt",0,1))
		myitems.add(Lesson(12288,"ESSAY-",0,"","essay/002.txt",0,1))
		myitems.add(Lesson(12289,"ESSAY-",0,"","essay/003.txt",0,1))
		myitems.add(Lesson(12290,"ESSAY-",0,"","essay/004.txt",0,1))
		myitems.add(Lesson(12291,"ESSAY-",0,"","essay/005.txt",0,1))
		myitems.add(Lesson(12292,"ESSAY-",0,"","essay/006.txt",0,1))
		myitems.add(Lesson(12293,"ESSAY-",0,"","essay/007.txt",0,1))
		myitems.add(Lesson(12294,"ESSAY-",0,"","essay/008.txt",0,1))
		myitems.add(Lesson(12295,"ESSAY-",0,"","essay/009.txt",0,1))
		myitems.add(Lesson(12296,"ESSAY-",0,"","essay/010.txt",0,1))
		myitems.add(Lesson(12297,"ESSAY-",0,"","essay/011.txt",0,1))
		myitems.add(Lesson(12298,"ESSAY-",0,"","essay/012.txt",0,1))
		myitems.add(Lesson(12299,"ESSAY-",0,"","essay/013.txt",0,1))
		myitems.add(Lesson(12300,"ESSAY-",0,"","essay/014.txt",0,1))
		myitems.add(Lesson(12301,"ESSAY-",0,"","essay/015.txt",0,1))
		myitems.add(Lesson(12302,"ESSAY-",0,"","essay/016.txt",0,1))
		myitems.add(Lesson(12303,"ESSAY-",0,"","essay/017.txt",0,1))
		myitems.add(Lesson(12304,"ESSAY-",0,"","essay/018.txt",0,1))
		myitems.add(Lesson(12305,"ESSAY-",0,"","essay/019.txt",0,1))
		myitems.add(Lesson(12306,"ESSAY-",0,"","essay/020.txt",0,1))
		myitems.add(Lesson(12307,"ESSAY-",0,"","essay/021.txt",0,1))
		myitems.add(Lesson(12308,"ESSAY-",0,"","essay/022.txt",0,1))
		myitems.add(Lesson(12309,"ESSAY-",0,"","essay/023.txt",0,1))
		myitems.add(Lesson(12310,"ESSAY-",0,"","essay/024.txt",0,1))
		myitems.add(Lesson(12311,"ESSAY-",0,"","essay/025.txt",0,1))
		myitems.add(Lesson(12312,"ESSAY-",0,"","essay/026.txt",0,1))
		myitems.add(Lesson(12313,"ESSAY-",0,"","essay/027.txt",0,1))
		myitems.add(Lesson(12314,"ESSAY-",0,"","essay/028.txt",0,1))
		myitems.add(Lesson(12315,"ESSAY-",0,"","essay/029.txt",0,1))
		myitems.add(Lesson(12316,"ESSAY-",0,"","essay/030.txt",0,1))
		myitems.add(Lesson(12317,"ESSAY-",0,"","essay/031.txt",0,1))
		myitems.add(Lesson(12318,"ESSAY-",0,"","essay/032.txt",0,1))
		myitems.add(Lesson(12319,"ESSAY-",0,"","essay/033.txt",0,1))
		myitems.add(Lesson(12320,"ESSAY-",0,"","essay/034.txt",0,1))
		myitems.add(Lesson(12321,"ESSAY-",0,"","essay/035.txt",0,1))
		myitems.add(Lesson(12322,"ESSAY-",0,"","essay/036.txt",0,1))
		myitems.add(Lesson(12323,"ESSAY-",0,"","essay/037.txt",0,1))
		myitems.add(Lesson(12324,"ESSAY-",0,"","essay/038.txt",0,1))
		myitems.add(Lesson(12325,"ESSAY-",0,"","essay/039.txt",0,1))
		myitems.add(Lesson(12326,"ESSAY-",0,"","essay/040.txt",0,1))
		myitems.add(Lesson(12327,"ESSAY-",0,"","essay/041.txt",0,1))
		myitems.add(Lesson(12328,"ESSAY-",0,"","essay/042.txt",0,1))
		myitems.add(Lesson(12329,"ESSAY-",0,"","essay/043.txt",0,1))
		myitems.add(Lesson(12330,"ESSAY-",0,"","essay/044.txt",0,1))
		myitems.add(Lesson(12331,"ESSAY-",0,"","essay/045.txt",0,1))
		myitems.add(Lesson(12332,"ESSAY-",0,"","essay/046.txt",0,1))
		myitems.add(Lesson(12333,"ESSAY-",0,"","essay/047.txt",0,1))
		myitems.add(Lesson(12334,"ESSAY-",0,"","essay/048.txt",0,1))
		myitems.add(Lesson(12335,"ESSAY-",0,"","essay/049.txt",0,1))
		myitems.add(Lesson(12336,"ESSAY-",0,"","essay/050.txt",0,1))
		myitems.add(Lesson(12337,"ESSAY-",0,"","essay/051.txt",0,1))
		myitems.add(Lesson(12338,"ESSAY-",0,"","essay/052.txt",0,1))
		var title: String
		var i = 0
		for (article in myitems) {
			i++
			title = "Essay $i"
			article.setTitle(title)
		}
		return myitems
	}

	/**
	 * Builds 34 IELTS task 1 lessons, IDs 30070 to 30103 pointing at ieltstask1/001.txt to
	 * 034.txt, then retitles them "Lesson 1" to "Lesson 34" by position.
	 */
	fun getIeltsTask1Items(): ArrayList<Lesson> {
		val myitems: ArrayList<Lesson> = ArrayList<Lesson>()
		myitems.add(Lesson(30070,"Lesson ",0,"","ieltstask1/001.txt",0,1))
		myitems.add(Lesson(30071,"Lesson ",0,"","ieltstask1/002.txt",0,1))
		myitems.add(Lesson(30072,"Lesson ",0,"","ieltstask1/003.txt",0,1))
		myitems.add(Lesson(30073,"Lesson ",0,"","ieltstask1/004.txt",0,1))
		myitems.add(Lesson(30074,"Lesson ",0,"","ieltstask1/005.txt",0,1))
		myitems.add(Lesson(30075,"Lesson ",0,"","ieltstask1/006.txt",0,1))
		myitems.add(Lesson(30076,"Lesson ",0,"","ieltstask1/007.txt",0,1))
		myitems.add(Lesson(30077,"Lesson ",0,"","ieltstask1/008.txt",0,1))
		myitems.add(Lesson(30078,"Lesson ",0,"","ieltstask1/009.txt",0,1))
		myitems.add(Lesson(30079,"Lesson ",0,"","ieltstask1/010.txt",0,1))
		myitems.add(Lesson(30080,"Lesson ",0,"","ieltstask1/011.txt",0,1))
		myitems.add(Lesson(30081,"Lesson ",0,"","ieltstask1/012.txt",0,1))
		myitems.add(Lesson(30082,"Lesson ",0,"","ieltstask1/013.txt",0,1))
		myitems.add(Lesson(30083,"Lesson ",0,"","ieltstask1/014.txt",0,1))
		myitems.add(Lesson(30084,"Lesson ",0,"","ieltstask1/015.txt",0,1))
		myitems.add(Lesson(30085,"Lesson ",0,"","ieltstask1/016.txt",0,1))
		myitems.add(Lesson(30086,"Lesson ",0,"","ieltstask1/017.txt",0,1))
		myitems.add(Lesson(30087,"Lesson ",0,"","ieltstask1/018.txt",0,1))
		myitems.add(Lesson(30088,"Lesson ",0,"","ieltstask1/019.txt",0,1))
		myitems.add(Lesson(30089,"Lesson ",0,"","ieltstask1/020.txt",0,1))
		myitems.add(Lesson(30090,"Lesson ",0,"","ieltstask1/021.txt",0,1))
		myitems.add(Lesson(30091,"Lesson ",0,"","ieltstask1/022.txt",0,1))
		myitems.add(Lesson(30092,"Lesson ",0,"","ieltstask1/023.txt",0,1))
		myitems.add(Lesson(30093,"Lesson ",0,"","ieltstask1/024.txt",0,1))
		myitems.add(Lesson(30094,"Lesson ",0,"","ieltstask1/025.txt",0,1))
		myitems.add(Lesson(30095,"Lesson ",0,"","ieltstask1/026.txt",0,1))
		myitems.add(Lesson(30096,"Lesson ",0,"","ieltstask1/027.txt",0,1))
		myitems.add(Lesson(30097,"Lesson ",0,"","ieltstask1/028.txt",0,1))
		myitems.add(Lesson(30098,"Lesson ",0,"","ieltstask1/029.txt",0,1))
		myitems.add(Lesson(30099,"Lesson ",0,"","ieltstask1/030.txt",0,1))
		myitems.add(Lesson(30100,"Lesson ",0,"","ieltstask1/031.txt",0,1))
		myitems.add(Lesson(30101,"Lesson ",0,"","ieltstask1/032.txt",0,1))
		myitems.add(Lesson(30102,"Lesson ",0,"","ieltstask1/033.txt",0,1))
		myitems.add(Lesson(30103,"Lesson ",0,"","ieltstask1/034.txt",0,1))
		var title: String
		var i = 0
		for (article in myitems) {
			i++
			title = "Lesson $i"
			article.setTitle(title)
		}
		return myitems
	}

	/**
	 * Reads the phoneme asset, laid out as id|symbol|group, and keeps only vowels (group "v") when
	 * pIsVowel is true, or consonants (group "c") otherwise, compared after trimming and ignoring
	 * case. Any bad line, including a blank one that has no third field, makes the method return
	 * null.
	 */
	fun loadPhonemicWords(pContext: Context, pIsVowel: Boolean): ArrayList<PhonemeGroup>? {

		val phonemes = ArrayList<PhonemeGroup>()
		try {
			var phonemicGp: String
			val inputStream = pContext.assets.open("db/phonemic.txt")
			BufferedReader(InputStreamReader(inputStream)).use { r ->
			var myReadLine = r.readLine()
			var conditionValid: Boolean
			while (myReadLine != null) {
				val words = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()

				phonemicGp = words[2].trim({ it <= ' ' })
				conditionValid = if (pIsVowel) {
					phonemicGp.equals("v", ignoreCase = true)
				} else {
					phonemicGp.equals("c", ignoreCase = true)
				}
				if (!conditionValid) {
					myReadLine = r.readLine()
					continue
				}
				// The stored fields are the raw split values: id is parsed without trimming, so "
				// 3" throws, and the group is kept with any surrounding spaces even though the
				// filter compared a trimmed copy.
				phonemes.add(
					PhonemeGroup(
						words[0].toInt(),
						words[1],
						words[2]
					)
				)
				myReadLine = r.readLine()
			}
			}

		} catch (e: Exception) {
			return null
		}

		return phonemes
	}

	/**
	 * Loads a drawable resource into view through Glide at a fixed width and height, showing the
	 * loading drawable both while loading and on error. Any exception, including the one from a
	 * null view hitting !!, is swallowed, so nothing appears and the caller is not told.
	 */
	fun loadImage(context: Context, view: ImageView?, resId: Int, width: Int, height: Int) {
		try {
			Glide.with(context)
				.load(resId)
				.apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
				.into(view!!)
		} catch (ex: Exception) {

		}
	}

	/**
	 * Shows a one-button message dialog with the app fonts and a height given in dp, and returns
	 * it so the caller can dismiss it or attach listeners. The OK button only dismisses.
	 */
	fun showInfoDialog(context: Context, message:String, dlgHeightDp: Int) : Dialog {
		val dialog = Dialog(context, R.style.CustomDialog)
		dialog.setContentView(R.layout.custom_info_dialog)
		val tvMessage = dialog.findViewById<TextView>(R.id.message)
		tvMessage.typeface = TypefaceCache.loadTypeface(regularFont, context)
		tvMessage.text = message
		val button = dialog.findViewById<Button>(R.id.btnYES)
		button.typeface = TypefaceCache.loadTypeface(semiBoldFont, context)

		val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
		val params = rel.layoutParams
		// The layout params object is changed in place before show(), so the first layout pass
		// uses the new height without calling setLayoutParams.
		params.height = dpToPx(context, dlgHeightDp)  
		// A transparent window background lets the custom layout's own shape show instead of the
		// default dialog frame.
		dialog.window?.setBackgroundDrawable((ColorDrawable(Color.TRANSPARENT)))
		dialog.show()
		button.setOnClickListener {
			dialog.dismiss()   
		}
		return dialog
	}

	/**
	 * Shows a two-button confirmation with an icon chosen by dlgType and a dp height, and returns
	 * the dialog. Only the No button is wired here (it dismisses). The caller must find btnYES in
	 * the returned dialog and attach its own handler, or Yes does nothing.
	 */
	fun showConfirmDialog(context: Context, message:String, dlgType: DialogType, dlgHeightDp: Int) : Dialog {
		val dialog = Dialog(context, R.style.CustomDialog)
		dialog.setContentView(R.layout.dialog_confirm)
		val tvMessage = dialog.findViewById<TextView>(R.id.message)
		tvMessage.typeface = TypefaceCache.loadTypeface(regularFont, context)
		tvMessage.text = message
		val btnYes = dialog.findViewById<TextView>(R.id.btnYES)
		btnYes.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, context)
		val btnNo = dialog.findViewById<TextView>(R.id.btnNO)
		btnNo.typeface = TypefaceCache.loadTypeface(AppSettings.semiBoldFont, context)
		btnNo.setOnClickListener {
			dialog.dismiss()
		}
		val iv = dialog.findViewById<ImageView>(R.id.icon)
		// The "passed" icon is the default and stays for SUCCESSFUL; the checks below replace it
		// for WARNING and QUESTION.
		iv.setBackgroundResource(R.drawable.passed)
		if(dlgType == DialogType.WARNING) {
			iv.setBackgroundResource(R.drawable.warning)
		} else if(dlgType == DialogType.QUESTION) {
			iv.setBackgroundResource(R.drawable.question)
		}

		val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
		val params = rel.layoutParams
		params.height = dpToPx(context, dlgHeightDp) 

		dialog.window?.setBackgroundDrawable((ColorDrawable(Color.TRANSPARENT)))
		dialog.show()
		return dialog
	}

	/**
	 * commit() writes synchronously on the calling thread; its boolean result is ignored, so a
	 * failed write goes unnoticed.
	 */
	fun setDictGuideShown(context: Context, flag: Boolean) {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		val editor = settings.edit()
		editor.putBoolean(AppSettings.dictGuidePrefKey, flag)
		editor.commit()
	}

	/**
	 * Returns 0 for a name that was never stored, so a stored 0 cannot be told apart from a
	 * missing value.
	 */
	fun getPrefInt(context: Context, pPrefDataName: String): Int {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		var value = 0
		if (settings.contains(pPrefDataName)) {
			value = settings.getInt(pPrefDataName, 0)
		}
		return value
	}

	/**
	 * Writes synchronously with commit(), like setDictGuideShown, and ignores the result.
	 */
	fun setPrefInt(context: Context, pPrefDataName: String, value: Int) {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		val editor = settings.edit()
		editor.putInt(pPrefDataName, value)
		editor.commit()
	}

	/**
	 * Reads example lines, laid out as id|text, from the asset "phonemic/<position>.e.txt", for
	 * example phonemic/3.e.txt when position is 3. A missing file or a malformed line returns
	 * null.
	 */
	fun loadPhonemicEnglish(pContext: Context, position: Int): ArrayList<ExampleEntry>? {
		val list = ArrayList<ExampleEntry>()
		try {
			val inputStream = pContext.assets.open("phonemic/${position}.e.txt")
			BufferedReader(InputStreamReader(inputStream)).use { r ->

			var myReadLine = r.readLine()
			while (myReadLine != null) {
				val vals = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()
				list.add(
					ExampleEntry(
						vals[0].toInt(),
						vals[1]
					)
				)
				myReadLine = r.readLine()
			}
			}
		} catch (e: Exception) {
			return null
		}
		return list
	}

	/**
	 * Same format and failure rules as loadPhonemicEnglish, reading "phonemic/<position>.pe.txt"
	 * instead.
	 */
	fun loadPhonemicPronounced(pContext: Context, position: Int): ArrayList<ExampleEntry>? {
		val list = ArrayList<ExampleEntry>()
		try {
			val inputStream = pContext.assets.open("phonemic/${position}.pe.txt")
			BufferedReader(InputStreamReader(inputStream)).use { r ->
			var myReadLine = r.readLine()

			while (myReadLine != null) {
				val vals =
					myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
						.toTypedArray()
				list.add(
					ExampleEntry(
						vals[0].toInt(),
						vals[1]
					)
				)
				myReadLine = r.readLine()
			}
			}
		} catch (e: Exception) {
			return null
		}
		return list
	} 

	/**
	 * Splits text with the US English sentence rules of BreakIterator. Each piece keeps its
	 * trailing spaces, so joining the list gives back the original text: "Hi there. How are you?"
	 * yields "Hi there. " and "How are you?". Empty text gives an empty list, because next()
	 * returns DONE at once.
	 */
	fun splitSentences(text: String): ArrayList<String> {
		val listString = ArrayList<String>()
		val boundary = BreakIterator.getSentenceInstance(Locale.US)
		boundary.setText(text)
		var start = boundary.first()
		var end = boundary.next()
		var sntc = ""
		while (end != BreakIterator.DONE) {
			sntc = text.substring(start,end)
			listString.add(sntc)
			start = end
			end = boundary.next()
		}
		return listString
	}

	/**
	 * Splits on whitespace runs without trimming first: " a b" yields "", "a" and "b", while
	 * trailing empties are dropped, so "" gives an empty array.
	 */
	fun splitWords(text: String): Array<String> = text.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

	fun getLessonCountLimit() = lessonCountLimit

	fun getConversationCountLimit() = conversationCountLimit

	fun getHardLevel(): Int {
		return hardLevel
	}

	fun getEasyLevel(): Int {
		return easyLevel
	}

	/**
	 * Reads one name per line and normalizes each with lowercase then capitalizeSentence, so
	 * "JOHN" becomes "John". A blank line makes capitalizeSentence throw, and the catch turns the
	 * whole load into null.
	 */
	fun loadNames(pContext: Context, pFirstName: Boolean): ArrayList<String>? {
		val data = ArrayList<String>()
		try {
			val filename: String = if (pFirstName) {
				"surnames.txt"
			} else {
				"names.txt"
			}
			val inputStream = pContext.assets.open("db/$filename")
			BufferedReader(InputStreamReader(inputStream)).use { r ->
			var myReadLine = r.readLine()
			var name: String
			while (myReadLine != null) {
				name = myReadLine.lowercase(Locale.getDefault())
				data.add(AppSettings.capitalizeSentence(name))
				myReadLine = r.readLine()
			}
			}

		} catch (e: Exception) {
			return null
		}
		return data
	}
	 
	/**
	 * Reads "voa_conversations/c.<pDifficulty>.txt", laid out as id|topic code|topic name|optional
	 * audio, skipping // comments and blank lines. The topic code is parsed as an integer directly
	 * rather than looked up by key, the topic name is passed as the lesson title, and pDifficulty
	 * is stored as the level. Any error shows an alert and returns null.
	 */
	fun loadVoaConversations(pContext: Context, pDifficulty: Int): ArrayList<Lesson>? {
		try {

			val assetFile = "voa_conversations/c.${pDifficulty}.txt" 
			if(topicCodes == null) {
				populateTopicCodes()
			}
			
			val myitems = ArrayList<Lesson>()
			val inputStream = pContext.assets.open(assetFile)
			val r = BufferedReader(InputStreamReader(inputStream))  
			var myReadLine = r.readLine()
			while (myReadLine != null) {
				if (myReadLine.trim { it <= ' '} .startsWith("//")) {
					myReadLine = r.readLine()
					continue
				}
				if (myReadLine.trim({ it <= ' ' }) .isEmpty()) {
					myReadLine = r.readLine()
					continue
				}
				val words = myReadLine.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()

				val lessonId = words[0].trim { it <= ' ' }.toInt()
				val topicCode = words[1].trim({ it <= ' ' }).toInt()
				val topicName = words[2].trim({ it <= ' ' })
				// The fourth field is optional and kept untrimmed; a line with three fields gets
				// an empty audio file name.
				val audioFile = if(words.size >= 4) words[3] else ""
				val lesson = Lesson(lessonId, topicName, topicCode, "", audioFile, 0, pDifficulty)
				myitems.add(lesson)
				myReadLine = r.readLine()
			}

			r.close()
			inputStream.close()
			return myitems
		} catch (ex: Exception) {
			showErrorAlert(pContext, "lessonid")
			return null
		}
	}


	/**
	 * Overwrites, or creates, a file directly under filesDir with the given text. IOExceptions are
	 * swallowed, so a name whose parent folders do not exist fails without any sign to the caller.
	 */
	fun writeTextFile(pContext: Context, pFileName: String, pTextToWrite: String) {
		try {
			val file = File(pContext.filesDir.path + File.separator + pFileName)
			val fileWriter = FileWriter(file).buffered()
			fileWriter.write(pTextToWrite)
			fileWriter.close()
		} catch (ex: IOException) {

		}
	}

	// reads a text file stored directly in filesDir
	fun readFileText(pContext: Context, pFileName: String): String {
		// Stays empty when the file is missing or unreadable, so a missing file and an empty one
		// return the same result; File.readText decodes as UTF-8.
		var textToRead = ""
		try {
			val file = File(pContext.filesDir.path + File.separator + pFileName)
			textToRead = file.readText()
		} catch (ex: Exception) {

		}
		return textToRead
	}

	/**
	 * Reads a whole asset into a UTF-8 string by sizing the buffer from available() and doing a
	 * single read. Returns an empty string when opening or reading throws an IOException.
	 */
	fun readAssetText(pContext: Context, pFileName: String): String {
		var text = ""
		try {
			val inputStream = pContext.assets.open(pFileName)
			val size: Int = inputStream.available()
			val buffer = ByteArray(size)
			inputStream.read(buffer)
			inputStream.close()
			text = String(buffer, Charsets.UTF_8)
		} catch (ex: IOException) {
			return text
		}
		return text
	} 

	/**
	 * Both ends are inclusive: (3, 5) calls nextInt(3), giving 0 to 2, plus 3, for 3 to 5. When
	 * end is less than start, nextInt receives a bound of 0 or less and throws
	 * IllegalArgumentException. A new Random is made on every call.
	 */
	fun randomInRange(start: Int, end: Int) = Random().nextInt(end - start + 1) + start

	/**
	 * Only single-digit values get a leading zero: 7 becomes "07", while 12 and 123 stay as they
	 * are.
	 */
	fun padTwoDigits(value: Int): String {
		return if (value < 10) "0$value" else value.toString()
	}

	/**
	 * Returns everything after the last '/': "a/b/c.mp3" gives "c.mp3". With no slash, lastIndexOf
	 * returns -1, so the whole string comes back; a trailing slash gives an empty string, and
	 * query strings are kept.
	 */
	fun getFileNameFromUrl(pURL: String): String {
		return pURL.substring(pURL.lastIndexOf('/') + 1, pURL.length)
	}

	fun setStreamingEnabled(enabled: Boolean) {
		streamingEnabled = enabled
	}

	fun isStreamingEnabled(): Boolean {
		return streamingEnabled
	}

	fun setShowingTip(isShowing: Boolean) {
		showingTip = isShowing
	}

	fun setFixedDataLoaded(isLoaded: Boolean) {
		fixedDataLoaded = isLoaded
	}

	fun setWordDataLoaded(isLoaded: Boolean) {
		wordDataLoaded = isLoaded
	}

	/**
	 * Each init builds a VocabDatabase at a fixed file name directly under filesDir, with version
	 * 1, and stores it in the matching field; the getters below return whatever was last stored,
	 * or null before the first init.
	 */
	fun initWordsDb(pContext: Context) {
		val dbPath = pContext.filesDir.path + File.separator + "words1.db"
		wordsDb = VocabDatabase(pContext, dbPath, null, 1)
	}

	fun initDynamicDb(pContext: Context) {
		val dbPath = pContext.filesDir.path + File.separator + VocabDatabase.dbName()
		dynamicDb = VocabDatabase(pContext, dbPath, null,  1)
	}

	fun initDataDb(pContext: Context) {
		val dbPath = pContext.filesDir.path + File.separator + "data4.db"
		dataDb = VocabDatabase(pContext, dbPath, null,  1)
	}

	fun initFixedDb(pContext: Context) {
		val dbPath = pContext.filesDir.path + File.separator + "fixeddata7.db"
		fixedDb = VocabDatabase(pContext, dbPath, null,  1)
	}

	fun getDataDb(): VocabDatabase? {
		return dataDb
	}

	/**
	 * Returns the database opened by initWordsDb.
	 */
	fun getDynamicDb(): VocabDatabase? {
		return wordsDb
	}

	/**
	 * Returns the database opened by initDynamicDb.
	 */
	fun getFixedDb(): VocabDatabase? {
		return dynamicDb
	}

	/**
	 * Returns the database opened by initFixedDb.
	 */
	fun getLessonsDb(): VocabDatabase? {
		return fixedDb
	}

	fun getWordsDb(): VocabDatabase? {
		return fixedDb
	}

	/**
	 * Returns false when there is no active network, because activeNetworkInfo is then null;
	 * otherwise it reports whether that network is currently connected.
	 */
	fun isNetworkConnected(pContext: Context): Boolean {
		val cm = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val nwi = cm.activeNetworkInfo
		return nwi != null && nwi.isConnected
	}

	fun isShowingTip(): Boolean {
		return showingTip
	}

	/**
	 * Returns dictionaryApiUrl. apiBaseUrl is returned by getApiUrl.
	 */
	fun getDictionaryApiUrl() : String {
		return dictionaryApiUrl
	}

	fun getVersionTrackingUrl() : String {
		return versionTrackingUrl
	}

	fun getApiUrl() : String {
		return apiBaseUrl

	}

	fun getArticlesApiUrl() : String {
		return articlesApiUrl
	}

	/**
	 * Returns the stored white-text flag, or false when it has never been written.
	 */
	fun getWhiteTextFlag(context: Context) : Boolean {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		var value = false
		if (settings.contains(AppSettings.whiteTextPrefKey)) {
			value = settings.getBoolean(AppSettings.whiteTextPrefKey, false)
		}
		return value
	}

	fun getAudioPrefix() : String {
		return voicePrefix
	}

	fun getPhoneticValueKey(): String {
		return pvKey
	}

	fun getTalkFolder(): String {
		return talkFolder
	}

	fun getTalkRecordingFolder(): String {
		return talkRecordingFolder
	}

	/**
	 * Writes synchronously with commit() and ignores the result.
	 */
	fun setWhiteTextFlag(context: Context, isWhite: Boolean) {
		val settings = context.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
		val editor = settings.edit()
		editor.putBoolean(AppSettings.whiteTextPrefKey, isWhite)
		editor.commit()
	}

	/**
	 * Creates the recordings folder, ELPFILES/Recordings, under the app's external files
	 * directory, along with any missing parents. getExternalFilesDir returns null when shared
	 * storage is unavailable, and the !! then throws. The result of mkdirs is ignored.
	 */
	fun createDownloadFolder(pContext: Context) : Unit {
		val path = pContext.getExternalFilesDir(null)!!
		val fname = path.path + File.separator + recordingsFolder
		val folder = File(fname)
		if(!folder.exists()) {
			folder.mkdirs()
		}
	}

	/**
	 * Builds a new map from topic display names to the same numeric codes that populateTopicCodes
	 * uses; codes 20 and 25 have no name here. Each call builds a fresh map.
	 */
	fun topicNameMap() : HashMap<String, Int> {
		val topics = HashMap<String, Int>()
		topics["Smalltalks"] = 2
		topics["Travel and Transport"] = 3
		topics["House and Home"] = 4
		topics["Bank"] = 5
		topics["Media"] = 6
		topics["Work and Job"] = 7
		topics["Services"] = 8
		topics["Education"] = 9
		topics["Law and Crime"] = 10
		topics["Health"] = 11
		topics["Relationships"] = 12
		topics["Hobbies and Interests"] = 13
		topics["Fashion - Clothes"] = 15
		topics["Science and Technology"] = 16
		topics["Tourism and Attractions"] = 17
		topics["Times"] = 18
		topics["Arrangements"] = 19
		topics["Society"] = 21
		topics["Sports and Fitness"] = 22
		topics["Food and Drink"] = 23
		topics["People and Lifestyle"] = 24
		topics["Environment - Weather - Climate"] = 14
		topics["Special Events"] = 26
		topics["Shopping"] = 1
		return topics

	}

	/**
	 * Builds the topic menu entries, each with its code from topicCodes, title, sample phrases,
	 * drawable and color, in a fixed display order. With numOfSentences above 1 the list has 21
	 * entries; otherwise the Work and Law entries are left out, giving 19. Every key used must
	 * exist in topicCodes, or !! throws.
	 */
	fun getTopics(numOfSentences: Int) : ArrayList<ListEntry> {
		val items = ArrayList<ListEntry>()
		if(topicCodes == null) {
			populateTopicCodes()
		}
		var topicCode = topicCodes!!["EDUCATION"]!!
		var entry = ListEntry(topicCode,"Education","Register a subject, Pass an exam with flying colors, Studying together,...",
				R.drawable.education_topic, Color.rgb(17,203,165))
		items.add(entry)

		topicCode = topicCodes!!["HOUSE_HOME"]!!
		entry = ListEntry(topicCode,"House and Home","Help out with housework, Cleaning the couch, Broken microwave,...",
				R.drawable.house_topic, Color.rgb(39,156,170))
		items.add(entry)

		// Shopping uses the SHOPPINGTOPIC key, code 1, not the SHOPPING key, which maps to 999.
		topicCode = topicCodes!!["SHOPPINGTOPIC"]!!
		entry = ListEntry(topicCode,"Shopping","A crowded mall, A hard bargain, Promotion...",
				R.drawable.shopping_topic, Color.rgb(249,69,32))
		items.add(entry)

		topicCode = topicCodes!!["SMALLTALKS"]!!
		entry = ListEntry(topicCode,"Small Talks","Living on the moon, Social networking, Nuclear programs...",
				R.drawable.smalltalks_topic, Color.rgb(73,159,247))
		items.add(entry)

		topicCode = topicCodes!!["TRAVEL_TRANSPORT"]!!
		entry = ListEntry(topicCode,"Travel and Transport","On the bus, Travelling by plane, Missing the train to...",
				R.drawable.travel_topic, Color.rgb(245,171,27))
		items.add(entry)

		topicCode = topicCodes!!["BANK"]!!
		entry = ListEntry(topicCode,"Money - Business","Spending millions of dollars, The stock market, How is your business?...",
				R.drawable.bank_topic, Color.rgb(101,195,152))
		items.add(entry)

		topicCode = topicCodes!!["MEDIA"]!!
		entry = ListEntry(topicCode,"Media","A video clip, Watching TV, An advertisement,...",
				R.drawable.media_topic, Color.rgb(218,132,239))
		items.add(entry)

		// Work and Jobs is added in this slot, and Law below, only for more than one sentence, so
		// their positions shift the rest of the list when they are present.
		if(numOfSentences > 1) {
			topicCode = topicCodes!!["WORK_JOBS"]!!
			entry = ListEntry(topicCode,"Work and Jobs","Being a pilot, Find a job, Preparing for an interview...",
					R.drawable.work_topic, Color.rgb(237,140,62))
			items.add(entry)
		}

		topicCode = topicCodes!!["SERVICES"]!!
		entry = ListEntry(topicCode,"Services","Booking a reservation, Where is the restroom?, At a hotel...",
				R.drawable.restaurant_topic, Color.rgb(252,89,104))
		items.add(entry)

		if(numOfSentences > 1) {
			topicCode = topicCodes!!["CRIME"]!!
			entry = ListEntry(topicCode, "Law/Rule/Security", "A terrible accident, A robbery, Investigation,...",
					R.drawable.crime_topic, Color.rgb(109,118,110))
			items.add(entry)
		}

		topicCode = topicCodes!!["HEALTH"]!!
		entry = ListEntry(topicCode,"Health","Organic Products, A sore throat, A stomachache,...",
				R.drawable.health_topic, Color.rgb(200,70,137))
		items.add(entry)

		topicCode = topicCodes!!["HOBBIES"]!!
		entry = ListEntry(topicCode,"Hobbies","Lily likes drawing, Spare time activities, Getting a tattoo,...",
				R.drawable.hobbies_topic, Color.rgb(238,118,107))
		items.add(entry)

		topicCode = topicCodes!!["CLOTHES"]!!
		entry = ListEntry(topicCode,"Fashion - Clothes","Wearing suits and ties, A new shirt, ...",
				R.drawable.clothes_topic, Color.rgb(152,144,218))
		items.add(entry)

		topicCode = topicCodes!!["TECHNOLOGY"]!!
		entry = ListEntry(topicCode,"Science - Technology","Laptop does not work, A film about space, ...",
				R.drawable.technology_topic, Color.rgb(7,173,250))
		items.add(entry)

		topicCode = topicCodes!!["TOURISM"]!!
		entry = ListEntry(topicCode,"Tourism","Nancy’s trip to Haiti, Let's go on a picnic,...",
				R.drawable.tourism_topic, Color.rgb(41,181,18))
		items.add(entry)

		topicCode = topicCodes!!["ARRANGEMENTS"]!!
		entry = ListEntry(topicCode,"Arrangements","Invitation to eat out, Arranging an airport pick up, ...",
				R.drawable.arrangements_topic, Color.rgb(216,149,42))
		items.add(entry)

		topicCode = topicCodes!!["SPECIAL_EVENTS"]!!
		entry = ListEntry(topicCode,"Special events","King Pop Festival, New Year, Christmas, A Wedding,...",
				R.drawable.events_topic, Color.rgb(252,89,70))
		items.add(entry)

		topicCode = topicCodes!!["SPORTS"]!!
		entry = ListEntry(topicCode,"Sports and fitness","Climbing Everest, Running slow, watching football,...",
				R.drawable.sports_topic, Color.rgb(73,188,38))
		items.add(entry)

		topicCode = topicCodes!!["FOOD_DRINK"]!!
		entry = ListEntry(topicCode,"Food and drink","Making the dumplings, Green beans and pork, ...",
				R.drawable.foodanddrink_topic, Color.rgb(188,209,48))
		items.add(entry)

		topicCode = topicCodes!!["PEOPLE"]!!
		entry = ListEntry(topicCode,"People and lifestyle","David Archuleta, Polite manner, Drunk man,...",
				R.drawable.people_topic, Color.rgb(245,120,37))
		items.add(entry)

		topicCode = topicCodes!!["WEATHER_CLIMATE"]!!
		entry = ListEntry(topicCode,"Environment - Weather","A flood in the countryside, It's raining,...",
				R.drawable.weather_topic, Color.rgb(0,198,255))
		items.add(entry)

		return items
	}

	/**
	 * Reverse lookup from a code to its topicCodes key. Comparison uses ==, so the input must be
	 * an Int: a Long 5L or the String "5" never matches and falls back to "SMALLTALKS". Codes
	 * shared by two keys (5 for BANK and MONEY, 14 for ENVIRONMENT and WEATHER_CLIMATE) return
	 * whichever key the HashMap iterates first. Code 1 returns "SHOPPING" after the replace, and
	 * so does 999.
	 */
	fun getTopicKey(input: Any) : String {
		if(topicCodes == null) {
			populateTopicCodes()
		}
		for (key in topicCodes!!.keys) {
			if (topicCodes!![key] == input) {
				return key.replace("SHOPPINGTOPIC", "SHOPPING")
			}
		}
		return "SMALLTALKS"
	}

	/**
	 * Reverse lookup from a code to its display name in topicNameMap, so 9 gives "Education". Like
	 * getTopicKey, it needs an Int input and returns "SMALLTALKS" when nothing matches; none of
	 * the display names contain SHOPPINGTOPIC, so the replace leaves them unchanged.
	 */
	fun getTopicNameByCode(input: Any) : String {
		val topicNames = topicNameMap()
		for (key in topicNames.keys) {
			if (topicNames[key] == input) {
				return key.replace("SHOPPINGTOPIC", "SHOPPING")
			}
		}
		return "SMALLTALKS"
	}

	/**
	 * Returns true only if every listed permission is granted. Before API 23 permissions are
	 * granted at install, so it returns true without checking. An empty list also returns true,
	 * and a null context with at least one permission makes !! throw.
	 */
	fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (permission in permissions) {
				if (ContextCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
					return false
				}
			}
		}
		return true
	}

	/**
	 * Shows an untitled alert whose single button dismisses it. Any exception while building or
	 * showing it, such as a context that cannot host a window, is swallowed, so the message is
	 * simply not shown.
	 */
	fun showErrorAlert(context: Context, pMessage: String) {
		try {
			val builder = AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
			builder.setTitle("")
				.setMessage(pMessage)
				.setPositiveButton(android.R.string.yes) { dialog, which ->
					dialog.dismiss()
				}
				.show()
		} catch (ex: Exception) {

		}
	}

	/**
	 * Shuffles the array in place while keeping the value at keep_index where it was. The loop
	 * skips i == keep_index, but rIndex can still pick keep_index, so the kept value can move; the
	 * search and final swap put it back. For example, [10,20,30,40] with keep_index 1: i=3 picks 1
	 * giving [10,40,30,20], i=2 picks 0 giving [30,40,10,20]; 20 is found at 3 and swapped back,
	 * giving [30,20,10,40]. keep_index must be a valid index, or the first read throws.
	 */
	fun shuffleKeepingIndex(array: IntArray, keep_index: Int) {
		val rand = Random()
		val temp = array[keep_index]
		for (i in array.size - 1 downTo 1) {
			if (i != keep_index) {
				val rIndex = rand.nextInt(i + 1)
				val a = array[rIndex]
				array[rIndex] = array[i]
				array[i] = a
			}
		}
		// find where the kept value ended up
		var keep_index_post_shuffle = 0
		for (index in array.indices) {
			if (array[index] == temp) {
				keep_index_post_shuffle = index
				break
			}
		}
		// If the kept value appears more than once, the first copy found is swapped in, which
		// still leaves an equal value at keep_index.
		val a = array[keep_index]
		array[keep_index] = array[keep_index_post_shuffle]
		array[keep_index_post_shuffle] = a
	}

	/**
	 * Converts the titles "avatar 1" to "avatar 25" into resource names with an underscore, such
	 * as "avatar_7"; any other title gives an empty string.
	 */
	fun avatarResourceName(pTitle: String) : String {
		return when (pTitle) {
			"avatar 1" -> "avatar_1"
			"avatar 2" -> "avatar_2"
			"avatar 3" -> "avatar_3"
			"avatar 4" -> "avatar_4"
			"avatar 5" -> "avatar_5"
			"avatar 6" -> "avatar_6"
			"avatar 7" -> "avatar_7"
			"avatar 8" -> "avatar_8"
			"avatar 9" -> "avatar_9"
			"avatar 10" -> "avatar_10"
			"avatar 11" -> "avatar_11"
			"avatar 12" -> "avatar_12"
			"avatar 13" -> "avatar_13"
			"avatar 14" -> "avatar_14"
			"avatar 15" -> "avatar_15"
			"avatar 16" -> "avatar_16"
			"avatar 17" -> "avatar_17"
			"avatar 18" -> "avatar_18"
			"avatar 19" -> "avatar_19"
			"avatar 20" -> "avatar_20"
			"avatar 21" -> "avatar_21"
			"avatar 22" -> "avatar_22"
			"avatar 23" -> "avatar_23"
			"avatar 24" -> "avatar_24"
			"avatar 25" -> "avatar_25"
			else -> ""
		}
	}

	/**
	 * Maps word-set codes "0" to "4" to their display titles; any other value gives an empty
	 * string.
	 */
	fun wordsetTitle(pTitle: String) : String {
		return when (pTitle) {
			"0" -> "Commonly Used"
			"1" -> "IELTS"
			"2" -> "TOEIC"
			"3" -> "TOEFL"
			"4" -> "Kid Vocabulary"
			else -> ""
		}
	}

	/**
	 * Replaces topicCodes with a new map each time it runs, so anything stored in the old map is
	 * lost. Keys are exact uppercase strings. Two codes have two keys each: 5 for BANK and MONEY,
	 * 14 for ENVIRONMENT and WEATHER_CLIMATE. SHOPPINGTOPIC (1) and SHOPPING (999) are separate
	 * entries.
	 */
	fun populateTopicCodes() {
		topicCodes = HashMap<String, Int>()
		topicCodes!!["SMALLTALKS"] = 2
		topicCodes!!["TRAVEL_TRANSPORT"] = 3
		topicCodes!!["HOUSE_HOME"] = 4
		topicCodes!!["BANK"] = 5
		topicCodes!!["MEDIA"] = 6
		topicCodes!!["WORK_JOBS"] = 7
		topicCodes!!["SERVICES"] = 8
		topicCodes!!["EDUCATION"] = 9
		topicCodes!!["CRIME"] = 10
		topicCodes!!["HEALTH"] = 11
		topicCodes!!["RELATIONSHIPS"] = 12
		topicCodes!!["HOBBIES"] = 13
		topicCodes!!["ENVIRONMENT"] = 14
		topicCodes!!["CLOTHES"] = 15
		topicCodes!!["TECHNOLOGY"] = 16
		topicCodes!!["TOURISM"] = 17
		topicCodes!!["TIMES"] = 18
		topicCodes!!["ARRANGEMENTS"] = 19
		topicCodes!!["SOCIETY"] = 21
		topicCodes!!["SPORTS"] = 22
		topicCodes!!["FOOD_DRINK"] = 23
		topicCodes!!["PEOPLE"] = 24
		topicCodes!!["WEATHER_CLIMATE"] = 14
		topicCodes!!["SPECIAL_EVENTS"] = 26
		topicCodes!!["MONEY"] = 5
		topicCodes!!["SHOPPINGTOPIC"] = 1
		topicCodes!!["SHOPPING"] = 999
	}
}
