/*
 * Drives the vocabulary, pronunciation and names features from the home screen as a user would:
 * clicking buttons and list rows, tapping letter tiles, and reading texts and the data source of
 * each screen's private MediaPlayer. Each test starts from a fresh home screen built in @Before,
 * with a media info provider so every source can prepare. The word being played is cut from the
 * player's URL, and translations come from AppSettings' fixed database through pairs(), so the
 * tests do not depend on which word the screen picks. Audio packs are fetched by pressing a
 * download button and then letting StandIns.finishDownloads complete the pending DownloadManager
 * requests.
 */
package com.ixtebex.englishlisteningpractice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixtebex.englishlisteningpractice.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.AppSettings;
import app.chat.UserPrefsKt;
import app.chat.WordInfo;
import app.vocab.VocabWord;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vocabulary games, learning sessions, word lists, pronunciation and names, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class VocabTest {
    /**
     * A new home screen is built before each test; screens opened with Screens.open or
     * Screens.started read the intents it recorded.
     */
    private Home3VC home;

    @Before
    public void start() {
        // Every data source gets a 3000 ms duration and a 10 ms preparation delay, so
        // Robolectric's MediaPlayer can prepare and play any URL or file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        home = Screens.home();
    }


    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling for zero time runs only the tasks due now: posted work is done, but delayed steps
        // stay pending.
        idle(Duration.ZERO);
    }

    private static void idle(Duration d) {
        // Advances the main looper's clock by d and runs the tasks that fall due, letting tests
        // step past delays the screens post.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The row views of a list or grid, as its adapter builds them. */
    private static List<View> rows(AbsListView list) {
        List<View> rows = new ArrayList<>();
        // No recycled view is passed, so every call builds new row objects and includes rows
        // beyond the visible area.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static List<String> rowTexts(Activity a, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(a.findViewById(listId))) texts.add(((TextView) row.findViewById(textId)).getText().toString());
        return texts;
    }

    private static void clickRow(Activity a, int listId, int position) {
        AbsListView list = a.findViewById(listId);
        // The position doubles as the id, and the idle afterwards lets the click's immediate
        // effects finish.
        list.performItemClick(rows(list).get(position), position, position);
        idle(Duration.ZERO);
    }

    /** What the player of the given field was given to play (a URL or a file path). */
    private static String played(Object screen, String playerField) {
        MediaPlayer player = ReflectionHelpers.getField(screen, playerField);
        // getDataSource returns a DataSource object whose private dataSource field holds the
        // string the player was given.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /** Taps, among the enabled and visible tiles, the one showing each letter in turn. */
    private static void tapLetters(ViewGroup tiles, String letters) {
        // Letters are upper-cased to match the tiles; for each letter the first enabled, visible
        // matching tile is tapped, and a letter with no such tile is skipped without failing, so
        // the asserts afterwards decide whether the word was built.
        for (char c : letters.toUpperCase().toCharArray()) {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                Button tile = (Button) tiles.getChildAt(i);
                if (tile.isEnabled() && tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals(String.valueOf(c))) {
                    tile.performClick();
                    break;
                }
            }
        }
    }

    /** Each core word and its Spanish definition, both ways. */
    private static Map<String, String> pairs() {
        Map<String, String> pairs = new HashMap<>();
        for (VocabWord w : AppSettings.INSTANCE.getFixedDb().getDefinitionsByTopic(0)) {
            pairs.put(w.getWord(), w.getDefinition());
            // Both directions go into one map, so a lookup works whether the question shows the
            // English word or its definition.
            pairs.put(w.getDefinition(), w.getWord());
        }
        return pairs;
    }

    /** Opens the listening test from home on the word set of the chooser's button; its first word is playing. */
    private VocabListeningTestVC listeningTest(int wordsetButton) {
        click(home, R.id.btn_vocab_listening_quiz);
        // The word-set chooser opens as a dialog, and its button starts the test screen from home.
        ShadowDialog.getLatestDialog().findViewById(wordsetButton).performClick();
        VocabListeningTestVC game = Screens.started(home);
        // One more idle lets the first word start playing before the caller checks it.
        idle(Duration.ZERO);
        return game;
    }

    @Test
    public void listeningTestSolvedWordScoresAndGoesToMyWordList() {
        VocabListeningTestVC game = listeningTest(R.id.btnCommon);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(game, "mediaPlayer")).isPlaying());
        String url = played(game, "mediaPlayer");
        String word = url.substring(url.lastIndexOf('/') + 1).replace(".mp3", "");
        // The word is the file name of the played URL without ".mp3", and the URL must sit under a
        // folder named by its first letter: for "apple", the path ends in enwords/a/apple.mp3.
        assertEquals("https://files.example/enwords/" + word.charAt(0) + "/" + word + ".mp3", url);
        int points = UserPrefsKt.getScore(game);

        ViewGroup tiles = game.findViewById(R.id.flowButtons);
        // The grid has 16 tiles, more than the word's letters, so wrong tiles are present.
        assertEquals(16, tiles.getChildCount());
        // Tapping the word's second letter first is out of order, so the score must stay 0.
        tapLetters(tiles, word.substring(1, 2));
        assertEquals("0", text(game, R.id.score)); // a tile out of order does not solve the word
        // Clearing empties the answer so the whole word can be tapped from the start.
        click(game, R.id.imgClearAnswer);
        assertEquals("", text(game, R.id.txtAnswer));
        tapLetters(tiles, word);
        assertEquals(word.toUpperCase(), text(game, R.id.txtAnswer));
        assertEquals("1", text(game, R.id.score));
        // One solved word raises the on-screen count by 1 and the stored score by 5 points.
        assertEquals(points + 5, UserPrefsKt.getScore(game));

        MyWordListVC mine = Screens.open(home, R.id.vocab_mywordlist);
        assertEquals(List.of(word), rowTexts(mine, R.id.lstList, R.id.bottomtext));
        // The solved word is saved to My Word List, with its set and game shown as the subtitle.
        assertEquals(List.of("Commonly Used | Listening Test"), rowTexts(mine, R.id.lstList, R.id.subtitle));
    }

    @Test
    public void toeicWordSolvedInListeningTestPlaysInMyWordListAfterPackDownload() {
        VocabListeningTestVC game = listeningTest(R.id.btnTOEIC);
        String url = played(game, "mediaPlayer");
        tapLetters(game.findViewById(R.id.flowButtons), url.substring(url.lastIndexOf('/') + 1).replace(".mp3", ""));
        // The download button queues a DownloadManager request; finishDownloads fetches it and
        // sends the completion broadcast, after which the button reads "Completed".
        click(game, R.id.txtDownload);
        StandIns.finishDownloads(game);
        Screens.waitUntil(() -> text(game, R.id.txtDownload).equals("Completed"));

        MyWordListVC mine = Screens.open(home, R.id.vocab_mywordlist);
        assertEquals(List.of("TOEIC | Listening Test"), rowTexts(mine, R.id.lstList, R.id.subtitle));
        // This is the listen button of the saved TOEIC word's row.
        View listen = rows(mine.findViewById(R.id.lstList)).get(0).findViewById(R.id.cmdListen);
        listen.performClick();
        assertFalse(listen.isEnabled()); // playing; a missing clip would leave it enabled behind an alert
    }

    /** Chooses Spanish from the language list the sessions button opens first, and returns the sessions list. */
    private SessionsListVC sessionsWithSpanish() {
        LanguagesListVC languages = Screens.open(home, R.id.btn_vocab_learn_fast);
        // Only two languages are listed, and Spanish is row 1.
        assertEquals(List.of("Japanese", "Spanish"), rowTexts(languages, R.id.lstList, R.id.title_text));
        clickRow(languages, R.id.lstList, 1);
        return Screens.open(languages, R.id.btn_continue);
    }

    /** A new lesson from the sessions list: picks the first {@code count} words shown (count radio id or 0 for the default 3). */
    private WordsSelectVC newLesson(SessionsListVC sessions, int countRadio, int count) {
        WordsSelectVC lesson = Screens.open(sessions, R.id.btn_new_session);
        if (countRadio != 0) click(lesson, countRadio);
        click(lesson, R.id.btn_continue_init);
        for (int i = 0; i < count; i++) {
            // Each pass selects the word shown and moves to the next one, so the first count words
            // are picked in order.
            click(lesson, R.id.btn_select);
            click(lesson, R.id.btn_next);
        }
        // Child 2 of the flipper is the review page, and its list must hold exactly count words.
        assertEquals(2, ((ViewFlipper) lesson.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(count, rowTexts(lesson, R.id.lstReview, R.id.title_text).size());
        return lesson;
    }

    @Test
    public void learningSessionGoesThroughItsStagesAndIsListed() {
        // rad_8_words sets eight words, so the session row below must read "8 words".
        WordsSelectVC lesson = newLesson(sessionsWithSpanish(), R.id.rad_8_words, 8);
        Map<String, String> pairs = pairs();
        ViewFlipper flipper = lesson.findViewById(R.id.viewflipper);
        click(lesson, R.id.btn_continue_review);
        while (flipper.getDisplayedChild() == 3) { // translation, then English word: 4 options each
            // The right option is looked up through pairs, since the shown word may be English or
            // Spanish.
            String answer = pairs.get(text(lesson, R.id.text_word_1));
            for (int id : new int[]{R.id.text_answer1, R.id.text_answer2, R.id.text_answer3, R.id.text_answer4}) {
                if (text(lesson, id).equals(answer)) click(lesson, id);
            }
            click(lesson, R.id.btn_continue_1);
        }
        while (flipper.getDisplayedChild() == 4) { // listen and build the word
            click(lesson, R.id.btn_play_audio_3);
            // The word to build is read from the played URL's file name, as in the listening test.
            String url = played(lesson, "mediaPlayer");
            assertTrue(url, url.startsWith("https://audio.example/enwords/"));
            tapLetters(lesson.findViewById(R.id.flowButtons), url.substring(url.lastIndexOf('/') + 1).replace(".mp3", ""));
            // No underscore left in the word means every letter slot was filled.
            assertFalse(text(lesson, R.id.text_word_3).contains("_"));
            // Four seconds pass so any delayed step the screen posts after a solved word has run
            // before continuing.
            idle(Duration.ofSeconds(4));
            click(lesson, R.id.btn_continue_3);
        }
        // Child 6 is the result page, reached after the last word.
        assertEquals(6, flipper.getDisplayedChild());
        assertTrue(text(lesson, R.id.text_info_6).startsWith("AWESOME"));

        SessionsListVC sessions = Screens.open(home, R.id.btn_vocab_learn_fast);
        // Reopening the sessions list shows the finished lesson first, with all 8 words completed.
        View row = rows(sessions.findViewById(R.id.lstList)).get(0);
        assertEquals("Lesson 1", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("8 words", ((TextView) row.findViewById(R.id.text_words_count)).getText().toString());
        assertEquals("8 words completed", ((TextView) row.findViewById(R.id.text_completed_words_count)).getText().toString());
        assertEquals("Completed", ((TextView) row.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void quickTestScoresARightAndAWrongPick() {
        // A lesson of the default 3 words is made first, so the sessions list has a row with a
        // quick test button.
        newLesson(sessionsWithSpanish(), 0, 3);
        SessionsListVC sessions = Screens.open(home, R.id.btn_vocab_learn_fast);
        rows(sessions.findViewById(R.id.lstList)).get(0).findViewById(R.id.btn_quick_test).performClick();
        VocabQuickTestVC quiz = Screens.started(sessions);
        Map<String, String> pairs = pairs();
        ViewFlipper flipper = quiz.findViewById(R.id.viewflipper);
        String missed = null;
        while (flipper.getDisplayedChild() == 0) {
            String question = text(quiz, R.id.text_word);
            // Option 1 is clicked when firstIsRight equals pickRight, otherwise option 2. For
            // example, on the first question with the right answer at option 2, both are false, so
            // option 1, a wrong pick, is clicked; on a later question with the right answer at
            // option 1, both are true, so the right option is clicked.
            boolean firstIsRight = text(quiz, R.id.text_answer1).equals(pairs.get(question));
            boolean pickRight = missed != null;
            if (missed == null) missed = question; // the first question is answered wrong, the rest right
            click(quiz, firstIsRight == pickRight ? R.id.text_answer1 : R.id.text_answer2);
            // 1.4 seconds pass so the quiz's delayed move to the next question happens before the
            // loop reads the page again.
            idle(Duration.ofMillis(1400));
        }
        // The progress bar ends at 5 after the last question.
        assertEquals(5, ((android.widget.ProgressBar) quiz.findViewById(R.id.progressBar1)).getProgress());
        // The missed word appears in the summary on its own, set off by blank lines.
        assertTrue(text(quiz, R.id.text_summary_info), text(quiz, R.id.text_summary_info).contains("\n\n" + missed + "\n\n"));
    }

    @Test
    public void wordListShowsDefinitionsInChosenLanguageAndFilters() {
        LanguagesListVC languages = Screens.open(home, R.id.btn_vocab_list);
        clickRow(languages, R.id.lstList, 0);
        click(languages, R.id.btn_continue);
        // Picking row 0 and continuing closes the language screen, so the next click on the list
        // button opens the word list directly.
        assertTrue(languages.isFinishing());
        WordListChildVC list = Screens.open(home, R.id.btn_vocab_list);
        assertEquals("Vocabulary: Basic", text(list, R.id.txtNavTitle));
        List<String> words = rowTexts(list, R.id.lstList, R.id.bottomtext);
        assertEquals(8, words.size());
        // Definitions start with U+200E, the left-to-right mark, which the expected text must
        // include.
        assertEquals("\u200Eりんご", rowTexts(list, R.id.lstList, R.id.deftext).get(words.indexOf("apple")));
        ((EditText) list.findViewById(R.id.txtSearch)).setText("pp");
        // The filter matches any part of the word, so "pp" finds both words that contain it.
        assertEquals(List.of("apple", "happy"), rowTexts(list, R.id.lstList, R.id.bottomtext));
    }

    @Test
    public void wordListJudgesTheSpokenWordAfterTheScreenIsRecreated() {
        LanguagesListVC languages = Screens.open(home, R.id.btn_vocab_list);
        clickRow(languages, R.id.lstList, 0);
        click(languages, R.id.btn_continue);
        click(home, R.id.btn_vocab_list);
        // A controller is kept, instead of using Screens.started, so the test can recreate the
        // screen.
        ActivityController<WordListChildVC> list = Robolectric.buildActivity(WordListChildVC.class, shadowOf(home).getNextStartedActivity()).setup();
        View row = rows(list.get().findViewById(R.id.lstList)).get(0);
        // The listen button asks for speech recognition and expects a result back.
        row.findViewById(R.id.cmdListen1).performClick();
        Intent asked = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        list.recreate(); // e.g. turned while the recognizer listens
        // The heard text is the row's own word, so a correct verdict is expected.
        ArrayList<String> heard = new ArrayList<>(List.of(((TextView) row.findViewById(R.id.bottomtext)).getText().toString()));
        // The result goes to the recreated screen with the original request, so the screen must
        // still know which word was asked.
        shadowOf(list.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The verdict is shown in the message view of the latest dialog.
        assertEquals("AWESOME!\n\nYour pronunciation is correct.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void pronunciationHubOpensVowelConsonantEndingAndOthers() {
        PronunciationListVC hub = Screens.open(home, R.id.btnProVowels);
        // Row 0 of the vowel grid opens the detail for /iː/.
        clickRow(hub, R.id.grdVowels, 0);
        PronunciationDetailVC vowel = Screens.started(hub);
        assertEquals("Vowel - /iː/", text(vowel, R.id.txtNavTitle));
        assertTrue(text(vowel, R.id.howtocontent).contains("long vowel"));
        // The trailing spaces are part of the expected text.
        assertEquals("Beginning:  eat \nEnd:  see ", text(vowel, R.id.positioncontent));
        assertEquals(2, rows(vowel.findViewById(R.id.lstExamples)).size());

        // Switching to consonants shows that grid in the same hub.
        click(hub, R.id.cmdConsonants);
        clickRow(hub, R.id.grdConsonants, 0);
        assertEquals("Consonant - /p/", text(Screens.started(hub), R.id.txtNavTitle));

        click(hub, R.id.cmdEndings);
        // S Endings starts a different detail screen type than the vowel and consonant grids.
        click(hub, R.id.cmdSEndings);
        PronunciationDetail2VC endings = Screens.started(hub);
        assertEquals("\"S\" Endings", text(endings, R.id.txtNavTitle));
        assertTrue(text(endings, R.id.spellingcontent).contains(" cats "));
        click(hub, R.id.cmdSilentLetters);
        PronunciationOthersVC others = Screens.started(hub);
        assertEquals("Silent Letters", text(others, R.id.txtNavTitle));
        assertTrue(text(others, R.id.txtContent).contains(" lamb "));
    }

    @Test
    public void pronunciationWordsPlayAfterPackDownload() {
        PronunciationListVC hub = Screens.open(home, R.id.btnProVowels);
        // Pressing download queues the vowels pack; finishDownloads fetches it and broadcasts
        // completion, and the button then reads "Completed.".
        click(hub, R.id.cmdDownloadVowels);
        StandIns.finishDownloads(hub);
        Screens.waitUntil(() -> text(hub, R.id.cmdDownloadVowels).equals("Completed."));

        clickRow(hub, R.id.grdVowels, 0);
        PronunciationDetailVC vowel = Screens.started(hub);
        TextView position = vowel.findViewById(R.id.positioncontent);
        ((Spanned) position.getText()).getSpans(0, position.length(), ClickableSpan.class)[0].onClick(position);
        // Clicking the first linked word in the position text plays its clip from the downloaded
        // Phonic folder.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(vowel, "player")).isPlaying());
        assertTrue(played(vowel, "player").endsWith("/ELPFILES/Phonic/eat.mp3"));

        click(hub, R.id.cmdConsonants);
        clickRow(hub, R.id.grdConsonants, 0);
        PronunciationDetailVC consonant = Screens.started(hub);
        // Clicking an example row in the consonant detail plays that example.
        clickRow(consonant, R.id.lstExamples, 0);
        assertTrue(played(consonant, "player").endsWith("/ELPFILES/Phonic/100.1.4.1.mp3")); // row of /p/ (code 19)
    }

    @Test
    public void pronunciationQuizAcceptsTheLettersInOrder() {
        PronunciationQuizVC quiz = Screens.open(home, R.id.btnProQuiz);
        String word = null;
        for (WordInfo w : AppSettings.INSTANCE.getWordsDb().getFrequentWords()) {
            // The quiz shows only a pronunciation, so the word is found by matching it against the
            // frequent words, keeping the last match.
            if (w.getWordPhonic().equals(text(quiz, R.id.txtPronounce))) word = w.getWord();
        }
        int points = UserPrefsKt.getScore(quiz);
        ViewGroup tiles = quiz.findViewById(R.id.buttonContainer);
        // Tapping the word reversed fills the slots out of order, which keeps Next disabled.
        tapLetters(tiles, new StringBuilder(word).reverse().toString());
        assertFalse(quiz.findViewById(R.id.cmdNext).isEnabled());
        // Reset frees the tiles for a correct attempt.
        click(quiz, R.id.cmdReset);
        tapLetters(tiles, word);
        assertEquals(word.toUpperCase(), text(quiz, R.id.txtWord));
        assertTrue(quiz.findViewById(R.id.cmdNext).isEnabled());
        assertEquals("Score 1", text(quiz, R.id.txtScore));
        // A solved quiz word adds 1 to the shown score and 7 to the stored score.
        assertEquals(points + 7, UserPrefsKt.getScore(quiz));
    }

    @Test
    public void firstNamesAndSurnamesListAndFilter() {
        NamesLookupVC names = Screens.open(home, R.id.btn_others_firstnames);
        assertEquals("First Names", text(names, R.id.txtNavTitle));
        // Six first names are listed, and the search for "ANN" ignores case and leaves only Anna.
        assertEquals(6, rowTexts(names, R.id.lstList, R.id.toptext).size());
        ((EditText) names.findViewById(R.id.txtSearch)).setText("ANN");
        assertEquals(List.of("Anna"), rowTexts(names, R.id.lstList, R.id.toptext));

        NamesLookupVC surnames = Screens.open(home, R.id.btn_others_names);
        assertEquals("Surnames", text(surnames, R.id.txtNavTitle));
        ((EditText) surnames.findViewById(R.id.txtSearch)).setText("son");
        // The surname search also matches part of the name regardless of case.
        assertEquals(List.of("Johnson"), rowTexts(surnames, R.id.lstList, R.id.toptext));
    }

    /** Opens the names audio screen from home and downloads the names pack with its Download button. */
    private GetNamesAudioVC namesPackDownloaded() {
        // RECORD_AUDIO is granted before the screen opens, so it starts with the permission
        // already held.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GetNamesAudioVC get = Screens.open(home, R.id.btn_others_names_audio);
        click(get, R.id.cmdDownload);
        StandIns.finishDownloads(get);
        // The button reads "Audios Downloaded" once the completion broadcast has been handled.
        Screens.waitUntil(() -> text(get, R.id.cmdDownload).equals("Audios Downloaded"));
        return get;
    }

    @Test
    public void namePlaysAfterNamesPackDownload() {
        namesPackDownloaded();
        NamesLookupVC names = Screens.open(home, R.id.btn_others_firstnames);
        clickRow(names, R.id.lstList, 0);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(names, "player")).isPlaying());
        // Row 0 is Allison, played from the upper-case file in the Names folder.
        assertTrue(played(names, "player").endsWith("/ELPFILES/Names/ALLISON.MP3"));
    }

    @Test
    public void secondNamesPackDownloadAsksToDownloadAgain() {
        GetNamesAudioVC get = namesPackDownloaded();
        click(get, R.id.cmdDownload);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A second press after the pack is stored asks for confirmation; a missing dialog gives a
        // null message, so the failure shows the expected text.
        assertEquals("The audio was downloaded. Do you want to download again?", asked == null ? null : shadowOf(asked).getMessage().toString());
    }
}
