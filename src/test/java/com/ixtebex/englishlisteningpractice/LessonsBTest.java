/*
 * Tests for the lesson content screens: essays, the IELTS Task 1 chart, listening and essay
 * fill-in tests, daily expressions and bookmarks. pick finds a list row by its toptext and either
 * clicks the row or a view inside it, then returns the activity that was started. test opens an
 * entry of the games menu. blanks returns the BlankClickSpan fill-in gaps of a text view, ordered
 * by their position in the text. The fill-in tests answer each open gap through the dialog it
 * opens, then check the pass message and the passed-test file.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.englishlisteningpractice.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.chat.AppSettings;
import app.chat.BlankClickSpan;
import app.chat.UserPrefsKt;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Essays, IELTS Task 1, listening and essay tests, daily expressions and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LessonsBTest {

    @Before
    public void media() {
        // Every data source reports a 3000 ms length and a 10 ms preparation delay, so players the
        // screens create can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }


    /** Clicks the row of the list whose text (toString of the item's title) contains the given text. */
    private static <T extends Activity> T pick(Activity from, String title, int clickId) {
        AdapterView<?> list = from.findViewById(R.id.lstList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // The row's toptext is compared whole with equals.
            if (((TextView) row.findViewById(R.id.toptext)).getText().toString().equals(title)) {
                // With clickId 0, the list's item-click listener handles the click. Otherwise the
                // named view inside the freshly built row is clicked, and only that view's own
                // listener runs.
                if (clickId == 0) list.performItemClick(row, i, i);
                else row.findViewById(clickId).performClick();
                // Idles so the activity start posted by the click is queued before Screens.started
                // reads it.
                shadowOf(Looper.getMainLooper()).idle();
                return Screens.started(from);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static EssayDetailVC essay() {
        // Opens Essay 1 from the IELTS essays list by clicking its top text.
        return pick(Screens.open(Screens.home(), R.id.btn_ielts_essays), "Essay 1", R.id.toptext);
    }

    private static <T extends Activity> T test(String menuEntry) {
        GameSelectVC menu = Screens.open(Screens.home(), R.id.btn_others_games);
        ListView list = menu.findViewById(R.id.lstList);
        for (int i = 0; i < list.getCount(); i++) {
            // Menu items are app.chat.MenuEntry objects matched by exact text. If no entry
            // matches, the test fails with the entry's name.
            if (((app.chat.MenuEntry) list.getItemAtPosition(i)).getText().equals(menuEntry)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return Screens.started(menu);
            }
        }
        throw new AssertionError(menuEntry);
    }

    private static String message() {
        // Throws a NullPointerException when no dialog has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The blanks of the text, in text order. */
    private static BlankClickSpan[] blanks(TextView view) {
        // The cast fails if the view holds plain text without spans.
        Spanned text = (Spanned) view.getText();
        BlankClickSpan[] spans = text.getSpans(0, text.length(), BlankClickSpan.class);
        // Sorted by each blank's start offset, so index 0 is the blank that comes first in the
        // text.
        java.util.Arrays.sort(spans, java.util.Comparator.comparingInt(s -> s.getBlankData().start));
        return spans;
    }

    @Test
    public void essayShowsTextAndExpressions() {
        EssayDetailVC essay = essay();
        // The essay body and its expression list are filled from the essay's data.
        assertTrue(text(essay, R.id.txtContent).contains("In my opinion, an early start has clear benefits"));
        assertTrue(text(essay, R.id.txtExpressions).contains("benefit (n.):"));
        // one expression a line
        assertEquals(3, text(essay, R.id.txtExpressions).trim().split("\n").length);
    }

    @Test
    public void ieltsTaskOneShowsTaskAndAnswer() {
        IELTSTaskOneVC task = pick(Screens.open(Screens.home(), R.id.btn_ielts_task1), "Lesson 1", R.id.toptext);
        assertTrue(text(task, R.id.txtSubject).contains("number of visitors to a city museum"));
        assertTrue(text(task, R.id.txtContent).contains("rose steadily until 2019"));
        // The chart must be the drawable created from the it001 resource.
        assertEquals(R.drawable.it001, shadowOf(((android.widget.ImageView) task.findViewById(R.id.imgchart)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listeningTestBlanksFilledPassTheTest() {
        TestSelectionVC tests = test("Listening Tests");
        // A resource ID of 0 makes pick click the list rows themselves.
        LessonsForTestingVC lessons = pick(tests, "Easy - Conversations", 0);
        ViewDetailForTest detail = pick(lessons, "At the Hotel Desk", 0);
        // The audio is fetched from the server into ELPFILES and starts playing.
        Screens.waitUntil(() -> ReflectionHelpers.<MediaPlayer>getField(detail, "mediaPlayer").isPlaying());
        assertTrue(new File(detail.getExternalFilesDir(null), "ELPFILES/e1150.mp3").exists());
        // Downloaded again while it plays, the next tap pauses it.
        detail.findViewById(R.id.imgDownload).performClick();
        // The download button is disabled while the download runs. Waiting for it to be enabled
        // again means the download has finished.
        Screens.waitUntil(() -> detail.findViewById(R.id.imgDownload).isEnabled());
        detail.findViewById(R.id.imgPlay).performClick();
        // After the second download, one tap on play leaves the player paused.
        assertFalse(ReflectionHelpers.<MediaPlayer>getField(detail, "mediaPlayer").isPlaying());
        TextView content = detail.findViewById(R.id.txtContent);
        assertTrue(content.getText().toString().contains("I have a _____________ for two nights."));
        for (String answer : new String[]{"room", "reservation", "name", "floor"}) {
            BlankClickSpan open = null;
            // Takes the first blank that is not filled, in text order. If every blank were already
            // filled, open would stay null and the next line would throw.
            for (BlankClickSpan b : blanks(content)) if (!b.getBlankData().filled) { open = b; break; }
            open.onClick(content);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(answer);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A wrong word leaves the blank open.
            assertEquals(answer, answer.equals("room"), content.getText().toString().contains("I have a _____________ for"));
        }
        assertTrue(content.getText().toString().contains("third  floor "));
        // the answers are toasts: the last dialog is the closed answer box
        assertEquals("AWESOME! You've passed this test.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Passed test IDs are stored between commas. Matching ,1150, stops a longer ID such as
        // 11500 from counting.
        assertTrue(AppSettings.INSTANCE.readFileText(detail, "passedtestlist.txt").contains(",1150,"));
    }

    @Test
    public void essayTestWordsChosenPassTheTest() {
        LessonsForTestingVC essays = test("Essay Completion");
        EssayDetailForTestVC detail = pick(essays, "Essay 1", 0);
        TextView content = detail.findViewById(R.id.txtContent);
        for (String answer : new String[]{"opinion", "benefits", "friends", "play"}) {
            // For each answer, only the first unfilled blank is opened, and break ends the loop
            // after one choice.
            for (BlankClickSpan b : blanks(content)) {
                if (b.getBlankData().filled) continue;
                b.onClick(content);
                AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
                int i = 0;
                while (!shadowOf(choose).getAdapter().getItem(i).equals(answer)) i++;
                shadowOf(choose).clickOnItem(i);
                break;
            }
        }
        // No underscore is left, so all four blanks were filled.
        assertFalse(content.getText().toString().contains("_"));
        assertEquals("AWESOME! You've passed this test.", message());
        assertTrue(AppSettings.INSTANCE.readFileText(detail, "passedtestlist.txt").contains(",12287,"));
        // The list marks the passed test.
        LessonsForTestingVC again = test("Essay Completion");
        AdapterView<?> list = again.findViewById(R.id.lstList);
        // The first row of a newly opened list carries the passed mark image.
        assertTrue(((android.widget.ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.passedlesson)).getDrawable() != null);
    }

    @Test
    public void dailyExpressionsListAndQuiz() {
        DailyExpressionsVC daily = Screens.open(Screens.home(), R.id.btn_verbs_expressions);
        daily.findViewById(R.id.cmdList).performClick();
        ListView list = daily.findViewById(R.id.lstSearchList);
        // The list shows six expressions, and searching for cake leaves exactly one.
        assertEquals(6, list.getAdapter().getCount());
        ((EditText) daily.findViewById(R.id.txtSearch)).setText("cake");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("a piece of cake", text(daily, R.id.txtTitle));
        assertEquals("something very easy to do", text(daily, R.id.txtMeanings));
        // Examples begin with a bullet and no space before the text.
        assertTrue(text(daily, R.id.txtExamples).startsWith("•The test was a piece of cake."));

        daily.findViewById(R.id.cmdQuiz).performClick();
        // The score is read before answering, so the check below measures only what the quiz adds.
        int score = UserPrefsKt.getScore(daily);
        Button right = null;
        for (int id : new int[]{R.id.cmdAnswer1, R.id.cmdAnswer2, R.id.cmdAnswer3, R.id.cmdAnswer4}) {
            Button b = daily.findViewById(id);
            // The right answer is the button whose tag is the string 1. If no button has it, right
            // stays null and the lines below throw.
            if ("1".equals(b.getTag())) right = b;
        }
        String meaning = text(daily, R.id.txtQuizMeaning);
        // The meaning shown in the quiz must be the one saved for the expression on the right
        // button.
        for (app.chat.DailyExpression e : AppSettings.INSTANCE.loadDailyExpressions(daily)) {
            if (e.getTitle().equals(right.getText().toString())) assertEquals(meaning, e.getMeaning());
        }
        right.performClick();
        assertEquals(score + 7, UserPrefsKt.getScore(daily)); // a quiz scores the hard level
    }

    @Test
    public void bookmarksListWhatWasBookmarkedAndOpenIt() {
        EssayDetailVC essay = essay();
        essay.findViewById(R.id.btnBookmark).performClick();
        // Bookmarks a story, The lost key, through its favorite icon, after the essay was
        // bookmarked above.
        pick(Screens.open(Screens.home(), R.id.btn_stories_easy), "The lost key", R.id.toptext).findViewById(R.id.imgFavorite).performClick();
        FavoriteVC bookmarks = Screens.open(Screens.home(), R.id.btnBookmarks);
        android.widget.ListView rows = bookmarks.findViewById(R.id.lstList);
        // Maps each row's title to its kind label. A repeated title keeps only its last row.
        java.util.Map<String, String> kinds = new java.util.HashMap<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            kinds.put(text(row, R.id.toptext), text(row, R.id.bottomtext));
        }
        assertEquals("story", kinds.get("The lost key"));
        assertEquals("essay", kinds.get("Essay 1"));
        ((android.widget.EditText) bookmarks.findViewById(R.id.txtSearch)).setText("weather");
        assertEquals(1, rows.getAdapter().getCount()); // search filters by title
        ((android.widget.EditText) bookmarks.findViewById(R.id.txtSearch)).setText(" weather ");
        assertEquals(1, rows.getAdapter().getCount());
        ((android.widget.EditText) bookmarks.findViewById(R.id.txtSearch)).setText("");
        EssayDetailVC opened = pick(bookmarks, "Essay 1", 0);
        // The bookmarked essay opens from its file path extra and shows the same text as in the
        // essay list.
        assertEquals("essay/001.txt", opened.getIntent().getStringExtra("FilePath"));
        assertTrue(text(opened, R.id.txtContent).contains("In my opinion"));
        // The idiom row opens DetailActivity, showing the idiom as its name.
        DetailActivity idiom = pick(bookmarks, "under the weather", 0);
        assertEquals("under the weather", text(idiom, R.id.txtName));
    }
}
