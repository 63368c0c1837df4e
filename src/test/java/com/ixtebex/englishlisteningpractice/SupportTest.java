/*
 * Checks that each database handle in AppSettings can run a real query after the init call it is
 * paired with here, using the database files the app copies. The calls run in a set order, each
 * init followed by queries on a handle with a different name, so moving or swapping lines changes
 * which pairing is checked.
 */
package com.ixtebex.englishlisteningpractice;

import app.chat.AppSettings;

import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /** Each init/get pair the screens use opens the copied database that holds the tables it queries. */
    @Test
    public void eachDatabaseHandleOpensTheFileHoldingItsTables() {
        // The launcher is built first so the app's setup has run before any database is opened.
        Home3VC home = Screens.home();
        AppSettings settings = AppSettings.INSTANCE;
        settings.initFixedDb(home);
        assertFalse(settings.getWordsDb().getFrequentWords().isEmpty());
        assertFalse(settings.getWordsDb().getFavoriteLessons().isEmpty());
        settings.initWordsDb(home);
        assertFalse(settings.getDynamicDb().getWordListByTable(0).isEmpty());
        settings.initDynamicDb(home);
        assertFalse(settings.getFixedDb().getLanguages().isEmpty());
        settings.initDataDb(home);
        assertTrue(settings.getDataDb().getWordsBySetId(1101).isEmpty()); // a new install has no word bookmark
        assertFalse(settings.loadDailyExpressions(home).isEmpty());
    }
}
