/*
 * Keeps a vocabulary-learning app's local SQLite data in one helper: saved words and flags,
 * lessons and favourites, idioms, sentences, irregular verbs, articles, browsing history, the
 * selected language and per-session learning progress. Most methods open their own connection
 * through the helper, run one or a few statements, copy the cursor rows into plain objects and
 * close the database before returning. A single selected row in the languages table picks which
 * def_<lang_id> table the definition and progress methods use, so selectLanguage drives
 * saveProgress, getUnlearntWords, getTopicStats and the other def_ readers. Learning follows a
 * fixed order: createLearningSession writes the session and its words, saveProgress records passes
 * and marks words learnt, and deleteLearningSession undoes those learnt marks.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.vocab.VocabWord;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * The helper's onCreate and onUpgrade do nothing, so every table queried here must already exist
 * in the opened file, except Articles, which createArticlesTable can add.
 */
public final class VocabDatabase extends SQLiteOpenHelper {
    /**
     * Static holder whose getDbName gives callers the file name held in DB_NAME.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Passed to the SQLiteOpenHelper constructor whatever version the caller asks for, so
     * onUpgrade is never triggered by a caller's version number.
     */
    private static final int DB_VERSION = 1;
    /**
     * The file name is only reported through dbName and Companion.getDbName; the constructor opens
     * whatever name the caller passes.
     */
    private static String DB_NAME = "learnvocab.db";

    // The requested version is ignored; the helper always opens at DB_VERSION.
    public VocabDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and factory go straight to SQLiteOpenHelper, so two instances built with
        // different names open different files.
        super(context, name, factory, DB_VERSION);
    }

    public static final String dbName() {
        return DB_NAME;
    }

    /**
     * Stores a word with Col1 = 0, lowercased, unless a Col1 = 0 row with the same lowercased Col2
     * already exists; the wordset and source are stored as given.
     */
    public final void addWord(String word, String wordset, String source) {
        String lowerCase = word.toLowerCase();
        // The INSERT ... SELECT ... WHERE NOT EXISTS form makes the duplicate check and the insert
        // one statement. For "Apple" followed by "apple", the second call finds Col2 = "apple" and
        // inserts nothing.
        String query = "INSERT INTO Table1 (Col1, Col2, Col3, Col4) SELECT 0, ?, ?, ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM Table1 WHERE Col1 = 0 AND Col2 = ?)";
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // The lowercased word is bound twice: once as the stored value and once for the existence
        // check.
        writableDatabase.execSQL(query, new Object[]{lowerCase, wordset, source, lowerCase});
        writableDatabase.close();
    }

    /**
     * Writes the value into value1 of every row in settings; with an empty settings table nothing
     * is stored and getSettingValue keeps returning 0.
     */
    public final void saveSettingValue(int value) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE settings SET value1 = " + value);
        writableDatabase.close();
    }

    /**
     * Returns the string "1" when at least one Favorites row has this LessonID and "0" otherwise,
     * including when the count query yields no row.
     */
    public final String isLessonFavorite(int lessonId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        int count = 0;
        Cursor cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM Favorites WHERE LessonID = " + lessonId, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        String result = count > 0 ? "1" : "0";
        readableDatabase.close();
        return result;
    }

    /**
     * Copies the first five pass flags of vocabWord onto its learning_progress row in the given
     * session. Once passes 1 to 3 are all set, it also marks the word learnt in the selected
     * language's definition table for the given topic.
     */
    public final void saveProgress(VocabWord vocabWord, int sessionId, int topic) {
        String langId;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = writableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        // With no selected language the id falls back to "ja", as in getTopicStats.
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        // Each boolean becomes the literal 1 or 0. For pass1 = true and the rest false, the SET
        // clause reads pass1 = 1, pass2 = 0, pass3 = 0, pass4 = 0, pass5 = 0.
        String query = "UPDATE learning_progress SET pass1 = " + (vocabWord.isPass1() ? "1" : "0")
                + ", pass2 = " + (vocabWord.isPass2() ? "1" : "0")
                + ", pass3 = " + (vocabWord.isPass3() ? "1" : "0")
                + ", pass4 = " + (vocabWord.isPass4() ? "1" : "0")
                + ", pass5 = " + (vocabWord.isPass5() ? "1" : "0");
        String lowerCase = vocabWord.getWord().toLowerCase();
        // Both sides are lowercased, so "Apple" updates a row stored as "apple" or "APPLE".
        writableDatabase.execSQL(query + " WHERE session_id = " + sessionId + " AND lower(word) = ?", new Object[]{lowerCase});
        // The same three-pass rule decides completed_words in getLearningSessions, so a word
        // counted as completed there is the one marked learnt here. The learnt update matches word
        // exactly, not by lowercase.
        if (vocabWord.isPass1() && vocabWord.isPass2() && vocabWord.isPass3()) {
            writableDatabase.execSQL("UPDATE def_" + langId + " SET learnt = 1 WHERE word = ? AND topic = " + topic, new Object[]{vocabWord.getWord()});
        }
        writableDatabase.close();
    }

    /**
     * Clearing every flag first leaves at most the rows with the given lang_id selected. With an
     * unknown id, no row stays selected, so getSelectedLanguageId returns "" and the def_ readers
     * fall back to "ja".
     */
    public final void selectLanguage(String language_id) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE languages SET selected = 0");
        writableDatabase.execSQL("UPDATE languages SET selected = 1 WHERE lang_id = ?", new Object[]{language_id});
        writableDatabase.close();
    }

    /**
     * Replaces any stored article with the same id. Any exception, including a missing Articles
     * table, is swallowed, so createArticlesTable should run first or the save is lost without
     * notice.
     */
    public final void saveArticle(Article article) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("DELETE FROM Articles WHERE ArticleID = ?", new Object[]{article.getId()});
            // The article's getTotal value is written to the ArticleType column. Liked is not set,
            // so the row counts as not liked in getArticles.
            writableDatabase.execSQL("INSERT INTO Articles (ArticleID, Title, Content, Description, ArticleType) VALUES (?, ?, ?, ?, ?)", new Object[]{article.getId(), article.getTitle(), article.getContent(), article.getDescription(), article.getTotal()});
            writableDatabase.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the idiomlist rows whose Favorite is the text '1'. The constant 9 fills the Lesson's
     * fifth constructor argument for every row.
     */
    public final ArrayList<Lesson> getFavoriteLessons() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Lesson> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT ROWID, name, desc, example, 9 FROM idiomlist WHERE Favorite='1'", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            String description = cursor.getString(2);
            String example = cursor.getString(3);
            arrayList.add(new Lesson(id, name, description, example, cursor.getInt(4)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * The filter is wrapped in % on both sides, so it matches anywhere in name, and SQLite's LIKE
     * ignores ASCII case. An empty filter gives "%%", which matches every row with a non-null
     * name. A null Favorite is returned as "0".
     */
    public final ArrayList<com.ixtebex.englishlisteningpractice.Idiom2> getIdioms(String filter) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<com.ixtebex.englishlisteningpractice.Idiom2> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT ROWID, name, desc, example, IFNULL(Favorite,'0') FROM idiomlist WHERE name LIKE ?", new String[]{"%" + filter + "%"});
        while (cursor.moveToNext()) {
            arrayList.add(new com.ixtebex.englishlisteningpractice.Idiom2(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Depends on getFavoriteLessons for both the query and the connection handling, and marks
     * every result with the favourite string "1".
     */
    public final ArrayList<com.ixtebex.englishlisteningpractice.Idiom> getFavoriteIdioms() {
        ArrayList<com.ixtebex.englishlisteningpractice.Idiom> arrayList = new ArrayList<>();
        // The bookmarked rows of idiomlist, each with an empty source.
        for (Lesson lesson : getFavoriteLessons()) {
            arrayList.add(new com.ixtebex.englishlisteningpractice.Idiom(lesson.id, lesson.title, lesson.content, lesson.audioUrl, "", "1"));
        }
        return arrayList;
    }

    /**
     * Reads the favourite flag as text, so callers compare it with "1" and "0", the same strings
     * setFavorite writes.
     */
    public final String getFavorite(String tableName, int rowId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // The table is the caller's idiom table ("IdiomList" or "Idioms2"); "0" when the row is missing.
        Cursor cursor = readableDatabase.rawQuery("SELECT IFNULL(Favorite,'0') FROM " + tableName + " WHERE ROWID = ?", new String[]{String.valueOf(rowId)});
        String favorite = cursor.moveToFirst() ? cursor.getString(0) : "0";
        readableDatabase.close();
        return favorite;
    }

    /**
     * The table name is inserted as raw text, not bound, so it must be one of the idiom table
     * names the caller uses with getFavorite. A missing row is not created; the update simply
     * changes nothing.
     */
    public final void setFavorite(String tableName, int rowId, boolean favorite) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE " + tableName + " SET Favorite = ? WHERE ROWID = ?", new Object[]{favorite ? "1" : "0", rowId});
        writableDatabase.close();
    }

    /**
     * Sets the status column of the session's learning row; resetSessionProgress sets the same
     * column back to 0.
     */
    public final void updateLearningStatus(int sessionId, int status) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE learning SET status = " + status + " WHERE session_id = " + sessionId);
        writableDatabase.close();
    }

    /**
     * Returns the words of one user in the order SQLite yields them, with no sorting or
     * de-duplication.
     */
    public final ArrayList<String> getMyWords(int userId) {
        String query = "SELECT myword FROM mywords WHERE userid = " + userId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<String> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            arrayList.add(cursor.getString(0));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Trims and lowercases the word, then checks it against TRIM(myword) in mywords, without
     * limiting the check to any user. Because addMyWord stores words trimmed and lowercased, " Cat
     * " and "cat" both find a word saved as "cat".
     */
    public final boolean isMyWord(String pWord) {
        // Trim characters <= ' ' from both ends
        int end = pWord.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean isBlank = pWord.charAt(startFound ? end : start) <= ' ';
            if (startFound) {
                if (!isBlank) {
                    break;
                }
                end--;
            } else if (isBlank) {
                start++;
            } else {
                startFound = true;
            }
        }
        // Worked example: for "  Cat\n" the loop stops with start = 2 and end = 4, so
        // subSequence(2, 5) is "Cat", which becomes "cat". An all-blank input ends with start past
        // end and gives "".
        String lowerCase = pWord.subSequence(start, end + 1).toString().toLowerCase();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        boolean found = readableDatabase.rawQuery("SELECT myword FROM mywords WHERE TRIM(myword) = ?", new String[]{lowerCase}).moveToNext();
        readableDatabase.close();
        return found;
    }

    /**
     * Returns every CommonSentences row for the marker topics and otherwise only the rows whose
     * Topic equals pTopic. The Topic column is selected but not copied; each Sentence gets "" as
     * its fourth value.
     */
    public final ArrayList<Sentence> getSentencesByTopic(String pTopic) {
        // "@" matches in any case, while "ALL SENTENCES" must appear with exactly that case
        // somewhere in pTopic. For example, "Group: ALL SENTENCES" selects everything, but "all
        // sentences" is used as a literal topic.
        boolean allTopics = StringsKt.equals(pTopic, "@", true) || StringsKt.contains(pTopic, "ALL SENTENCES", false);
        String query = allTopics ? "SELECT ROWID, Content, AudioURL, Topic FROM CommonSentences" : "SELECT ROWID, Content, AudioURL, Topic FROM CommonSentences WHERE Topic = ?";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Sentence> arrayList = new ArrayList<>();
        // Selection arguments are passed only when the query has a ? placeholder, which is why the
        // all-topics branch passes null.
        Cursor cursor = readableDatabase.rawQuery(query, allTopics ? null : new String[]{pTopic});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String content = cursor.getString(1);
            String audioUrl = cursor.getString(2);
            arrayList.add(new Sentence(id, content, audioUrl, ""));
        }
        readableDatabase.close();
        return arrayList;
    }

    public final ArrayList<Sentence> getSentencesByLength(int lengthFilter) {
        String query = "SELECT Content FROM CommonSentences WHERE LENGTH(Content) - LENGTH(REPLACE(Content, ' ', ''))";
        // lengthFilter 1 keeps sentences with at most 6 spaces (built at the end of the method),
        // and 2 keeps those with more than 6. Any other value leaves the bare count as the
        // condition, which SQLite treats as true when it is nonzero, so every sentence with at
        // least one space is returned.
        if (lengthFilter != 1) {
            if (lengthFilter == 2) {
                query = query + " > 6";
            }
            SQLiteDatabase readableDatabase = getReadableDatabase();
            ArrayList<Sentence> arrayList = new ArrayList<>();
            Cursor cursor = readableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                String content = cursor.getString(0);
                // Only Content is read, so each Sentence carries id 0 and empty audio and fourth
                // values.
                arrayList.add(new Sentence(0, content, "", ""));
            }
            readableDatabase.close();
            return arrayList;
        }
        query = query + " <= 6";
        SQLiteDatabase shortDatabase = getReadableDatabase();
        ArrayList<Sentence> shortList = new ArrayList<>();
        Cursor shortCursor = shortDatabase.rawQuery(query, null);
        while (shortCursor.moveToNext()) {
            String content = shortCursor.getString(0);
            shortList.add(new Sentence(0, content, "", ""));
        }
        shortDatabase.close();
        return shortList;
    }

    /**
     * Returns every Table1 row whose Col1 equals setId, whichever Col3 value it has, so the flag
     * rows written by setWordFlag for that set are included.
     */
    public final ArrayList<Tag> getWordsBySetId(int setId) {
        String query = "SELECT Col1, Col2 FROM Table1 WHERE Col1 = " + setId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Tag> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int set = cursor.getInt(0);
            String word = cursor.getString(1);
            arrayList.add(new Tag(set, word));
        }
        readableDatabase.close();
        return arrayList;
    }

    public final ArrayList<WordInfo> getFrequentWords() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<WordInfo> arrayList = new ArrayList<>();
        // The second and third columns are the empty literal '', so each WordInfo has empty class
        // and level values. DISTINCT applies to the pair of Word and Phonic, so one word with two
        // phonics appears twice.
        Cursor cursor = readableDatabase.rawQuery("SELECT DISTINCT Word, '', '', Phonic FROM FrequentWords", null);
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);
            String wordClass = cursor.getString(1);
            String wordLevel = cursor.getString(2);
            String phonic = cursor.getString(3);
            arrayList.add(new WordInfo(word, wordClass, wordLevel, phonic));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Returns at most 50 history rows of one lesson type, newest ROWID first, which matches the
     * 50-row cap kept by addToHistory.
     */
    public final ArrayList<Lesson> getHistory(int lessonType) {
        // The ^ltype^ marker is replaced by the decimal type; for type 3 the condition reads
        // lesson_type=3.
        String query = StringsKt.replace("SELECT lesson_type, lesson_id, title, topic, audiourl, filepath, level FROM History WHERE lesson_type=^ltype^ ORDER BY ROWID DESC LIMIT 50", "^ltype^", String.valueOf(lessonType), false);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Lesson> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int lessonId = cursor.getInt(1);
            String title = cursor.getString(2);
            // Topic is read as text and parsed, so a stored value that is not a plain integer, or
            // a NULL, makes Integer.parseInt throw and the whole call fails.
            int topic = Integer.parseInt(cursor.getString(3));
            String audioUrl = cursor.getString(4);
            String filePath = cursor.getString(5);
            // Column 0 (lesson_type) and column 6 (level) fill the Lesson's last two arguments,
            // while the file path goes in as the fifth.
            Lesson lesson = new Lesson(lessonId, title, topic, audioUrl, filePath, cursor.getInt(0), cursor.getInt(6));
            if (lessonType == 1) {
                lesson.setFilePath(cursor.getString(5));
            }
            arrayList.add(lesson);
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Loads every row of IVerbsFull with its five verb forms, definition and one audio URL per
     * form, in the column order shared with getIrregularVerb.
     */
    public final ArrayList<IrregularVerb> getIrregularVerbs() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<IrregularVerb> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT ROWID, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL, PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL FROM IVerbsFull", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String baseForm = cursor.getString(1);
            String pastSimple = cursor.getString(2);
            String pastPart = cursor.getString(3);
            String person3rd = cursor.getString(4);
            String gerund = cursor.getString(5);
            String definition = cursor.getString(6);
            String baseFormAudioUrl = cursor.getString(7);
            String pastSimpleAudioUrl = cursor.getString(8);
            String pastParticipleAudioUrl = cursor.getString(9);
            String person3rdAudioUrl = cursor.getString(10);
            String gerundAudioUrl = cursor.getString(11);
            arrayList.add(new IrregularVerb(id, baseForm, pastSimple, pastPart, person3rd, gerund, definition, baseFormAudioUrl, pastSimpleAudioUrl, pastParticipleAudioUrl, person3rdAudioUrl, gerundAudioUrl));
        }
        cursor.close();
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Returns null when no IVerbsFull row has the given ROWID, so callers must check for null
     * before using the result.
     */
    public final IrregularVerb getIrregularVerb(int rowId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        IrregularVerb verb = null;
        Cursor cursor = readableDatabase.rawQuery("SELECT ROWID, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL, PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL FROM IVerbsFull WHERE ROWID = ?", new String[]{String.valueOf(rowId)});
        if (cursor.moveToFirst()) {
            verb = new IrregularVerb(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11));
        }
        cursor.close();
        readableDatabase.close();
        return verb;
    }

    /**
     * Unlike the def_ readers, which fall back to "ja", this returns "" when no language is
     * selected. It lets callers tell an empty selection apart from an explicit "ja" choice.
     */
    public final String getSelectedLanguageId() {
        String langId;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = writableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "";
        }
        writableDatabase.close();
        return langId;
    }

    /**
     * Sorted by display name; the selected column is passed as an int, 1 for the language chosen
     * by selectLanguage.
     */
    public final ArrayList<Language> getLanguages() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Language> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT language, lang_id, selected FROM languages ORDER BY language ASC", null);
        while (cursor.moveToNext()) {
            String language = cursor.getString(0);
            String langId = cursor.getString(1);
            arrayList.add(new Language(language, langId, cursor.getInt(2)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Returns -1 when the topic has no stored visit; otherwise it returns the LessonID from the
     * first matching row, which saveConvoLastVisit keeps as the only one.
     */
    public final int getConvoLastLesson(String topic) {
        String query = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{topic});
        int lessonId = cursor.moveToNext() ? cursor.getInt(0) : -1;
        readableDatabase.close();
        return lessonId;
    }

    /**
     * Returns null when no lesson has that ROWID. A NULL Favorite is read as 0.
     */
    public final Lesson getLesson(int lessonId) {
        String query = "SELECT ROWID, Title, Content, AudioURL, IFNULL(Favorite,0) FROM lessons WHERE ROWID = " + lessonId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        Lesson lesson = null;
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            String content = cursor.getString(2);
            String audioUrl = cursor.getString(3);
            lesson = new Lesson(id, title, content, audioUrl, cursor.getInt(4));
        }
        readableDatabase.close();
        return lesson;
    }

    /**
     * Builds one query from two switches: a positive level adds a Level filter, and favoritesOnly
     * limits the lessons rows to flagged ones and appends the Favorites table.
     */
    public final ArrayList<Lesson> getLessons(boolean favoritesOnly, int level) {
        String query = "SELECT ROWID, Title, Content, AudioURL, IFNULL(Favorite,0) FROM lessons WHERE 1=1 ";
        // Zero or a negative level means no level filter.
        if (level > 0) {
            query = "SELECT ROWID, Title, Content, AudioURL, IFNULL(Favorite,0) FROM lessons WHERE 1=1  AND Level = " + level;
        }
        if (favoritesOnly) {
            String favoriteQuery = query + " AND IFNULL(Favorite,0) = 1";
            String unionQuery = favoriteQuery + " UNION ALL ";
            // Rows from Favorites always report 1 as the fifth value. UNION ALL does not drop
            // duplicates, so a lesson that is both flagged in lessons and stored in Favorites can
            // be listed twice.
            query = unionQuery + " SELECT LessonID, Title, Content, AudioURL, 1 FROM Favorites ORDER BY ROWID DESC";
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Lesson> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            String content = cursor.getString(2);
            String audioUrl = cursor.getString(3);
            Lesson lesson = new Lesson(id, title, content, audioUrl, cursor.getInt(4));
            // Any level from 1 through 77 reported by the Lesson is replaced by 10; 0 and values
            // above 77 are kept as they are.
            if (lesson.getLevel() > 0 && lesson.getLevel() <= 77) {
                lesson.setLevel(10);
            }
            arrayList.add(lesson);
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Always removes the lesson's Favorites row first, so calling with favorite = true replaces a
     * stored copy and calling with false un-favourites it.
     */
    public final void setLessonFavorite(int lessonId, boolean favorite, String pTitle, String pContent, String pAudioURL) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM Favorites WHERE LessonID = " + lessonId);
        if (favorite) {
            StringBuilder sb = new StringBuilder("INSERT INTO Favorites (LessonID, Title, Content, AudioURL) VALUES (");
            sb.append(lessonId);
            sb.append(",'");
            // Single quotes are doubled so the text fits inside the quoted SQL literal. A title
            // such as Don't is written as 'Don''t', which SQLite stores back as Don't.
            sb.append(StringsKt.replace(pTitle, "'", "''", false));
            sb.append("','");
            sb.append(StringsKt.replace(pContent, "'", "''", false));
            sb.append("','");
            sb.append(StringsKt.replace(pAudioURL, "'", "''", false));
            sb.append("')");
            writableDatabase.execSQL(sb.toString());
        }
        writableDatabase.close();
    }

    /**
     * Takes the highest stored ArticleID and adds one; with a maximum of 41 the next id is 42. The
     * fallback 0 is used only when the cursor has no row at all.
     */
    public final int getNextArticleId() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT MAX(ArticleID) FROM Articles", null);
        int maxId = cursor.moveToNext() ? cursor.getInt(0) : 0;
        readableDatabase.close();
        return maxId + 1;
    }

    /**
     * Returns the Col1 = 0 rows written by addWord, sorted by Col2 and capped at 3000.
     */
    public final ArrayList<WordEntry> getWordSources() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<WordEntry> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT Col2, Col3, Col4 FROM Table1 WHERE Col1 = 0 ORDER BY Col2 ASC LIMIT 3000", null);
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);
            String wordset = cursor.getString(1);
            String source = cursor.getString(2);
            arrayList.add(new WordEntry(word, wordset, source));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Picks up to 100 random definitions of one topic from the selected language's table, with
     * "ja" as the fallback when none is selected.
     */
    public final ArrayList<VocabWord> getRandomDefinitions(int topic) {
        String langId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        // The inner query chooses the random ROWIDs and the outer query fetches their word and
        // def. For lang "fr" and topic 2, both ^table^ markers become def_fr and ^topic^ becomes
        // 2.
        String query = StringsKt.replace(StringsKt.replace("SELECT word, def FROM ^table^ WHERE ROWID IN (SELECT ROWID FROM ^table^ WHERE topic = ^topic^ ORDER BY RANDOM() LIMIT 100)", "^table^", "def_" + langId, false), "^topic^", String.valueOf(topic), false);
        ArrayList<VocabWord> arrayList = new ArrayList<>();
        Cursor wordCursor = readableDatabase.rawQuery(query, null);
        while (wordCursor.moveToNext()) {
            arrayList.add(new VocabWord(wordCursor.getString(0), wordCursor.getString(1)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Returns one random frequent word that starts with the prefix, has 3 to 14 characters, does
     * not end in z, y or x, contains no apostrophe (the doubled quote in '%''%'), and is not
     * already in mywords for any user. Returns "" when no word qualifies.
     */
    public final String getRandomWordStartingWith(String pStartsWith) {
        String word;
        String query = "SELECT word FROM frequentwords WHERE word LIKE ? AND LENGTH(word) >= 3 AND LENGTH(word) <= 14 AND NOT (word LIKE '%z' OR word LIKE '%y' OR word LIKE '%x' OR word LIKE '%''%') AND word NOT IN (SELECT myword FROM mywords) ORDER BY RANDOM() LIMIT 1";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Only the prefix is bound; a prefix holding % or _ acts as a LIKE wildcard.
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{pStartsWith + "%"});
        if (cursor.moveToNext()) {
            word = cursor.getString(0);
        } else {
            word = "";
        }
        readableDatabase.close();
        return word;
    }

    /**
     * Returns one Topic per TopicSentences row, so duplicate names stay in the list.
     */
    public final ArrayList<Topic> getTopics() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<Topic> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT TopicName FROM TopicSentences", null);
        while (cursor.moveToNext()) {
            String topicName = cursor.getString(0);
            arrayList.add(new Topic(topicName));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Rebuilds the session's words with their first five pass flags; a pass counts as true only
     * when the stored value is exactly 1, so NULL or other values read as false.
     */
    public final ArrayList<VocabWord> getLearningProgress(int sessionId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String query = "SELECT word, definition, pass1, pass2, pass3, pass4, pass5 FROM learning_progress WHERE session_id = " + sessionId;
        ArrayList<VocabWord> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);
            String definition = cursor.getString(1);
            VocabWord vocabWord = new VocabWord(word, definition);
            vocabWord.setPass1(cursor.getInt(2) == 1);
            vocabWord.setPass2(cursor.getInt(3) == 1);
            vocabWord.setPass3(cursor.getInt(4) == 1);
            vocabWord.setPass4(cursor.getInt(5) == 1);
            vocabWord.setPass5(cursor.getInt(6) == 1);
            arrayList.add(vocabWord);
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Same delete-then-insert flow as setLessonFavorite, but the two int values are written into
     * the Content and AudioURL columns as quoted text, so getLessons reads them back as strings.
     */
    public final void setLessonFavoriteDetails(int lessonId, boolean favorite, String pTitle, int contentValue, int audioUrlValue) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM Favorites WHERE LessonID = " + lessonId);
        if (favorite) {
            StringBuilder sb = new StringBuilder("INSERT INTO Favorites (LessonID, Title, Content, AudioURL) VALUES (");
            sb.append(lessonId);
            sb.append(",'");
            sb.append(StringsKt.replace(pTitle, "'", "''", false));
            sb.append("','");
            sb.append(contentValue);
            sb.append("','");
            sb.append(audioUrlValue);
            sb.append("')");
            writableDatabase.execSQL(sb.toString());
        }
        writableDatabase.close();
    }

    /**
     * Returns up to 5000 sessions, newest id first. completed_words counts the session's progress
     * rows whose first three passes are all 1, with NULL treated as 0.
     */
    public final ArrayList<LearnRecord> getLearningSessions() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<LearnRecord> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery("SELECT t1.session_id, t1.topic, t1.status, t1.learn_date, t1.words_total, (SELECT COUNT(session_id) FROM learning_progress t2 WHERE t2.session_id = t1.session_id AND IFNULL(t2.pass1,0) = 1 AND IFNULL(t2.pass2,0) = 1 AND IFNULL(t2.pass3,0) = 1) AS completed_words FROM learning t1 ORDER BY session_id DESC LIMIT 5000", null);
        while (cursor.moveToNext()) {
            int sessionId = cursor.getInt(0);
            int topic = cursor.getInt(1);
            int status = cursor.getInt(2);
            String learnDate = cursor.getString(3);
            arrayList.add(new LearnRecord(sessionId, topic, status, learnDate, cursor.getInt(4), cursor.getInt(5)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Lists the selected language's words in the topic whose learnt flag is 0 or NULL; its results
     * match the count from getUnlearntCount for the same topic.
     */
    public final ArrayList<VocabWord> getUnlearntWords(int topic) {
        String langId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        String query = "SELECT word, def FROM def_" + langId + " WHERE IFNULL(learnt,0) = 0 AND topic = " + topic;
        ArrayList<VocabWord> arrayList = new ArrayList<>();
        Cursor wordCursor = readableDatabase.rawQuery(query, null);
        while (wordCursor.moveToNext()) {
            String word = wordCursor.getString(0);
            String definition = wordCursor.getString(1);
            arrayList.add(new VocabWord(word, definition));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Reads value1 from the first settings row that SQLite returns, or 0 when the table is empty.
     */
    public final int getSettingValue() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT value1 FROM settings", null);
        int value = cursor.moveToNext() ? cursor.getInt(0) : 0;
        readableDatabase.close();
        return value;
    }

    /**
     * Counts learnt words separately for topics 0, 1 and 2 in the selected language's table. Other
     * topic numbers are not counted.
     */
    public final TopicStats getTopicStats() {
        String langId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            // Falls back to "ja" when no language is selected, as saveProgress, getRandomDefinitions
            // and getUnlearntWords do.
            langId = "ja";
        }
        TopicStats topicStats = new TopicStats();
        Cursor topic0Cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM def_" + langId + " WHERE IFNULL(learnt, 0) = 1 AND topic = 0", null);
        if (topic0Cursor.moveToNext()) {
            topicStats.setLearntTopic0(topic0Cursor.getInt(0));
        }
        Cursor topic1Cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM def_" + langId + " WHERE IFNULL(learnt, 0) = 1 AND topic = 1", null);
        if (topic1Cursor.moveToNext()) {
            topicStats.setLearntTopic1(topic1Cursor.getInt(0));
        }
        Cursor topic2Cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM def_" + langId + " WHERE IFNULL(learnt, 0) = 1 AND topic = 2", null);
        if (topic2Cursor.moveToNext()) {
            topicStats.setLearntTopic2(topic2Cursor.getInt(0));
        }
        readableDatabase.close();
        return topicStats;
    }

    /**
     * The delete and optional insert together keep at most one flag row, with Col3 = '1', for a
     * set and word. Calling with flagged = false only removes it.
     */
    public final void setWordFlag(int setId, String pWord, boolean flagged) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM Table1 WHERE Col3 = '1' AND Col1 = " + setId + " AND Col2 = ?", new Object[]{pWord});
        if (flagged) {
            writableDatabase.execSQL("INSERT INTO Table1 (Col1, Col2, Col3) VALUES (" + setId + ", ?,'1')", new Object[]{pWord});
        }
        writableDatabase.close();
    }

    /**
     * Checks the same Col3 = '1', Col1 and Col2 combination that setWordFlag writes, and matches
     * the word exactly as passed.
     */
    public final boolean isWordFlagged(int setId, String pWord) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM Table1 WHERE Col3 = '1' AND Col1 = " + setId + " AND Col2 = ?", new String[]{pWord});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        boolean flagged = count > 0;
        readableDatabase.close();
        return flagged;
    }

    /**
     * Creates nothing, so a fresh database file has no tables and the query methods fail on it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Never called in practice, because the version is fixed at DB_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps wordSet 0 to 4 to one result table each (0 mostcommon, 1 ielts_academic, 2 toeic, 3
     * toefl, 4 kidwords) and returns that table's distinct words with mp3 = '1'.
     */
    public final ArrayList<String> getWordListByTable(int wordSet) {
        String table;
        String query = "SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'";
        if (wordSet != 0) {
            if (wordSet != 1) {
                if (wordSet != 2) {
                    if (wordSet != 3) {
                        if (wordSet == 4) {
                            table = "kidwords_result";
                            query = StringsKt.replace("SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'", "@TABLE@", table, false);
                        }
                    } else {
                        table = "toefl_result";
                        query = StringsKt.replace("SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'", "@TABLE@", table, false);
                    }
                } else {
                    table = "toeic_result";
                    query = StringsKt.replace("SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'", "@TABLE@", table, false);
                }
            } else {
                table = "ielts_academic_result";
                query = StringsKt.replace("SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'", "@TABLE@", table, false);
            }
        } else {
            table = "mostcommon_result";
            query = StringsKt.replace("SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'", "@TABLE@", table, false);
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        ArrayList<String> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            arrayList.add(cursor.getString(0));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Returns every word and definition of one topic from the selected language's table, with "ja"
     * used when no language is selected.
     */
    public final ArrayList<VocabWord> getDefinitionsByTopic(int topic) {
        String langId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        String query = StringsKt.replace("SELECT word, def FROM @TABLE@ WHERE topic = " + topic, "@TABLE@", "def_" + langId, false);
        ArrayList<VocabWord> arrayList = new ArrayList<>();
        Cursor wordCursor = readableDatabase.rawQuery(query, null);
        while (wordCursor.moveToNext()) {
            String word = wordCursor.getString(0);
            String definition = wordCursor.getString(1);
            arrayList.add(new VocabWord(word, definition));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Uses the same wordSet-to-table mapping as getWordListByTable, keeps only words with at most
     * maxLength characters, and returns them uppercased and trimmed in cursor order.
     */
    public final String[] getUpperCaseWords(int wordSet, int maxLength) {
        String table;
        String query = "SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1' AND LENGTH(Word) <= " + maxLength;
        if (wordSet != 0) {
            if (wordSet != 1) {
                if (wordSet != 2) {
                    if (wordSet != 3) {
                        if (wordSet == 4) {
                            table = "kidwords_result";
                            query = StringsKt.replace(query, "@TABLE@", table, false);
                        }
                    } else {
                        table = "toefl_result";
                        query = StringsKt.replace(query, "@TABLE@", table, false);
                    }
                } else {
                    table = "toeic_result";
                    query = StringsKt.replace(query, "@TABLE@", table, false);
                }
            } else {
                table = "ielts_academic_result";
                query = StringsKt.replace(query, "@TABLE@", table, false);
            }
        } else {
            table = "mostcommon_result";
            query = StringsKt.replace(query, "@TABLE@", table, false);
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        // The array is sized from the row count before it is filled, so each row takes exactly one
        // slot.
        String[] words = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);
            String upperCase = word.toUpperCase();
            // Trim characters <= ' ' from both ends
            int end = upperCase.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                boolean isBlank = upperCase.charAt(startFound ? end : start) <= ' ';
                if (startFound) {
                    if (!isBlank) {
                        break;
                    }
                    end--;
                } else if (isBlank) {
                    start++;
                } else {
                    startFound = true;
                }
            }
            // For " apple " the uppercase form " APPLE " trims to "APPLE". Trimming happens after
            // the length filter, so padded words count their spaces toward maxLength.
            words[index] = upperCase.subSequence(start, end + 1).toString();
            index++;
        }
        readableDatabase.close();
        return words;
    }

    /**
     * Removes the saved words of every user, not only one.
     */
    public final void clearMyWords() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("DELETE FROM mywords");
        writableDatabase.close();
    }

    public final boolean isWordInWords(String pWord) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // The stored word is trimmed but pWord is not, so a caller passing " cat " gets false even
        // when "cat" is stored.
        boolean found = readableDatabase.rawQuery("SELECT word FROM words WHERE TRIM(word) = ?", new String[]{pWord}).moveToNext();
        readableDatabase.close();
        return found;
    }

    /**
     * Stores the word trimmed and lowercased for the user, in the form isMyWord looks for. Nothing
     * prevents the same word from being added twice.
     */
    public final void addMyWord(String pWord, int userId) {
        String query = "INSERT INTO mywords (myword, userid) VALUES (?," + userId + ')';
        SQLiteDatabase writableDatabase = getWritableDatabase();
        String[] args = new String[1];
        // Trim characters <= ' ' from both ends
        int end = pWord.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            boolean isBlank = pWord.charAt(startFound ? end : start) <= ' ';
            if (startFound) {
                if (!isBlank) {
                    break;
                }
                end--;
            } else if (isBlank) {
                start++;
            } else {
                startFound = true;
            }
        }
        String lowerCase = pWord.subSequence(start, end + 1).toString().toLowerCase();
        args[0] = lowerCase;
        writableDatabase.execSQL(query, args);
        writableDatabase.close();
    }

    public final int createLearningSession(ArrayList<VocabWord> vocab_list, int topic) {
        int maxSessionId;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // The new id is the current maximum plus one; with sessions 1 to 7 stored, the new session
        // is 8.
        Cursor cursor = writableDatabase.rawQuery("SELECT MAX(session_id) FROM learning", null);
        if (cursor.moveToNext()) {
            maxSessionId = cursor.getInt(0);
        } else {
            maxSessionId = 0;
        }
        int sessionId = maxSessionId + 1;
        // Status starts at 0, learn_date is today's date as YYYY-MM-DD, and words_total is the
        // size of the list given.
        writableDatabase.execSQL("INSERT INTO learning (session_id, topic, status, learn_date, words_total) VALUES (" + sessionId + ',' + topic + ",0,strftime('%Y-%m-%d', date('now'))," + vocab_list.size() + ')');
        Iterator<VocabWord> it = vocab_list.iterator();
        while (it.hasNext()) {
            VocabWord vocabWord = it.next();
            // One progress row per word, with all ten pass columns set to 0; saveProgress and
            // getLearningProgress use only the first five.
            writableDatabase.execSQL("INSERT INTO learning_progress (session_id, word, definition, pass1, pass2, pass3, pass4, pass5, pass6, pass7, pass8, pass9, pass10) VALUES (" + sessionId + ", ?, ?,0,0,0,0,0,0,0,0,0,0)", new Object[]{vocabWord.getWord(), vocabWord.getDefinition()});
        }
        writableDatabase.close();
        return sessionId;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless; saveArticle needs this table to keep anything.
     */
    public final void createArticlesTable() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Articles` ( `ArticleID` INTEGER, `Title` VARCHAR,  `Content` TEXT, `Description` VARCHAR, `ArticleType` INTEGER, `Liked` INTEGER)");
        writableDatabase.close();
    }

    /**
     * First clears the learnt flag of each word in the session, for the given topic in the
     * selected language's table, then deletes the session and its progress rows. Reading the words
     * must come before the progress rows are deleted, or no learnt flags would be cleared.
     */
    public final void deleteLearningSession(int sessionId, int topic) {
        String langId;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = writableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        Cursor wordCursor = writableDatabase.rawQuery("SELECT word FROM learning_progress WHERE session_id = " + sessionId, null);
        while (wordCursor.moveToNext()) {
            // The topic argument must be the one used with saveProgress, or the learnt flags stay
            // set.
            writableDatabase.execSQL("UPDATE def_" + langId + " SET learnt = 0 WHERE word = ? AND topic = " + topic, new Object[]{wordCursor.getString(0)});
        }
        writableDatabase.execSQL("DELETE FROM learning WHERE session_id = " + sessionId);
        writableDatabase.execSQL("DELETE FROM learning_progress WHERE session_id = " + sessionId);
        writableDatabase.close();
    }

    /**
     * Returns up to 1000 articles, newest id first; likedOnly keeps only rows with Liked = 1,
     * treating NULL as not liked.
     */
    public final ArrayList<Article> getArticles(boolean likedOnly) {
        String query;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        if (likedOnly) {
            query = "SELECT ArticleID, Title, Content, Description, ArticleType FROM Articles WHERE IFNULL(Liked,0) = 1 ORDER BY ArticleID DESC LIMIT 1000";
        } else {
            query = "SELECT ArticleID, Title, Content, Description, ArticleType FROM Articles ORDER BY ArticleID DESC LIMIT 1000";
        }
        ArrayList<Article> arrayList = new ArrayList<>();
        Cursor cursor = readableDatabase.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            String content = cursor.getString(2);
            String description = cursor.getString(3);
            arrayList.add(new Article(id, title, content, description, cursor.getInt(4)));
        }
        readableDatabase.close();
        return arrayList;
    }

    /**
     * Leaves no language selected, so getSelectedLanguageId returns "" and the def_ methods fall
     * back to "ja".
     */
    public final void clearLanguageSelection() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE languages SET selected = 0");
        writableDatabase.close();
    }

    /**
     * Resets the status and passes 1 to 4 of every word in the session; pass5 and the def_ learnt
     * flags keep their values.
     */
    public final void resetSessionProgress(int sessionId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL("UPDATE learning SET status = 0 WHERE session_id = " + sessionId);
        writableDatabase.execSQL("UPDATE learning_progress SET pass1 = 0, pass2 = 0, pass3 = 0, pass4 = 0 WHERE session_id = " + sessionId);
        writableDatabase.close();
    }

    /**
     * Deleting the topic's rows before inserting keeps one last-visit row per topic, which
     * getConvoLastLesson reads.
     */
    public final void saveConvoLastVisit(String topic, int lessonId) {
        String query = "DELETE FROM ConvoLastVisits WHERE Topic = ?";
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL(query, new Object[]{topic});
        writableDatabase.execSQL("INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES(?, " + lessonId + ")", new Object[]{topic});
        writableDatabase.close();
    }

    /**
     * Counts the selected language's words in the topic that are not learnt, treating a NULL
     * learnt flag as 0.
     */
    public final int getUnlearntCount(int topic) {
        String langId;
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery("SELECT lang_id FROM languages WHERE selected = 1", null);
        if (cursor.moveToNext()) {
            langId = cursor.getString(0);
        } else {
            langId = "ja";
        }
        Cursor countCursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM def_" + langId + " WHERE IFNULL(learnt, 0) = 0 AND topic = " + topic, null);
        int count = countCursor.moveToNext() ? countCursor.getInt(0) : 0;
        readableDatabase.close();
        return count;
    }

    /**
     * Moves a lesson to the newest position in History: any earlier row with the same type and id
     * is removed, then a fresh row is appended with a higher ROWID.
     */
    public final void addToHistory(int lessonType, int lessonId, String title, int topic, String audiourl, String filepath, int level) {
        String query = "DELETE FROM History WHERE lesson_type=" + lessonType + " AND lesson_id=" + lessonId;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.execSQL(query);
        writableDatabase.execSQL("INSERT INTO History (lesson_type, lesson_id, title, topic, audiourl, filepath, level) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{lessonType, lessonId, title, topic, audiourl, filepath, level});
        // Keep only the newest 50 history rows
        writableDatabase.execSQL("DELETE FROM History WHERE ROWID < (SELECT MIN(rowid) FROM (SELECT ROWID FROM History ORDER BY ROWID DESC LIMIT 50))");
        writableDatabase.close();
    }

    /**
     * Gives static-style access to the file name; both constructors create an instance with no
     * state.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Returns the same value as dbName, the text held in DB_NAME.
         */
        public final String getDbName() {
            return VocabDatabase.dbName();
        }
    }
}
