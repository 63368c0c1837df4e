/*
 * Robolectric tests that drive the game, quiz, verb and sentence screens by clicking their views,
 * then check the results through screen text, private fields read by reflection, the stored score
 * and the state of the media player. Most tests reach a screen through Screens.home and
 * Screens.open, or through the games menu with game. They then act through click, press or pick
 * and assert on what changed. click and assertPlaying advance the main looper, so work that a
 * click posts has run before anything is read. All tests share the player timing set in media, the
 * stored score read through UserPrefsKt and AppSettings.INSTANCE, and the latest dialog kept by
 * ShadowDialog.
 */
package com.ixtebex.englishlisteningpractice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.ixtebex.englishlisteningpractice.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chat.AppSettings;
import app.chat.Sentence;
import app.chat.UserPrefsKt;
import app.chat.WordEntry;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games, quizzes, verbs and sentences, each reached from the home screen or the games menu. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /**
     * Runs before each test. Every data source reports a 3000 ms length and a 10 ms preparation
     * delay, which is why the topics test expects a seek bar maximum of 3000 and why
     * assertPlaying's 100 ms wait is long enough.
     */
    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }


    /**
     * Clicks the view and then idles the main looper, so handlers, dialogs and activity starts
     * posted by the click are done before the caller reads the screen. press and the direct
     * performClick calls in the tests do not idle.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message view of the most recent dialog. If no dialog has been shown,
     * getLatestDialog is null and this throws a NullPointerException.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the first enabled button in the container whose text (or tag) is the given text. */
    private static void press(Activity a, int containerId, String label) {
        ViewGroup box = a.findViewById(containerId);
        for (int i = 0; i < box.getChildCount(); i++) {
            View b = box.getChildAt(i);
            // A String tag takes precedence over the visible text. Otherwise the child is cast to
            // Button, so any other child without a String tag makes this throw.
            String name = b.getTag() instanceof String ? (String) b.getTag() : ((Button) b).getText().toString();
            // The match ignores case, so a lowercase letter taken from a word matches a capital
            // key label. Disabled children are skipped, so a repeated label can reach a later
            // button once an earlier copy is disabled.
            if (b.isEnabled() && name.equalsIgnoreCase(label)) {
                b.performClick();
                return;
            }
        }
        // Fails the test when no enabled child carries the label, for example a letter that has no
        // key at all.
        throw new AssertionError("no button " + label);
    }

    /** The row of a list as its adapter shows it. */
    private static View row(AdapterView<?> list, int position) {
        // Passing null as the convert view makes the adapter build a new row. That works for any
        // position, even one not laid out, but the row is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the games menu from the home screen and picks the entry with the given title. */
    private static <T extends Activity> T game(String title) {
        // Entries are app.chat.MenuEntry items matched by exact text. The item click uses the
        // position as the row id, and Screens.started returns the activity that the menu started.
        GameSelectVC menu = Screens.open(Screens.home(), R.id.btn_others_games);
        ListView list = menu.findViewById(R.id.lstList);
        for (int i = 0; i < list.getCount(); i++) {
            if (((app.chat.MenuEntry) list.getItemAtPosition(i)).getText().equals(title)) {
                list.performItemClick(row(list, i), i, i);
                return Screens.started(menu);
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    @Test
    public void gamesMenuOpensEachGame() {
        GameSelectVC menu = Screens.open(Screens.home(), R.id.btn_others_games);
        ListView list = menu.findViewById(R.id.lstList);
        // The menu must have exactly ten entries, in the same order as expected. RearrangeVC sits
        // at two positions, so two entries open the same screen class.
        assertEquals(10, list.getCount());
        List<Class<?>> expected = Arrays.asList(DailyExpressionsVC.class, VerbQuizVC.class, PronunciationQuizVC.class,
                TestSelectionVC.class, LessonsForTestingVC.class, QuizFormVC.class, RearrangeVC.class, RearrangeVC.class,
                FrequentWordsTestVC.class, WordChainVC.class);
        // Every entry is clicked on the same menu instance. The game must be the right class and
        // must not be finishing, which catches a screen that closes itself as soon as it is
        // created.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(row(list, i), i, i);
            Activity game = Screens.started(menu);
            assertEquals(expected.get(i), game.getClass());
            assertFalse(game.getClass().getSimpleName(), game.isFinishing());
        }
    }

    @Test
    public void vocabularyBuildingAcceptsRightWordAndRejectsWrongOne() {
        FrequentWordsTestVC test = game("Vocabulary Building");
        // Reads the private field currentWord by reflection, so renaming that field breaks this
        // test.
        String word = ReflectionHelpers.getField(test, "currentWord");
        // Pressing the word's letters in order spells it, and the info text reads CORRECT!.
        for (char c : word.toCharArray()) press(test, R.id.buttonContainer, String.valueOf(c));
        assertEquals("CORRECT!", text(test, R.id.txtInfo));
        click(test, R.id.cmdNext);
        word = ReflectionHelpers.getField(test, "currentWord");
        // cmdNext loads a new word, so the field is read again. Its letters are then pressed in
        // reverse order, and the info text must read WRONG!.
        for (char c : new StringBuilder(word).reverse().toString().toCharArray()) press(test, R.id.buttonContainer, String.valueOf(c));
        assertEquals("WRONG!", text(test, R.id.txtInfo));
    }

    /** Clicks the first of the four answer buttons whose tag is "1" (right) or "0" (wrong). */
    private static void pick(Activity quiz, String tag) {
        for (int id : new int[]{R.id.cmdAnswer1, R.id.cmdAnswer2, R.id.cmdAnswer3, R.id.cmdAnswer4}) {
            // The view tag is compared with String.equals, so only the strings "1" and "0" match;
            // a tag of another type never does.
            if (tag.equals(quiz.findViewById(id).getTag())) {
                click(quiz, id);
                return;
            }
        }
        throw new AssertionError("no answer tagged " + tag);
    }

    @Test
    public void sentenceCompletionScoresRightAndWrongChoice() {
        QuizFormVC quiz = game("Sentence Completion");
        // A right answer raises the score to 1, and the following wrong answer leaves it at 1.
        // cmdNext must be enabled after either kind of answer.
        for (String tag : new String[]{"1", "0"}) {
            pick(quiz, tag);
            assertEquals("Score 1", text(quiz, R.id.txtScore));
            assertTrue(quiz.findViewById(R.id.cmdNext).isEnabled());
            click(quiz, R.id.cmdNext);
        }
    }

    @Test
    public void sentenceBuilderCountsHintAndAcceptsRightOrder() {
        // Opened straight from the home button rather than through the games menu.
        RearrangeVC builder = Screens.open(Screens.home(), R.id.btn_sentence_builder);
        String sentence = ReflectionHelpers.getField(builder, "sentence");
        click(builder, R.id.cmdHint);
        // One hint makes the label read Hints (29). After the sentence is solved it reads Hints
        // (30), as checked below.
        assertEquals("Hints (29)", text(builder, R.id.cmdHint));
        // The hint dialog quotes the first word of the sentence, taken as the text before its
        // first space.
        assertEquals("The sentence begins with \"" + sentence.split(" ")[0] + "\"", dialogMessage());
        // The sentence is split on single spaces, so punctuation stays attached to its word, and
        // each word's button label must carry it the same way.
        for (String word : sentence.split(" ")) press(builder, R.id.buttonContainer, word);
        assertEquals("CORRECT!", text(builder, R.id.txtInfo));
        assertEquals("Hints (30)", text(builder, R.id.cmdHint));
    }

    @Test
    public void sentenceBuildingLevel2GoesThroughFourSentences() {
        RearrangeVC builder = game("Sentence Building [Level 2]");
        // Four rounds. The sentence field is read again each round because cmdNext loads another
        // one. After solving sentence i, the title reads Sentence Building - i, for example
        // Sentence Building - 3 in the third round.
        for (int i = 1; i <= 4; i++) {
            String sentence = ReflectionHelpers.getField(builder, "sentence");
            for (String word : sentence.split(" ")) press(builder, R.id.buttonContainer, word);
            assertEquals("Sentence Building - " + i, text(builder, R.id.txtNavTitle));
            click(builder, R.id.cmdNext);
        }
    }

    @Test
    public void lessonRowBuilderShowsTheLessonsLines() {
        Activity list = Screens.open(Screens.home(), R.id.btn_easy_convo);
        ListView rows = list.findViewById(R.id.lstList);
        // Clicks the sentence builder button inside the first row of the easy conversations list
        // rather than the row itself, which starts RearrangeVC for that lesson.
        row(rows, 0).findViewById(R.id.btn_sentence_builder).performClick();
        RearrangeVC builder = Screens.started(list);
        List<String> shown = new ArrayList<>();
        // The reflected sentences list must hold the lesson's four lines, including the line
        // checked below.
        for (Sentence s : ReflectionHelpers.<ArrayList<Sentence>>getField(builder, "sentences")) shown.add(s.getText());
        assertEquals(4, shown.size());
        assertTrue(shown.contains("Excuse me, where can I find books about history?"));
    }

    @Test
    public void wordChainAcceptsChainedWordAndRejectsUsedOrUnknownOne() {
        WordChainVC chain = game("Word Chain");
        EditText input = chain.findViewById(R.id.txtInput);
        // The CPU's current word is lowercased before it is typed back, so the first try can only
        // fail because the word was already used.
        String cpuWord = text(chain, R.id.txtCPUWord).toLowerCase();
        // Three tries in this order: the CPU's own word, a word that is not known, and an accepted
        // word. Each row holds the typed text and the error text expected after submitting it.
        String[][] tries = {{cpuWord, "You/CPU already used this word."}, {"sqqq", "Word is wrong."}, {"seas", "Correct."}};
        for (String[] t : tries) {
            input.setText(t[0]);
            click(chain, R.id.cmdSubmit);
            // The typed word is the assertion message, so a failure shows which try went wrong.
            assertEquals(t[0], t[1], text(chain, R.id.txtError));
        }
        // The accepted word is shown in capitals as the user's word, and the score text ends with
        // You: 20.
        assertEquals("SEAS", text(chain, R.id.txtUserWord));
        assertTrue(text(chain, R.id.txtScore).endsWith("You: 20"));
    }

    @Test
    public void wordChainKeepsItsEndDialogOnBackWhenCpuHasNoWord() {
        WordChainVC chain = game("Word Chain");
        EditText input = chain.findViewById(R.id.txtInput);
        // After sun and table are submitted, the CPU has no reply and the end dialog opens.
        for (String word : new String[]{"sun", "table"}) {
            input.setText(word);
            click(chain, R.id.cmdSubmit);
        }
        assertTrue(dialogMessage().startsWith("AWESOME! CPU cannot find any words."));
        Dialog end = ShadowDialog.getLatestDialog();
        // The dialog still shows after a back press, which holds only if the screen made the
        // dialog not cancelable.
        end.onBackPressed();
        assertTrue(end.isShowing());
    }

    @Test
    public void wordChainTimeIsWhiteOnADarkBackground() {
        WordChainVC chain = game("Word Chain");
        // The time view's background must be a ColorDrawable, or the cast throws.
        int background = ((ColorDrawable) chain.findViewById(R.id.txtTime).getBackground()).getColor();
        // 4.5 is the WCAG minimum contrast ratio for normal text. ColorUtils.calculateContrast
        // throws if the background colour is not opaque.
        assertTrue(ColorUtils.calculateContrast(Color.WHITE, background) >= 4.5);
    }

    /** Picks the right answer, then a wrong one, of a 4-choice quiz; only the first scores and adds points. */
    private static void answerQuiz(Activity quiz) {
        // Both rounds expect Score: 1 and a stored score equal to the hard level, so the wrong
        // answer adds nothing. This holds only because the stored score starts at zero.
        for (String tag : new String[]{"1", "0"}) {
            pick(quiz, tag);
            assertTrue(text(quiz, R.id.txtNavTitle), text(quiz, R.id.txtNavTitle).startsWith("Score: 1 "));
            assertEquals(AppSettings.INSTANCE.getHardLevel(), UserPrefsKt.getScore(quiz));
            click(quiz, R.id.cmdNextQuestion);
        }
    }

    @Test
    public void verbQuizScoresAnswersAndAddsPoints() {
        answerQuiz(Screens.open(Screens.home(), R.id.btn_verbs_irregular_quiz));
    }

    @Test
    public void phrasalVerbQuizScoresAnswersAndAddsPoints() {
        answerQuiz(Screens.open(Screens.home(), R.id.btn_verbs_phrasal_quiz));
    }

    @Test
    public void irregularVerbsFilterAndPlayForm() {
        IVVC verbs = Screens.open(Screens.home(), R.id.btn_verbs_irregular);
        ((EditText) verbs.findViewById(R.id.txtSearch)).setText("TAK");
        ListView list = verbs.findViewById(R.id.lstList);
        assertEquals(1, list.getCount());
        View take = row(list, 0);
        assertEquals("took", ((TextView) take.findViewById(R.id.textPastSimple)).getText().toString());
        take.findViewById(R.id.btnSpeakPastSimple).performClick();
        // The irregular verbs screen keeps its player in a field named player, while the phrasal
        // verbs screen uses mediaPlayer. That is why assertPlaying takes the field name.
        assertPlaying(verbs, "player", "https://files.example/iverbs/took.mp3");
    }

    @Test
    public void phrasalVerbsFilterAndPlayDefinition() {
        PhrasalVerbsVC verbs = Screens.open(Screens.home(), R.id.btn_verbs_phrasal);
        ((EditText) verbs.findViewById(R.id.txtSearch)).setText("UP");
        ListView list = verbs.findViewById(R.id.lstList);
        assertEquals(3, list.getCount());
        View lookUp = row(list, 0);
        assertEquals("search for information\nin a book or online", ((TextView) lookUp.findViewById(R.id.txtMeaning)).getText().toString());
        lookUp.findViewById(R.id.imgDefPlay).performClick();
        assertPlaying(verbs, "mediaPlayer", "https://media.example/ph_verbs/p_1_410/pvdef.1.mp3");
    }

    /** Lets the player prepare (the clip takes 10 ms) and checks that the screen's player plays the clip. */
    private static void assertPlaying(Activity screen, String playerField, String url) {
        // 100 ms is longer than the 10 ms preparation but well short of the 3000 ms clip, so a
        // player that was started is still playing when checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MediaPlayer player = ReflectionHelpers.getField(screen, playerField);
        assertTrue(player.isPlaying());
        // The data source is built from the same URL string the screen is expected to pass, so the
        // two compare equal only if the screen used exactly that URL.
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
    }

    /** Opens a word game from its home button through the word-set dialog. */
    private static <T extends Activity> T wordGame(int homeButton, int setButton) {
        Activity home = Screens.home();
        // click idles, so the word-set dialog is showing before its button is looked up.
        click(home, homeButton);
        // Picking a set starts the game from the home activity, and Screens.started returns it.
        ShadowDialog.getLatestDialog().findViewById(setButton).performClick();
        return Screens.started(home);
    }

    private static boolean savedWord(String word, String source) {
        // Scans every word-source entry in the data database. Both the word and the source must
        // match exactly, with case counted.
        for (WordEntry e : AppSettings.INSTANCE.getDataDb().getWordSources()) {
            if (e.getWord().equals(word) && e.getSource().equals(source)) return true;
        }
        return false;
    }

    @Test
    public void hangmanRevealsLetterAndEndsOnSolvedOrLostWord() {
        HangmanVC hangman = wordGame(R.id.btn_vocab_hangman, R.id.btnKid);
        // Two rounds on the same screen: first the word is solved, then a word is lost. btnNext
        // reads NEXT WORD after a win and REPLAY after a loss.
        for (String end : new String[]{"NEXT WORD", "REPLAY"}) {
            // The current word is read by reflection from words at wordIndex and put in capitals
            // to match the key labels.
            String word = ReflectionHelpers.<ArrayList<String>>getField(hangman, "words").get(ReflectionHelpers.<Integer>getField(hangman, "wordIndex")).toUpperCase();
            ViewGroup letters = hangman.findViewById(R.id.flowButtons);
            if (end.equals("NEXT WORD")) {
                press(hangman, R.id.flowButtons, word.substring(0, 1));
                // The answer shows one letter per slot, separated by spaces, so a revealed first
                // letter is followed by a space.
                assertTrue(text(hangman, R.id.txtAnswer).startsWith(word.substring(0, 1) + " "));
                // Presses only the letters not yet shown in the answer. This skips repeats and the
                // first letter already pressed.
                for (char c : word.toCharArray()) if (text(hangman, R.id.txtAnswer).indexOf(c) < 0) press(hangman, R.id.flowButtons, String.valueOf(c));
                // Splitting on the empty string gives one string per letter, so for CAT the
                // expected answer is C A T.
                assertEquals(String.join(" ", word.split("")), text(hangman, R.id.txtAnswer));
                // A solved word adds the easy level to the stored score, which started at zero.
                assertEquals(AppSettings.INSTANCE.getEasyLevel(), UserPrefsKt.getScore(hangman));
                assertTrue(savedWord(word.toLowerCase(), "Hangman"));
            } else {
                // Walks the keyboard from its first key and clicks the first ten keys whose letter
                // is not in the word. There must be at least ten such keys, or getChildAt returns
                // null and the cast fails.
                for (int i = 0, misses = 0; misses < 10; i++) {
                    Button b = (Button) letters.getChildAt(i);
                    if (word.contains(b.getText())) continue;
                    b.performClick();
                    misses++;
                }
            }
            assertEquals(end, text(hangman, R.id.btnNext));
            assertEquals(View.VISIBLE, hangman.findViewById(R.id.btnNext).getVisibility());
            click(hangman, R.id.btnNext);
        }
        assertEquals("0", text(hangman, R.id.txtScore));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void hangmanKeyboardAndNextWordLieInsideTheWindow() {
        HangmanVC hangman = wordGame(R.id.btn_vocab_hangman, R.id.btnKid);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup letters = hangman.findViewById(R.id.flowButtons);
        List<View> controls = new ArrayList<>(Arrays.asList(hangman.findViewById(R.id.btnNext)));
        // The controls are btnNext plus every keyboard key.
        for (int i = 0; i < letters.getChildCount(); i++) controls.add(letters.getChildAt(i));
        for (View v : controls) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            // Only the bottom edge is checked: the view's top in the window plus its height must
            // not go past the height of the decor view.
            assertTrue(at[1] + v.getHeight() <= hangman.getWindow().getDecorView().getHeight());
        }
    }

    @Test
    public void hangmanFetchesTheClipOfEveryWord() throws Exception {
        // Covers all five word-set buttons in turn. Each set opens a new game from a new home
        // screen.
        for (int set : new int[]{R.id.btnCommon, R.id.btnIELTS, R.id.btnTOEIC, R.id.btnTOEFL, R.id.btnKid}) {
            HangmanVC hangman = wordGame(R.id.btn_vocab_hangman, set);
            // Iterates over a copy of the word list, so any change the screen makes to its list
            // during play does not disturb the loop.
            for (String word : new ArrayList<>(ReflectionHelpers.<ArrayList<String>>getField(hangman, "words"))) {
                // The expected clip path is built from the word's first character followed by the
                // word itself.
                String clip = "https://cdn.example/enwords/" + word.charAt(0) + "/" + word + ".mp3";
                // Each word's clip is played and then checked through the screen's player field.
                click(hangman, R.id.imgPlaySound);
                assertPlaying(hangman, "player", clip);
                new URL(clip).openStream().close(); // the stand-in serves it
                // Four seconds is longer than the 3000 ms clip, so playback has ended before the
                // next word is loaded.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the clip plays to its end
                click(hangman, R.id.btnNext);
            }
        }
    }

    @Test
    public void wordSearchFindsPlacedWordFromSelection() {
        WordsearchVC search = wordGame(R.id.btn_vocab_word_search, R.id.btnCommon);
        shadowOf(Looper.getMainLooper()).idle();
        // The grid and its word list are read only after the looper idle above, so the first word
        // has been placed and laid out.
        WordsearchGridView grid = search.findViewById(R.id.grd_wordsearch);
        GridView list = search.findViewById(R.id.grd_word_list);
        WordsearchVC.Word word = (WordsearchVC.Word) list.getAdapter().getItem(0);
        int last = word.getText().length() - 1;
        // Each direction flag becomes a step of -1, 0 or 1 per letter, for rows and for columns.
        int dRow = word.getDirection().isDown() ? 1 : word.getDirection().isUp() ? -1 : 0;
        int dCol = word.getDirection().isRight() ? 1 : word.getDirection().isLeft() ? -1 : 0;
        // Uses the smaller of the two cell sizes, which assumes square cells laid out from the
        // grid's top-left corner.
        float cell = Math.min(grid.getWidth() / (float) grid.getNumColumns(), grid.getHeight() / (float) grid.getNumRows());
        // Touches the centre of the first cell. For example, a five-letter word going right from
        // row 2, column 3 with 40 px cells starts at (140, 100) and ends at (300, 100), four cells
        // further on.
        float x0 = (word.getColumn() + .5f) * cell, y0 = (word.getRow() + .5f) * cell;
        float x1 = x0 + dCol * last * cell, y1 = y0 + dRow * last * cell;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 50 ms apart, which the grid reads as a
        // single drag from the first letter to the last.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        TextView label = row(list, 0).findViewById(R.id.lbl_word);
        // A found word is struck through in a freshly built row of the word list.
        assertTrue((label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(savedWord(word.getText().toLowerCase(), "Word Search"));
    }

    @Test
    public void wordSearchRefillsTheBoardWhenRecreated() {
        WordsearchVC search = wordGame(R.id.btn_vocab_word_search, R.id.btnCommon);
        // Builds a second WordsearchVC from the same intent and recreates it, as a rotation would.
        // The word list must be filled again after the new instance is created.
        WordsearchVC turned = Robolectric.buildActivity(WordsearchVC.class, search.getIntent()).setup().recreate().get();
        assertTrue(((GridView) turned.findViewById(R.id.grd_word_list)).getCount() > 0);
    }

    @Test
    public void sentenceQuizBuildsWordAndDownloadsAudioPack() {
        SentenceQuizVC quiz = Screens.open(Screens.home(), R.id.btn_verbs_sentences_all);
        // The reflected answer field is spelled out on the letter keys, one character at a time.
        String answer = ReflectionHelpers.getField(quiz, "answer");
        for (char c : answer.toCharArray()) press(quiz, R.id.flowButtons, String.valueOf(c));
        assertEquals("CORRECT", text(quiz, R.id.text_info));
        // A correct answer adds the hard level to the stored score, which started at zero.
        assertEquals(AppSettings.INSTANCE.getHardLevel(), UserPrefsKt.getScore(quiz));

        // RECORD_AUDIO is granted to the application before the download is requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(quiz, R.id.cmdDownload);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StandIns.finishDownloads(quiz);
        // Waits until the button label reads Downloaded.
        Screens.waitUntil(() -> text(quiz, R.id.cmdDownload).equals("Downloaded"));
        File sentences = new File(quiz.getExternalFilesDir(null), "ELPFILES/Sentences");
        // After the download, the sentences folder holds the extracted clip and the zip file is
        // gone.
        assertTrue(new File(sentences, "s300.mp3").exists());
        assertFalse(new File(sentences, "sentences.zip").exists());
    }

    @Test
    public void sentenceTopicsOpenWordPlayThatListsAndPlaysSentence() {
        SentenceTopicsVC topics = Screens.open(Screens.home(), R.id.btn_verbs_sentences);
        ListView list = topics.findViewById(R.id.lstList);
        // Row 0 is the all-sentences topic; its screen lists ten sentences.
        assertEquals(" - ALL SENTENCES -", ((app.chat.Topic) list.getItemAtPosition(0)).getTopicName());
        list.performItemClick(row(list, 0), 0, 0);
        WordPlayVC all = Screens.started(topics);
        assertEquals(10, ((ListView) all.findViewById(R.id.lstList)).getCount());

        // Row 1 is the Greetings topic, with three sentences.
        list.performItemClick(row(list, 1), 1, 1);
        WordPlayVC play = Screens.started(topics);
        assertEquals("Greetings", text(play, R.id.txtNavTitle));
        ListView sentences = play.findViewById(R.id.lstList);
        assertEquals(3, sentences.getCount());
        View first = row(sentences, 0);
        assertEquals("Good morning.", ((TextView) first.findViewById(R.id.bottomtext)).getText().toString());
        first.findViewById(R.id.cmdListen).performClick();
        assertPlaying(play, "player", "http://files.example/myconversations/sentences/s300.mp3");
        // The seek bar maximum equals the 3000 ms length reported for every source.
        assertEquals(3000, ((SeekBar) play.findViewById(R.id.seekBar1)).getMax());
        // Pressing play while the clip plays pauses it.
        click(play, R.id.imgPlay);
        assertFalse(ReflectionHelpers.<MediaPlayer>getField(play, "player").isPlaying());

        // Play pressed twice on a fresh screen: the second press comes while the stream prepares.
        list.performItemClick(row(list, 1), 1, 1);
        WordPlayVC again = Screens.started(topics);
        // ASSERT makes the shadow player throw on any call that is not valid in its current state.
        shadowOf(ReflectionHelpers.<MediaPlayer>getField(again, "player"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // The first press does not idle, so the player is still preparing when the second press
        // comes.
        again.findViewById(R.id.imgPlay).performClick();
        click(again, R.id.imgPlay); // throws if it pauses a player that has not started
    }
}

