/*
 * Reaches the Settings, More and Remove ads screens from home and checks what they show and
 * change. The Settings test writes files of known sizes into the app's external files folder,
 * reads the sizes back from the list rows and deletes one store through its confirmation dialog.
 * The More test clicks each menu entry and checks the intent it starts. The billing tests either
 * record a purchase with BillingClient or leave none, then read the hide-ads flag through
 * HideAdsKt and count ad views. The @After hook clears recorded purchases between tests.
 */
package com.ixtebex.englishlisteningpractice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.ixtebex.englishlisteningpractice.viewcontrollers.CopyrightVC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.MoreVC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.RemoveAdsForm;
import com.ixtebex.englishlisteningpractice.viewcontrollers.SettingsVC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.chat.HideAdsKt;
import app.chat.MenuEntry;

import static com.ixtebex.englishlisteningpractice.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (audio stores), More (its items and Copyright) and Remove ads (billing stand-in, hide-ads flag). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void forgetPurchases() {
        // Purchases recorded with BillingClient outlive a single test, so without this a purchase
        // from recordedPurchaseHidesAds could hide ads in later tests.
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The size shown in the Settings row with this title, once the scan is done. */
    private static String size(SettingsVC settings, String title) {
        ListView list = settings.findViewById(R.id.lstList);
        // The scan counts as done when the adapter is set and the loading label is GONE; rows read
        // earlier could show sizes from a partial scan.
        Screens.waitUntil(() -> list.getAdapter() != null && settings.findViewById(R.id.txtLoading).getVisibility() == View.GONE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txtTitle)).getText().toString().equals(title)) {
                // The row is matched by exact title, and its subtitle holds the formatted size.
                return ((TextView) row.findViewById(R.id.txtSubtitle)).getText().toString();
            }
        }
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void settingsShowsStoreSizesAndDeletesOne() throws Exception {
        Home3VC home = Screens.home();
        File ext = home.getExternalFilesDir(null);
        // The sizes are exact byte counts, so the formatting can be checked: 2500 bytes shown as
        // "2.5 kB" means the screen divides by 1000, not 1024 (which would give 2.4).
        File convo = new File(ext, "ELPFILES/c1.mp3"), name = new File(ext, "ELPFILES/Names/ANN.MP3");
        // Files.write does not create missing folders; this mkdirs makes both ELPFILES and Names,
        // so the conversation file's folder exists too.
        name.getParentFile().mkdirs();
        Files.write(convo.toPath(), new byte[1500]);
        Files.write(name.toPath(), new byte[2500]);
        SettingsVC settings = Screens.open(home, R.id.btnSettings);
        assertEquals("1.5 kB", size(settings, "Conversations and Stories Audios"));
        assertEquals("2.5 kB", size(settings, "Names Audios"));
        ListView list = settings.findViewById(R.id.lstList);
        // The list holds 9 rows.
        assertEquals(9, list.getAdapter().getCount());
        // The current adapter is kept so the wait below can tell when the list has been rebuilt
        // after the delete.
        Object before = list.getAdapter();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnAction).performClick(); // row 0: conversations
        // The delete runs only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> list.getAdapter() != before);
        assertFalse(convo.exists());
        // An emptied store shows "0 Byte", while the other store keeps its size.
        assertEquals("0 Byte", size(settings, "Conversations and Stories Audios"));
        assertEquals("2.5 kB", size(settings, "Names Audios"));
    }

    private static void clickItem(MoreVC more, String title) {
        ListView list = more.findViewById(R.id.lstList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched on the MenuEntry text the adapter holds, then the row built at
            // that position is clicked.
            if (((MenuEntry) list.getAdapter().getItem(i)).getText().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void moreItemsStartTheirScreens() {
        MoreVC more = Screens.open(Screens.home(), R.id.btn_others_more);
        assertEquals(4, ((ListView) more.findViewById(R.id.lstList)).getAdapter().getCount());
        String[][] views = {
                {"Rate This App", "market://details?id=com.ixtebex.englishlisteningpractice"},
                {"More Free English Apps", "market://search?q=pub:Example Apps"},
                {"Privacy Policy", "https://apps.example/privacy/elasprivacy.html"}};
        for (String[] v : views) {
            clickItem(more, v[0]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent from its own click.
            Intent intent = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(v[1], intent.getDataString());
        }
        clickItem(more, "Copyrights");
        CopyrightVC copyright = Screens.started(more);
        assertTrue(text(copyright, R.id.txtContent).contains("Fonts: DejaVu fonts"));
    }

    @Test
    public void unpaidShopKeepsAds() {
        HideAdsKt.setHideAds(RuntimeEnvironment.getApplication(), 1); // a stale flag without a purchase
        Home3VC home = Screens.home();
        // Idling lets the launcher's purchase check finish; with no purchase recorded, that check
        // resets the flag to 0.
        idle();
        assertEquals(0, HideAdsKt.getHideAds(home));

        RemoveAdsForm shop = Screens.open(home, R.id.btn_others_get_no_ads);
        idle();
        assertEquals("Remove Ads", text(shop, R.id.txtProductTitle));
        // The title and price come from BillingClient and are read only after idle has let its
        // product reply reach the screen.
        assertEquals("$1.99", text(shop, R.id.txtProductPrice));
        // Tapping buy with no purchase recorded leaves the flag at 0 and the purchased panel
        // invisible.
        shop.findViewById(R.id.relRemoveAds).performClick();
        idle();
        assertEquals(0, HideAdsKt.getHideAds(shop));
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.lnrPurchased).getVisibility());

        MoreVC more = Screens.open(home, R.id.btn_others_more);
        // One child in the ad container means an ad view was added because ads are not hidden.
        assertEquals(1, ((ViewGroup) more.findViewById(R.id.adViewContainer)).getChildCount());
    }

    @Test
    public void recordedPurchaseHidesAds() {
        // The purchase is recorded before home starts, so the launcher's check finds it and sets
        // the flag to 1.
        BillingClient.recordPurchaseForTest("remove_ads");
        Home3VC home = Screens.home();
        idle();
        assertEquals(1, HideAdsKt.getHideAds(home));

        MoreVC more = Screens.open(home, R.id.btn_others_more);
        // With the flag at 1, no ad view is added to the container.
        assertEquals(0, ((ViewGroup) more.findViewById(R.id.adViewContainer)).getChildCount());
        RemoveAdsForm shop = Screens.open(home, R.id.btn_others_get_no_ads);
        idle();
        // A bought product shows the purchased panel and hides the buy row.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.lnrPurchased).getVisibility());
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.relRemoveAds).getVisibility());
    }
}
