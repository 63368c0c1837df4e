/*
 * Builds screens that no other screen starts directly with Robolectric, each with the intent
 * extras it reads, and checks what they show, filter or play. Every test except the conversation
 * guide first calls Screens.home, which brings up the content server and its URL redirect and
 * builds the launcher screen. The audio tests give Robolectric's MediaPlayer a media info provider
 * so any data source can prepare. They then poll the screen's private player field with
 * Screens.waitUntil, which lets downloads and the main looper run between checks.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The old-version screens that nothing starts, each started by an intent with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /** Clicks the row that shows the given text on top. */
    private static void clickRow(ListView list, String text) {
        // Each row is built fresh from the adapter, not read from laid-out children, so rows
        // outside the visible area can match too; the match on R.id.toptext is exact, case and
        // spaces included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.toptext)).getText().toString().equals(text)) {
                // The position is passed as both position and id, so an item listener reading
                // either sees the same value.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Throwing here, instead of returning, keeps a missing or misspelled row from quietly
        // skipping the rest of the test.
        throw new AssertionError(text + " not listed");
    }


    @Test
    public void idiomListOpensDetail() {
        // The launcher is built first and the server redirect is in place before the idiom list
        // starts.
        Screens.home();
        IdiomsListActivity list = Robolectric.buildActivity(IdiomsListActivity.class).setup().get();
        clickRow(list.findViewById(R.id.lstList), "piece of cake");
        // The detail screen is built from the intent the row click recorded, so it gets exactly
        // the extras the list sent.
        DetailActivity detail = Screens.started(list);
        assertEquals("piece of cake", text(detail, R.id.txtName));
        assertTrue(text(detail, R.id.txtExample).contains("The test was a piece of cake."));
    }

    @Test
    public void idiomSearchFiltersFavorites() {
        Screens.home();
        // With the Favorite extra set to 1, the search lists favourites only, as the count of 3
        // below checks.
        IdiomSearchActivity search = Robolectric.buildActivity(IdiomSearchActivity.class, new Intent().putExtra("Favorite", 1)).setup().get();
        ListView rows = search.findViewById(R.id.lstList);
        // The adapter may not be attached yet right after setup, so the test waits for it before
        // counting rows.
        Screens.waitUntil(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getCount()); // the favourites only
        ((EditText) search.findViewById(R.id.txtSearch)).setText("SACK");
        // Filtering takes effect as the text is set and ignores case: "SACK" still finds "hit the
        // sack".
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("hit the sack", ((Idiom) rows.getAdapter().getItem(0)).name);
    }

    private static boolean playing(IrregularVerbDetail verb) {
        // Reads the private field named player by reflection, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.<MediaPlayer>getField(verb, "player").isPlaying();
    }

    @Test
    public void irregularVerbShowsFormsAndPlaysOne() {
        // Every data source gets a 3000 ms duration and a 10 ms preparation delay, which
        // ShadowMediaPlayer needs before it can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Screens.home();
        // Row 500 is the row the assertions below expect to be the verb "go".
        IrregularVerbDetail verb = Robolectric.buildActivity(IrregularVerbDetail.class, new Intent().putExtra("ROWID", 500)).setup().get();
        assertEquals("go", text(verb, R.id.txtTitle));
        String forms = text(verb, R.id.txtBaseForm) + text(verb, R.id.txtPastSimple) + text(verb, R.id.txtPastParticiple)
                + text(verb, R.id.txtThirdPerson) + text(verb, R.id.txtGerund);
        for (String form : new String[]{"go", "went", "gone", "goes", "going"}) assertTrue(forms, forms.contains(form));
        Screens.waitUntil(() -> playing(verb)); // the base form is fetched and played on opening
        // Choosing past simple stops the current sound at once; playback starts again only after
        // went.mp3 has been fetched into ELPFILES, which the file check at the end confirms.
        verb.pastsimplePlay(null);
        assertFalse(playing(verb));
        Screens.waitUntil(() -> playing(verb));
        assertTrue(new File(verb.getExternalFilesDir(null), "ELPFILES/went.mp3").exists());
    }

    @Test
    public void irregularVerbPausesAfterAnotherForm() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Screens.home();
        IrregularVerbDetail verb = Robolectric.buildActivity(IrregularVerbDetail.class, new Intent().putExtra("ROWID", 500)).setup().get();
        Screens.waitUntil(() -> playing(verb));
        verb.baseformPlay(null); // stored now, played at once
        // With a form playing, playClick pauses it.
        verb.playClick(null);
        assertFalse(playing(verb));
        // A second playClick comes before the next form is chosen, and past simple must still be
        // fetched and played afterwards.
        verb.playClick(null);
        verb.pastsimplePlay(null); // fetched first, then played
        Screens.waitUntil(() -> playing(verb));
        // The pause also works on the newly fetched form, not only on the one played at opening.
        verb.playClick(null);
        assertFalse(playing(verb));
    }

    @Test
    public void irregularVerbLeftWhileFetchingStaysSilent() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Screens.home();
        // Only create runs, so the screen is destroyed before it ever resumes.
        ActivityController<IrregularVerbDetail> screen = Robolectric.buildActivity(IrregularVerbDetail.class, new Intent().putExtra("ROWID", 500)).create();
        screen.destroy(); // left while the base form is still fetched
        // The toast shows the fetch still finished after the screen was gone; the player field is
        // checked only then.
        Screens.waitUntil(() -> "Audio Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // A fetch that completes for a destroyed screen must leave no player behind, so no sound
        // starts.
        assertNull(ReflectionHelpers.getField(screen.get(), "player"));
    }

    @Test
    public void frequentWordOpensDictionary() {
        Screens.home();
        FrequentVocabListActivity words = Robolectric.buildActivity(FrequentVocabListActivity.class).setup().get();
        ((EditText) words.findViewById(R.id.txtSearch)).setText("hello "); // as a keyboard's word suggestion types it
        // The row is clicked by the word without the trailing space, so the list must have matched
        // the search despite the space.
        clickRow(words.findViewById(R.id.lstList), "hello");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The meaning opens in a dialog of this class, taken as the latest dialog Robolectric
        // recorded.
        assertTrue(dialog instanceof WordMeaningDialog2);
        TextView content = dialog.findViewById(R.id.txtContent);
        // The meaning text is filled in later, so the test waits until it contains the expected
        // word.
        Screens.waitUntil(() -> content.getText().toString().contains("greeting"));
    }

    @Test
    public void convoGuideShows() {
        // Built without Screens.home; the test only checks that the title view is shown.
        ConvoGuideActivity guide = Robolectric.buildActivity(ConvoGuideActivity.class).setup().get();
        assertTrue(guide.findViewById(R.id.txtNavTitle).isShown());
    }
}
