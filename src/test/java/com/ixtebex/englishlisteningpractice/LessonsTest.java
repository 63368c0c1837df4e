/*
 * Robolectric tests that open each lesson list from the home screen and check its rows, search,
 * topics, audio downloads and the lesson screens it leads to. Each test starts the home screen,
 * reaches a list or lesson through Screens, and asserts on views built straight from the list's
 * adapter. Conversation, American conversation and story screens are then driven through playback,
 * bookmarks, the typed-answer quiz and recording. Downloads are completed with
 * StandIns.finishDownloads, and files unpacked later are awaited with Screens.waitUntil. The order
 * of steps inside the first test matters, because the history and unread lists reflect the lessons
 * opened earlier in the same test.
 */
package com.ixtebex.englishlisteningpractice;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.englishlisteningpractice.viewcontrollers.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import app.chat.AppSettings;
import app.chat.QuestionSpan;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lesson lists reached from the home screen and the conversation, American conversation and story screens. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

    /**
     * Runs before each test so that every media source reports a 3000 ms duration and a 10 ms
     * prepare delay; the recording test counts on that 3 s length.
     */
    @Before
    public void freshProcess() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /**
     * Clears Glide's process-wide instance so that it does not carry over into the next test.
     */
    @After
    public void tearDown() {
        com.bumptech.glide.Glide.tearDown();
    }

    /**
     * Builds the row with a null convertView, so each call inflates a fresh view from the
     * adapter's current data rather than reusing an old one.
     */
    private static View row(Activity list, int position) {
        ListView rows = list.findViewById(R.id.lstList);
        return rows.getAdapter().getView(position, null, rows);
    }



    /**
     * Confirms the newest AlertDialog, then idles the main looper so that the work posted by the
     * click has run before the caller asserts.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list from home, then its first lesson; returns the lesson screen. */
    private static <T extends Activity> T firstLesson(int button) {
        Activity list = Screens.open(Screens.home(), button);
        row(list, 0).findViewById(R.id.toptext).performClick();
        // T is inferred from the caller's variable, so a lesson of another screen type fails with
        // a ClassCastException at the call site.
        return Screens.started(list);
    }

    @Test
    public void eachListShowsItsLessonsAndOpensTheRightScreen() {
        Home3VC home = Screens.home();
        Object[][] lists = {
                {R.id.btn_easy_convo, 3, "At the library", ConversationBubbleViewerVC.class},
                {R.id.btn_inter_convo, 2, "Register a subject", ConversationBubbleViewerVC.class},
                {R.id.btn_american_convo_1, 2, "Meeting a new neighbor", AmericanConversationDetailVC.class},
                {R.id.btn_american_convo_2, 1, "Asking for directions", AmericanConversationDetailVC.class},
                {R.id.btn_stories_easy, 2, "The lost key", ViewDetail.class},
                {R.id.btn_stories_inter, 1, "The night train", ViewDetail.class},
                {R.id.btn_stories_people, 2, "Marie Curie", ViewDetail.class},
                // the conversations opened above were added to the history, newest first
                {R.id.convo_history, 2, "Register a subject", ConversationBubbleViewerVC.class},
                {R.id.stories_history, 3, "Marie Curie", ViewDetail.class},
                {R.id.convo_last_updated, 2, "A hard bargain", ConversationBubbleViewerVC.class},
                // every first row opened above is read now, so only the others are unread
                {R.id.convo_unread, 2, "Cleaning the couch", ConversationBubbleViewerVC.class},
                {R.id.stories_unread, 1, "A rainy weekend", ViewDetail.class},
        };
        // Each entry holds the home button, the expected row count, the first row's title and the
        // screen class that row opens; every list is opened fresh from the same home screen.
        for (Object[] kind : lists) {
            Activity list = Screens.open(home, (Integer) kind[0]);
            // The title is passed as the message, so a wrong count names the list it came from.
            assertEquals((String) kind[2], (int) kind[1], ((ListView) list.findViewById(R.id.lstList)).getAdapter().getCount());
            View first = row(list, 0);
            assertEquals(kind[2], text(first, R.id.toptext));
            first.findViewById(R.id.toptext).performClick();
            // The class is compared exactly, so a subclass or a different screen fails.
            assertEquals(kind[3], Screens.started(list).getClass());
        }
        // the story opened last from a story list is marked there
        View lastStory = row(Screens.open(home, R.id.btn_stories_inter), 0).findViewById(R.id.lastvisited);
        // btn_stories_inter was the last story list opened in the loop, so its first row carries
        // the studying marker after the list is reopened.
        assertEquals(R.drawable.studying, shadowOf(lastStory.getBackground()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByTitle() {
        Activity list = Screens.open(Screens.home(), R.id.btn_easy_convo);
        ((EditText) list.findViewById(R.id.txtSearch)).setText("COUCH");
        // The uppercase "COUCH" still matches "Cleaning the couch", so the filter ignores case;
        // the three rows drop to one.
        assertEquals(1, ((ListView) list.findViewById(R.id.lstList)).getAdapter().getCount());
        assertEquals("Cleaning the couch", text(row(list, 0), R.id.toptext));
    }

    @Test
    public void topicOpensItsConversations() {
        ConvoTopicsVC topics = Screens.open(Screens.home(), R.id.btn_convo_topics);
        View first = row(topics, 0);
        assertEquals("Education", text(first, R.id.text_left));
        // The image on the left of a topic row opens that topic's conversation list, titled with
        // the topic name.
        first.findViewById(R.id.img_left).performClick();
        Activity list = Screens.started(topics);
        assertEquals("Education", text(list, R.id.txtNavTitle));
        assertEquals("At the library", text(row(list, 0), R.id.toptext));
        assertEquals("Register a subject", text(row(list, 1), R.id.toptext));
    }

    @Test
    public void conversationAudioDownloadLandsAndTheRowShowsIt() {
        Home3VC home = Screens.home();
        Activity list = Screens.open(home, R.id.btn_easy_convo);
        // The permission is granted before the download tap, as in every download test here.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        row(list, 0).findViewById(R.id.btn_download).performClick();
        StandIns.finishDownloads(list);
        // The zip is named after the lesson and saved under ELPFILES in the app's external files
        // directory.
        assertTrue(new File(list.getExternalFilesDir(null), "ELPFILES/e1101.zip").exists());
        // Reopening the list builds its rows again from what is stored, so the button now shows
        // the delete icon for a file that is present.
        View shown = row(Screens.open(home, R.id.btn_easy_convo), 0).findViewById(R.id.btn_download);
        assertEquals(R.drawable.delete_file, shadowOf(shown.getBackground()).getCreatedFromResId());
    }

    @Test
    public void bubbleViewerShowsLinesPlaysALineAndListsBookmarkedWords() {
        ConversationBubbleViewerVC viewer = firstLesson(R.id.btn_easy_convo);
        ListView lines = viewer.findViewById(R.id.lstMessages);
        // The first easy conversation has four lines.
        assertEquals(4, lines.getAdapter().getCount());
        View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("Excuse me, where can I find books about history?", text(line, R.id.singleMessage).trim());

        // the lesson's audio pack comes down and is unpacked, then a line plays its own clip
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        viewer.findViewById(R.id.imgGetAudio).performClick();
        StandIns.finishDownloads(viewer);
        File clip = new File(viewer.getExternalFilesDir(null), "ELPFILES/e1101_01.mp3");
        // The per-line clip, for example e1101_01.mp3, appears only once the downloaded pack has
        // been unpacked after the download, so the test waits for it instead of checking at once.
        Screens.waitUntil(clip::exists);
        View play = line.findViewById(R.id.playsentence2);
        play.performClick();
        // While a line plays, its button shows the stop image.
        assertEquals(R.drawable.playsentencestop, shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId());

        viewer.findViewById(R.id.relWords).performClick();
        ListView words = viewer.findViewById(R.id.lstFavoriteWords);
        // The lesson's word list starts with three entries.
        assertEquals(3, words.getAdapter().getCount());
        // a word of the lesson's list is bookmarked in its dictionary dialog
        words.getAdapter().getView(0, null, words).findViewById(R.id.txtViewRow).performClick();
        android.app.Dialog dictionary = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dictionary.findViewById(R.id.imgBookmark).performClick();
        dictionary.findViewById(R.id.cmdClose).performClick();
        // Bookmarking one word from the dictionary dialog adds a fourth entry, and the saved word
        // is listed first with its remove button visible.
        assertEquals(4, words.getAdapter().getCount());
        View saved = words.getAdapter().getView(0, null, words);
        assertEquals("borrow", text(saved, R.id.txtViewRow));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.imgRemoveBookmark).getVisibility());
    }

    @Test
    public void americanConversationChecksTypedAnswers() {
        AmericanConversationDetailVC detail = firstLesson(R.id.btn_american_convo_1);
        assertTrue(text(detail, R.id.txtContent).startsWith("Anna: Hi, I'm Anna."));
        String[] answers = {"moved", "shop"};
        int blank = 0;
        android.view.ViewGroup quiz = detail.findViewById(R.id.flowContainer);
        // Only TextView children whose text is Spanned can hold QuestionSpan blanks; each span's
        // click opens an AlertDialog whose view is an EditText, and the answers are used in the
        // order the blanks are found.
        for (int i = 0; i < quiz.getChildCount(); i++) {
            if (!(quiz.getChildAt(i) instanceof TextView)) continue;
            TextView line = (TextView) quiz.getChildAt(i);
            if (!(line.getText() instanceof Spanned)) continue;
            for (QuestionSpan span : ((Spanned) line.getText()).getSpans(0, line.length(), QuestionSpan.class)) {
                span.onClick(line);
                ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(answers[blank++]);
                ok();
            }
        }
        // Two blanks must have been found and filled.
        assertEquals(2, blank);
        detail.findViewById(R.id.submit_btn).performClick();
        // Submitting raises a confirmation dialog, which ok() accepts.
        ok();
        assertEquals("Result: 1/3", text(detail, R.id.txtScore));
    }

    @Test
    public void americanConversationUnpacksTheAudioDownloadedFromItsList() {
        Activity list = Screens.open(Screens.home(), R.id.btn_american_convo_1);
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        row(list, 0).findViewById(R.id.btn_download).performClick();
        StandIns.finishDownloads(list);
        row(list, 0).findViewById(R.id.toptext).performClick();
        AmericanConversationDetailVC detail = Screens.started(list);
        // Opening the lesson unpacks the audio downloaded from the list into american_talk, so the
        // test waits for 1.1.mp3 to exist.
        File audio = new File(detail.getExternalFilesDir(null), "american_talk/1.1.mp3");
        Screens.waitUntil(audio::exists);
    }

    @Test
    public void americanConversationRecordingResumesWherePaused() throws Exception {
        // An empty take is created before the lesson opens so that the recording controls find it;
        // the media shadow gives it a 3 s length.
        File take = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "american_talk/recording/1145.c.3gp");
        take.getParentFile().mkdirs();
        assertTrue(take.createNewFile());
        AmericanConversationDetailVC detail = firstLesson(R.id.btn_american_convo_1);
        TextView play = detail.findViewById(R.id.txtPlayRecording);
        play.performClick();
        // After 1 s of playback the next tap pauses, showing "Play", and the tap after that
        // resumes, showing "Pause".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        play.performClick();
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        // the 3 s take goes on from 1 s, so it has ended 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void storyShowsTranscriptPlaysAudioAndTogglesBookmark() {
        ViewDetail story = firstLesson(R.id.btn_stories_easy);
        assertTrue(text(story, R.id.txtContent).startsWith("Tom could not find his key."));
        // the story's audio is fetched on opening and then plays
        Screens.waitUntil(() -> story.findViewById(R.id.seekBar1).isEnabled());
        assertTrue(new File(story.getExternalFilesDir(null), "ELPFILES/s12121.mp3").exists());
        // downloading it again while it plays, the next tap pauses
        story.findViewById(R.id.imgDownload).performClick();
        // The download button stays disabled while the repeat download runs, and the test waits
        // for it to be enabled again.
        Screens.waitUntil(() -> story.findViewById(R.id.imgDownload).isEnabled());
        android.widget.ImageButton play = story.findViewById(R.id.imgPlay);
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());

        android.widget.ImageButton bookmark = story.findViewById(R.id.imgFavorite);
        bookmark.performClick();
        // isLessonFavorite returns the flag as the string "1" or "0" for lesson 12121.
        assertEquals("1", AppSettings.INSTANCE.getDataDb().isLessonFavorite(12121));
        assertEquals(R.drawable.favorite, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        bookmark.performClick();
        assertEquals("0", AppSettings.INSTANCE.getDataDb().isLessonFavorite(12121));
    }
}
