/*
 * Tests for the home screen. The first test checks the data files written on first start and the
 * score label, then clicks every MENU entry and checks the intent it starts, class and extras,
 * through expect. The three word-set games are opened through their chooser dialog. The second
 * test renders real graphics at a fixed screen size and walks the whole view tree of three
 * screens, checking centred images and the backgrounds behind labels.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.englishlisteningpractice.viewcontrollers.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** view id, screen it starts, then the extras that screen reads (key, value, ...). */
    private static final Object[][] MENU = {
            {R.id.btnBookmarks, FavoriteVC.class, "Favorite", 1, "Level", 0, "LESSONTYPE", 9},
            {R.id.btnSettings, SettingsVC.class},
            {R.id.convo_history, LessonLookupFooterVC.class, "Favorite", 0, "Level", 100, "LESSONTYPE", 100},
            {R.id.stories_history, LessonLookupFooterVC.class, "Favorite", 0, "Level", 100, "LESSONTYPE", 101},
            {R.id.convo_last_updated, LessonLookupFooterVC.class, "Favorite", 0, "Level", 100, "LESSONTYPE", 102},
            {R.id.convo_unread, LessonLookupFooterVC.class, "Favorite", 0, "Level", 100, "LESSONTYPE", 103},
            {R.id.stories_unread, LessonLookupFooterVC.class, "Favorite", 0, "Level", 100, "LESSONTYPE", 104},
            {R.id.btn_easy_convo, LessonLookupFooterVC.class, "Favorite", 0, "Level", 1, "LESSONTYPE", 1, "TopicID", 0},
            {R.id.btn_inter_convo, LessonLookupFooterVC.class, "Favorite", 0, "Level", 2, "LESSONTYPE", 1, "TopicID", 0},
            {R.id.btn_american_convo_1, LessonLookupFooterVC.class, "Favorite", 0, "Level", 1, "LESSONTYPE", 10},
            {R.id.btn_american_convo_2, LessonLookupFooterVC.class, "Favorite", 0, "Level", 2, "LESSONTYPE", 10},
            {R.id.btn_convo_topics, ConvoTopicsVC.class, "Level", 2},
            {R.id.btn_stories_easy, LessonLookupFooterVC.class, "Favorite", 0, "Level", 1, "LESSONTYPE", 2},
            {R.id.btn_stories_inter, LessonLookupFooterVC.class, "Favorite", 0, "Level", 2, "LESSONTYPE", 2},
            {R.id.btn_stories_people, LessonLookupFooterVC.class, "Favorite", 0, "Level", 6, "LESSONTYPE", 6},
            {R.id.btn_ielts_task1, LessonLookupFooterVC.class, "Favorite", 0, "Level", 0, "LESSONTYPE", 5},
            {R.id.btn_ielts_essays, LessonLookupFooterVC.class, "Favorite", 0, "Level", 1, "LESSONTYPE", 4},
            {R.id.btn_articles_list, ArticlesListVC.class, "bookmarks", false},
            {R.id.btn_articles_bookmarks, ArticlesListVC.class, "bookmarks", true},
            {R.id.btnProVowels, PronunciationListVC.class},
            {R.id.btnProConsonants, PronunciationListVC.class},
            {R.id.btnProQuiz, PronunciationQuizVC.class},
            // No language is chosen in the shipped data: the vocabulary lists and sessions ask for one first.
            {R.id.btn_vocab_list, LanguagesListVC.class, "from", 2},
            {R.id.btn_vocab_list_ielts, LanguagesListVC.class, "from", 2},
            {R.id.btn_vocab_list_toeic, LanguagesListVC.class, "from", 2},
            {R.id.btn_vocab_learn_fast, LanguagesListVC.class, "from", 1},
            {R.id.vocab_mywordlist, MyWordListVC.class},
            {R.id.vocab_change_language, LanguagesListVC.class, "from", 9},
            {R.id.btn_verbs_sentences, SentenceTopicsVC.class},
            {R.id.btn_verbs_sentences_all, SentenceQuizVC.class, "quiz_type", 0},
            {R.id.btn_sentence_builder, RearrangeVC.class},
            {R.id.btn_verbs_expressions, DailyExpressionsVC.class, "ShowQuiz", 0},
            {R.id.btn_verbs_irregular, IVVC.class},
            {R.id.btn_verbs_irregular_quiz, VerbQuizVC.class},
            {R.id.btn_verbs_phrasal, PhrasalVerbsVC.class},
            {R.id.btn_verbs_phrasal_quiz, PhrasalVerbQuizVC.class},
            {R.id.btn_others_games, GameSelectVC.class},
            {R.id.btn_others_names_audio, GetNamesAudioVC.class},
            {R.id.btn_others_firstnames, NamesLookupVC.class, "GetNames", false},
            {R.id.btn_others_names, NamesLookupVC.class, "GetNames", true},
            {R.id.btn_others_more, MoreVC.class},
            {R.id.btn_others_get_no_ads, RemoveAdsForm.class},
            {R.id.relUser, UserProfileVC.class},
            {R.id.relRanking, LeaderboardVC.class},
    };

    @Test
    public void startsPreparesDataAndEachMenuEntryOpensItsScreen() {
        Home3VC home = Screens.home();
        // On first start, home has written a non-empty fixeddata7.db and a readinglist.txt into
        // its files folder.
        assertTrue(new File(home.getFilesDir(), "fixeddata7.db").length() > 0);
        assertTrue(new File(home.getFilesDir(), "readinglist.txt").exists());
        // All non-digit characters are stripped from the label, so a label such as Score: 120
        // compares as 120 with the stored score.
        assertEquals(String.valueOf(app.chat.UserPrefsKt.getScore(home)), ((TextView) home.findViewById(R.id.txtMyScore)).getText().toString().replaceAll("\\D", ""));

        // Each click must start exactly one activity. expect takes the next queued intent, so a
        // missing or extra start would shift every later entry onto the wrong intent.
        for (Object[] entry : MENU) {
            home.findViewById((Integer) entry[0]).performClick();
            expect(home, entry);
        }
        // The vocabulary tests ask for a word set first (0-4), then open the game with it.
        Object[][] wordsetGames = {{R.id.btn_vocab_listening_quiz, VocabListeningTestVC.class}, {R.id.btn_vocab_hangman, HangmanVC.class}, {R.id.btn_vocab_word_search, WordsearchVC.class}};
        for (Object[] game : wordsetGames) {
            home.findViewById((Integer) game[0]).performClick();
            Dialog chooser = ShadowDialog.getLatestDialog();
            // Every chooser is answered with the TOEIC button, which must put wordset 2 into the
            // game's intent.
            chooser.findViewById(R.id.btnTOEIC).performClick();
            expect(home, new Object[] {game[0], game[1], "wordset", 2});
        }
    }

    private static void expect(Home3VC home, Object[] entry) {
        // Idles first, so a start posted by the click is queued before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The resource entry name of the clicked view is used in the assertion messages, so a
        // failure names the menu button.
        String name = home.getResources().getResourceEntryName((Integer) entry[0]);
        assertEquals(name, ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        // Extras are read as key and value pairs starting at index 2. Boxed values compare with
        // equals, so an int extra of 1 matches the Integer 1 in MENU, but a long or string extra
        // would not. An entry with no pairs checks only the class.
        for (int i = 2; i < entry.length; i += 2) {
            assertEquals(name + " " + entry[i], entry[i + 1], extras.get((String) entry[i]));
        }
    }

    /**
     * An image shown at its own size (scale type CENTER) fits its view, so its word reads whole; a view with its own
     * label has a plain background (one colour) under it.
     */
    private static void assertPlaceholdersReadWhole(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        // Only CENTER images with a drawable are checked. The drawable's own size must fit inside
        // the view, or part of the image is cut off.
        if (view instanceof ImageView && ((ImageView) view).getScaleType() == ImageView.ScaleType.CENTER && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            assertTrue(name, image.getIntrinsicWidth() <= view.getWidth() && image.getIntrinsicHeight() <= view.getHeight());
        }
        // Checks only text views that have text and a bitmap background. Every pixel must equal
        // the top-left pixel, so any pattern or second colour fails.
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getBackground() instanceof BitmapDrawable) {
            Bitmap background = ((BitmapDrawable) view.getBackground()).getBitmap();
            for (int x = 0; x < background.getWidth(); x++) {
                for (int y = 0; y < background.getHeight(); y++) assertEquals(name, background.getPixel(0, 0), background.getPixel(x, y));
            }
        }
        if (view instanceof ViewGroup) {
            // Recurses into every child, so the whole decor view tree is checked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertPlaceholdersReadWhole(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void placeholderWordsReadWholeOnHomeConversationAndIrregularVerbScreens() {
        Home3VC home = Screens.home();
        Activity lessons = Screens.open(home, R.id.btn_easy_convo);
        ListView list = lessons.findViewById(R.id.lstList);
        // Clicking the top text of the first lesson row opens the lesson, which Screens.started
        // then returns.
        list.getAdapter().getView(0, null, list).findViewById(R.id.toptext).performClick();
        for (Activity screen : new Activity[] {home, Screens.started(lessons), Screens.open(home, R.id.btn_verbs_irregular)}) {
            assertPlaceholdersReadWhole(screen.getWindow().getDecorView());
        }
        // Shuts down the Glide singleton so that images loaded here do not carry over into other
        // tests.
        com.bumptech.glide.Glide.tearDown();
    }
}
