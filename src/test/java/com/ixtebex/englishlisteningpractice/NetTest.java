/*
 * Robolectric tests of the screens that call the content server through the app's Volley request
 * queue: update check, dictionary lookups, irregular-verb definitions, profile registration and
 * avatar, leaderboard paging, and article refresh and bookmarks. StandIns.up() returns the server
 * directory, and a test changes an answer by writing a file such as version.txt into it. Every
 * answer arrives asynchronously, so each assertion follows a Screens.waitUntil on a view state, a
 * stored preference or a count of finished requests. The update test writes version.txt back to
 * "1.0" in a finally block, so later tests that start the home screen do not receive an update
 * notice.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ixtebex.englishlisteningpractice.viewcontrollers.ArticlesListVC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.IVVC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.LeaderboardVC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.UserProfileVC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import app.chat.AppSettings;
import app.chat.Article;
import app.chat.UserPrefsKt;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs that go through the content server: update check, dictionary, profile, leaderboard, articles. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Clears Glide's process-wide instance between tests.
     */
    @After
    public void tearDown() {
        com.bumptech.glide.Glide.tearDown();
    }



    /** Starts the home screen as a fresh process would (its update check runs once per process). */
    private static void freshHome(Path server, String version) throws Exception {
        // The version must be written before the home screen starts, because starting it is what
        // sends the update check.
        Files.writeString(server.resolve("version.txt"), version);
        AppSettings.INSTANCE.setDictionaryEnabled(true);
        Screens.home();
    }

    @Test
    public void updateCheckReportsOnlyAnotherServerVersion() throws Exception {
        Path server = StandIns.up();
        AtomicInteger finished = new AtomicInteger();
        // Counts every finished request in the queue, so each home start can be awaited by its
        // number: 1, then 2, then 3.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        freshHome(server, "1.0");
        Screens.waitUntil(() -> finished.get() == 1);
        // A server version equal to "1.0" produces no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        try {
            // A different server version, here the lower "0.9", does raise the upgrade dialog, so
            // the check reports any version other than the current one.
            freshHome(server, "0.9");
            Screens.waitUntil(() -> finished.get() == 2);
            Dialog upgrade = ShadowDialog.getLatestDialog();
            assertEquals("A new version is available.", text(upgrade.getWindow().getDecorView(), R.id.message));

            // A home screen destroyed (e.g. rotated) before the answer comes shows no dialog.
            RequestQueue queue = MyApplication.getInstance().getRequestQueue();
            // With the queue stopped, the check from the next home screen is held until that
            // screen has been destroyed; restarting the queue then delivers the answer to a screen
            // that is gone.
            queue.stop();
            AppSettings.INSTANCE.setDictionaryEnabled(true);
            Robolectric.buildActivity(Home3VC.class).setup().pause().stop().destroy();
            queue.start();
            Screens.waitUntil(() -> finished.get() == 3);
            // The newest dialog is still the earlier one, so the late answer opened nothing.
            assertSame(upgrade, ShadowDialog.getLatestDialog());
        } finally {
            // Restores "1.0" even when an assertion fails, so no update dialog appears in later
            // tests.
            Files.writeString(server.resolve("version.txt"), "1.0");
        }
    }

    private static void lookUp(Dialog dictionary, String word) {
        ((TextView) dictionary.findViewById(R.id.txtHeader)).setText(word);
        dictionary.findViewById(R.id.imgSearch).performClick();
    }

    /** The dialog's text as read, its no-break spaces as spaces. */
    private static String shown(TextView content) {
        return content.getText().toString().replace('\u00a0', ' ').trim();
    }

    @Test
    public void dictionaryShowsMeaningsOfAKnownWordAndNoneOfAnUnknownOne() {
        Screens.home().findViewById(R.id.btnDictionary).performClick();
        Dialog dictionary = ShadowDialog.getLatestDialog();
        TextView content = dictionary.findViewById(R.id.txtContent);
        // "Apple " with a capital letter and a trailing space still finds the entry for apple.
        lookUp(dictionary, "Apple ");
        Screens.waitUntil(() -> content.getText().length() > 0);
        assertEquals("• noun\n-the round fruit of a tree of the rose family\n-Synonyms: malus pumila\n"
                + "-Examples:\n  + She ate an apple every day", shown(content));

        lookUp(dictionary, "qwzx");
        Screens.waitUntil(() -> content.getText().length() > 0);
        // An unknown word shows "NOT FOUND" and leaves the dialog open.
        assertEquals("NOT FOUND", shown(content));
        assertTrue(dictionary.isShowing());
    }

    @Test
    public void eachIrregularVerbsDefinitionShowsItsMeaning() {
        IVVC verbs = Screens.open(Screens.home(), R.id.btn_verbs_irregular);
        ListView list = verbs.findViewById(R.id.lstList);
        // Opens the definition of every row in turn; each click shows a new dialog, which
        // getLatestDialog picks up.
        for (int i = 0; i < list.getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.btnDef).performClick();
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.txtContent);
            Screens.waitUntil(() -> content.getText().length() > 0);
            // The shown text is passed as the message, so a failure prints what appeared.
            assertTrue(shown(content), shown(content).startsWith("• verb\n-"));
        }
    }

    /** Enters the name on the profile screen and submits it with the screen's accept button. */
    private static void submitName(UserProfileVC profile, String name) {
        ((TextView) profile.findViewById(R.id.username)).setText(name);
        profile.findViewById(R.id.accept).performClick();
    }

    @Test
    public void profileRegistersANameAndSendsTheAvatar() {
        UserProfileVC profile = Screens.open(Screens.home(), R.id.relUser);
        submitName(profile, " ab ");
        // " ab " is rejected: its trimmed length of 2 is below 3, whereas the untrimmed length of
        // 4 would pass, so the name is trimmed before the check.
        assertEquals("Length of name must be between 3 and 20.", text(profile, R.id.info));

        submitName(profile, "Alice");
        Screens.waitUntil(() -> text(profile, R.id.info).startsWith("Successfully"));
        assertEquals("Alice", UserPrefsKt.getUserName(profile));
        int id = UserPrefsKt.getUserId(profile);
        // A successful registration stores a positive user id.
        assertTrue(id > 0);

        GridView avatars = profile.findViewById(R.id.gridView);
        ((TextView) profile.findViewById(R.id.username)).setText("Bob"); // typed, not submitted
        // Choosing the third avatar (position 2) stores "avatar 3"; the typed but unsubmitted name
        // "Bob" is not saved, and the name and id stay as they were.
        avatars.performItemClick(avatars.getAdapter().getView(2, null, avatars), 2, 2);
        Screens.waitUntil(() -> text(profile, R.id.info).equals("Done."));
        assertEquals("avatar 3", UserPrefsKt.getUserAvatar(profile));
        assertEquals("Alice", UserPrefsKt.getUserName(profile));
        assertEquals(id, UserPrefsKt.getUserId(profile));
    }

    /** A score row as "rank name score", with " *" when the row is highlighted as the user's own. */
    private static String row(LeaderboardVC board, int position) {
        ListView list = board.findViewById(R.id.lstList);
        View row = list.getAdapter().getView(position, null, list);
        // The user's own row is told apart only by its background colour, rgb(177, 255, 106).
        boolean own = ((ColorDrawable) row.getBackground()).getColor() == Color.rgb(177, 255, 106);
        return text(row, R.id.rank) + " " + text(row, R.id.name) + " " + text(row, R.id.score) + (own ? " *" : "");
    }

    /** Clicks a paging button and waits for its page. */
    private static void page(LeaderboardVC board, int button) {
        board.findViewById(button).performClick();
        // A page has loaded once the loading view is GONE.
        Screens.waitUntil(() -> board.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void leaderboardRanksScoresAndPages() {
        Home3VC home = Screens.home();
        LeaderboardVC nameless = Screens.open(home, R.id.relRanking);
        Screens.waitUntil(() -> nameless.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Without a registered name, the board asks for one instead of submitting the score.
        assertEquals("You need to set your name to submit your score", text(nameless, R.id.info));

        // The score is saved before the name is registered, so the registered player appears with
        // 25.
        UserPrefsKt.saveScore(home, 25);
        UserProfileVC profile = Screens.open(home, R.id.relUser);
        submitName(profile, "Zed");
        Screens.waitUntil(() -> UserPrefsKt.getUserId(profile) > 0);
        LeaderboardVC board = Screens.open(home, R.id.relRanking);
        Screens.waitUntil(() -> board.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Your rank: 100", text(board, R.id.myrank));
        // Row 0 is the header, so the row index equals the rank: row 100 holds rank 100, the
        // user's own.
        assertEquals("# Name Score", row(board, 0));
        assertEquals("1 Player 1 1010", row(board, 1));
        assertEquals("2 Player 2 1000", row(board, 2));
        assertEquals("100 Zed 25 *", row(board, 100));

        page(board, R.id.btnNextPage);
        assertEquals("101 Player 100 20", row(board, 1));
        // Asking for the next page after the last one leaves the last page shown, still starting
        // at rank 101.
        page(board, R.id.btnNextPage); // past the last page
        assertEquals("101 Player 100 20", row(board, 1));
        // The own-page button returns to the page that holds the user's rank.
        page(board, R.id.btnYourPage);
        assertEquals("100 Zed 25 *", row(board, 100));
    }

    /**
     * Joins each title followed by ';', so an empty list gives "" and three articles give three
     * ';'-ended titles.
     */
    private static String titles(ArticlesListVC screen) {
        ListView list = screen.findViewById(R.id.lstList);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((Article) list.getAdapter().getItem(i)).getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void articlesArriveAreSavedAndBookmarksListTheLikedOnes() {
        Home3VC home = Screens.home();
        ArticlesListVC articles = Screens.open(home, R.id.btn_articles_list);
        // No articles are shown before the first refresh.
        assertEquals("", titles(articles));
        articles.findViewById(R.id.btnRefresh).performClick();
        Screens.waitUntil(() -> !titles(articles).isEmpty());
        assertEquals("Healthy eating;City travel;Morning routines;", titles(articles));

        // Nothing in the app sets Liked yet: the test marks one saved article as liked.
        AppSettings.INSTANCE.getDataDb().getWritableDatabase().execSQL("UPDATE Articles SET Liked = 1 WHERE ArticleID = 2");
        // The bookmarks list shows only liked articles, while the main list still shows all three
        // saved ones.
        assertEquals("City travel;", titles(Screens.open(home, R.id.btn_articles_bookmarks)));
        assertEquals("Healthy eating;City travel;Morning routines;", titles(Screens.open(home, R.id.btn_articles_list)));
    }
}
