package com.ixtebex.englishlisteningpractice.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.t;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtebex.englishlisteningpractice.AppUtils;
import com.ixtebex.englishlisteningpractice.R;
import com.ixtebex.englishlisteningpractice.fragments.ConversationFragment;
import com.ixtebex.englishlisteningpractice.fragments.ExpressionFragment;
import com.ixtebex.englishlisteningpractice.fragments.HomeFragment;
import com.ixtebex.englishlisteningpractice.fragments.LessonListFragment;
import com.ixtebex.englishlisteningpractice.fragments.NameFragment;
import com.ixtebex.englishlisteningpractice.fragments.PhraseFragment;
import com.ixtebex.englishlisteningpractice.fragments.PronunciationFragment;
import com.ixtebex.englishlisteningpractice.fragments.TestFragment;
import com.ixtebex.englishlisteningpractice.fragments.VerbFragment;
import com.ixtebex.englishlisteningpractice.fragments.VocabularyFragment;
import com.ixtebex.englishlisteningpractice.fragments.WordListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends android.support.v7.a.f
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    //region MEMBER VARIABLES
    //Place holder for fragments to get the tag
    public static int selectedIndex = 0;
    /**
     * The tag used to find and add the section fragment. Being static, it keeps its value across
     * activity recreation in the same process, and onCreate resets it only when there is no saved
     * state.
     */
    public static String currentTag = "home";
    private Handler handler;
    //Navigation drawer
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View navHeader;
    private ImageView headerImage;
    private String[] sectionTitles;
    private Toolbar toolbar;
    //Connection timeout constant
    int timeoutMillis = 20000;
    //Update check requested by the user
    private boolean updateRequested = false;
    /**
     * While true, BACK on a non-home section returns to home instead of leaving. This class never
     * changes it.
     */
    private boolean homeOnBackEnabled = true;
    //Back pressed flag
    boolean exitPending = false;
    //endregion
    //region COPY DATA STUFFS
    private void copyAsset(Context context, String srcPath, String dstPath)
            throws IOException {
        //Create the streams required.
        InputStream    in  = context.getAssets().open(srcPath);
        OutputStream   out = new FileOutputStream(dstPath);
        //Transfer bytes from src to dst.
        copyStream(in, out);
        //Flush to ensure last part is written out and close.
        out.flush();
        out.close();
        in.close();
    }
    /**
     * Stops when read returns 0 or -1, and closes neither stream; the caller owns both. A 12 KB
     * asset is written as 5120, 5120 and 2048 bytes.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        //Transfer bytes from in to out
        byte[] buffer = new byte[5 * 1024];
        int nRead = in.read(buffer);
        while(nRead > 0) {
            out.write(buffer, 0, nRead);
            nRead = in.read(buffer);
        }
    }
    /**
     * Each file is copied only when it is absent in getFilesDir. Copies the user has changed
     * survive restarts, and new asset content under an existing file name never replaces a copy
     * already on the device. The dataFilesPrepared flag is set first, so it is true even if some
     * copies fail.
     */
    private void prepareDataFiles(){

        //Flag for datafile preparation is done
        AppUtils.dataFilesPrepared = true;

        //create folders
        File dir = new File(Environment.getExternalStorageDirectory() + "/"+ AppUtils.appFolderName);
        // The folder is created only when absent; the result of mkdirs is not checked.
        if (!dir.exists())
            dir.mkdirs();

        //Application context
        Context context = getApplicationContext();

        //Copy database
        String databaseFileName = context.getFilesDir().getPath() + File.separator + "data3.db";
        File f = new File(databaseFileName);
        if (!f.exists())
            try {
                copyAsset(context, "db/data3.db", databaseFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }

        //Copy fixeddatabase
        databaseFileName = context.getFilesDir().getPath() + File.separator + "fixeddata7.db";
        f = new File(databaseFileName);
        if (!f.exists())
            try {
                copyAsset(context, "db/fixeddata7.db", databaseFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }

        //copy reading list
        String documentPath = context.getFilesDir().getPath() + File.separator + "readinglist.txt";
        File document = new File(documentPath);
        if (!document.exists())
            try {
                copyAsset(context, "db/readinglist.txt", documentPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        //copy passedtest list
        documentPath = context.getFilesDir().getPath() + File.separator + "passedtestlist.txt";
        document = new File(documentPath);
        if (!document.exists())
            try {
                copyAsset(context, "db/passedtestlist.txt", documentPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        // initData runs after the copies so it sees the files in getFilesDir. It still runs when
        // one of the copies failed, since each failure is only logged.
        AppUtils.initData(this);
    }
    //endregion
    //region SET HEADER IMAGE STUFFS
    private void setHeaderImage(){
        headerImage.setImageResource(R.drawable.navheader);
    }
    //endregion
    //region SHOW SELECTED FRAGMENT STUFFS
    //Shows a screen selected from the drawer
    private void showSelectedFragment() {
        //Highlight the navigation drawer item of the selected section
        checkNavItem();
        //Update action bar title
        updateActionBarTitle();
        //Try to find fragment
        Fragment fragment = e().a(currentTag);
        // An existing fragment with this tag is reused and only the drawer closes, unless
        // showFragment has set forceReload.
        if (fragment != null && !AppUtils.forceReload){
            drawerLayout.b();
        }
        else {
            // The flag is cleared here, so one showFragment call forces exactly one rebuild of a
            // drawer section.
            AppUtils.forceReload = false;
            //Shall pop all screens in the fragment stack (1 = inclusive)
            e().a(null, 1);
            //Process on selectedIndex
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // update the main content by replacing fragments
                    Fragment fragment = createFragmentForSection();
                    android.support.v4.app.t fragmentTransaction = e().a();
                    fragmentTransaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.a(R.id.frame, fragment, currentTag);
                    fragmentTransaction.c();
                }
            };
            // If mPendingRunnable if not null, the Handler will schedule it to be
            // executed just after the drawer closing operation.
            if (mPendingRunnable != null) {
                // The runnable reads selectedIndex and currentTag when it runs, not when it is
                // posted, so the drawer close and menu refresh below start before the new fragment
                // is added.
                handler.post(mPendingRunnable);
            }
            // close drawer
            drawerLayout.b();
            // refresh toolbar menu
            invalidateOptionsMenu();
        }
    }
    //Creates fragment for each page selected from the drawer
    private Fragment createFragmentForSection() {
        Fragment fragment;
        // These indices must match the mapping in onNavigationItemSelected and the order of
        // sectionTitles and the drawer menu items. Any index outside 0 to 11 falls back to the
        // home screen. Cases 1 and 2 differ only in Level, 1 versus 2.
        switch (selectedIndex) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                Bundle bundleSE = new Bundle();
                bundleSE.putInt("Favorite", 0);
                bundleSE.putInt("Level", 1);
                bundleSE.putInt("LESSONTYPE", 2);
                fragment = new LessonListFragment();
                fragment.g(bundleSE);
                break;
            case 2:
                Bundle bundleSI = new Bundle();
                bundleSI.putInt("Favorite", 0);
                bundleSI.putInt("Level", 2);
                bundleSI.putInt("LESSONTYPE", 2);
                fragment = new LessonListFragment();
                fragment.g(bundleSI);
                break;
            case 3:
                Bundle bundleC = new Bundle();
                bundleC.putInt("Level", 2);
                fragment = new ConversationFragment();
                fragment.g(bundleC);
                break;
            case 4:
                Bundle bundleS = new Bundle();
                bundleS.putInt("LoadWords", 0);
                bundleS.putString("Topic", "@"); //@ is used as favorite
                fragment = new WordListFragment();
                fragment.g(bundleS);
                break;
            case 5:
                fragment = new VocabularyFragment();
                break;
            case 6:
                fragment = new PhraseFragment();
                break;
            case 7:
                fragment = new VerbFragment();
                break;
            case 8:
                Bundle bundleN = new Bundle();
                bundleN.putInt("Level", 0);
                fragment = new NameFragment();
                fragment.g(bundleN);
                break;
            case 9:
                Bundle bundleE = new Bundle();
                bundleE.putInt("ShowQuiz", 0);
                fragment = new ExpressionFragment();
                fragment.g(bundleE);
                break;
            case 10:
                fragment = new PronunciationFragment();
                break;
            case 11:
                fragment = new TestFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        return fragment;
    }
    //endregion
    //Sets the title fo the Action Bar
    private void updateActionBarTitle(){
        // sectionTitles needs at least selectedIndex + 1 entries. With 12 sections that means 12
        // titles, or an ArrayIndexOutOfBoundsException is thrown.
        g().a(sectionTitles[selectedIndex]);
    }
    //Checks the item from the navigation drawer based on the index of the selected section
    private void checkNavItem(){
        // This relies on the menu item at position selectedIndex being that section's drawer
        // entry.
        MenuItem menuItem = navigationView.getMenu().getItem(selectedIndex);
        menuItem.setChecked(true);
    }
    //region CHECK FOR UPDATE
    private class VersionCheckTask extends AsyncTask<String, String, String> {
        /**
         * Stays "0" when the request fails. Cancelling makes AsyncTask call onCancelled instead of
         * onPostExecute, so a failed check never compares against this placeholder.
         */
        String latestVersion = "0";
        //Progress dialog that shows during version checking progrss
        AlertDialog updateDialog;
        /**
         * Any failure cancels the task: network errors, timeouts, a non-2xx status
         * (BasicResponseHandler throws), or an unexpected JSON shape. The return value is always
         * null; the result travels in latestVersion.
         */
        protected String doInBackground(String... args) {
            //Check for version updates
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                // The POST carries no body. The 20000 ms limit applies to the connect and
                // separately to each socket read, not to the request as a whole.
                HttpPost httpPost = new HttpPost("http://app-host.example/americanenglish/elasversiontracking.php");
                try {
                    String response = httpClient.execute(httpPost, new BasicResponseHandler());
                    JSONObject jsonResult = new JSONObject(response);
                    JSONArray arr = jsonResult.getJSONArray("data");
                    // The "row" field is itself a JSON string, so it is parsed a second time to
                    // reach "Ver", as in {"data":[{"row":"{\"Ver\":\"2.1\"}"}]}.
                    String jsonRow = arr.getJSONObject(0).getString("row");
                    JSONObject rowData = new JSONObject(jsonRow);
                    latestVersion = rowData.getString("Ver");
                } catch (ClientProtocolException cpe){
                    cancel(false);
                } catch (IOException ioe) {
                    cancel(false);
                }
            } catch (Exception e) {
                cancel(false);
            }
            return null;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            //If user didn't ask for update, then don't show anything whilte checking
            if (updateRequested){
                updateDialog = new AlertDialog.Builder(MainActivity.this,R.style.MyAlertDialogStyle)
                        .setTitle("Check for updates")
                        .setPositiveButton("UPDATE",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPlayStorePage();
                                    }}
                        )
                        .setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                        )
                        .setIcon(android.R.drawable.ic_dialog_dialer).create();
                updateDialog.setMessage("Checking...");
                // The dialog is shown before getButton is called, since AlertDialog creates its
                // buttons only when shown.
                updateDialog.show();
                //Disable install update button
                updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
        @Override
        protected void onCancelled() {
            // updateDialog is built in onPreExecute only when updateRequested was true, so this
            // guard must stay in step with that one.
            if (updateRequested){
                updateDialog.setMessage("Network error. Try again later.");
            }
        }
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String result) {
            // Versions are compared by case-insensitive string equality, not by ordering. Any
            // difference counts as a new version, even an older server value or "2.1" against
            // "2.10".
            String currentVersion = AppUtils.defaultVersionName;
            try {
                // The package name is written out here. If it does not match the installed
                // package, the check falls back to defaultVersionName.
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.ixtebex.englishlisteningpractice", 0);
                currentVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                currentVersion = AppUtils.defaultVersionName;
            }
            if (updateRequested) {
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    //Enable install update button
                    updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    updateDialog.setMessage("A new version is available!");
                }else {
                    updateDialog.setMessage("This version is up-to-date.");
                    //Disable install update button
                    updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // updateRequested is cleared only on the up-to-date branch.
                    updateRequested = false;
                }
            }
            else {
                // For automatic checks the user sees nothing unless the versions differ and the
                // screen is still there; failures stay silent.
                if (!currentVersion.equalsIgnoreCase(latestVersion) && !isFinishing() && !isDestroyed()) {
                    new android.app.AlertDialog.Builder(MainActivity.this,R.style.MyAlertDialogStyle)
                            .setTitle("Check for updates")
                            .setMessage("A new version is available!")
                            .setPositiveButton("UPDATE",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openPlayStorePage();
                                        }
                                    }
                            )
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_dialer).show();
                }
            }
        }
    }
    //Checks for updates. Sends request to the version tracking server
    private void checkForUpdates(){
        try {
            // The task must be started from the UI thread. Errors while starting it are ignored.
            new VersionCheckTask().execute("");
        }catch (Exception e){}
    }
    //New version is available, go to Google play
    private void openPlayStorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixtebex.englishlisteningpractice")));
    }
    //endregion
    //region NAVIGATION STUFFS
    //Sets up navigation
    private void setupNavigation() {
        //Set up navigation view items
        navigationView.setNavigationItemSelectedListener
                (new NavigationView.OnNavigationItemSelectedListener() {
            // Update, rate, more apps and privacy return early. They leave the selected section,
            // the tag and the checked item as they were, and show no fragment.
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //Set selectedIndex according the the item's id from navigation drawer
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        selectedIndex = 0;
                        currentTag = "home";
                        break;
                    case R.id.nav_story_easy:
                        selectedIndex = 1;
                        currentTag = "story_easy";
                        break;
                    case R.id.nav_story_inter:
                        selectedIndex = 2;
                        currentTag = "story_inter";
                        break;
                    case R.id.nav_conversation:
                        selectedIndex = 3;
                        currentTag = "conversation";
                        break;
                    case R.id.nav_sentence:
                        selectedIndex = 4;
                        currentTag = "sentence";
                        break;
                    case R.id.nav_vocabulary:
                        selectedIndex = 5;
                        currentTag = "vocabulary";
                        break;
                    case R.id.nav_phrase:
                        selectedIndex = 6;
                        currentTag = "phrase";
                        break;
                    case R.id.nav_verb:
                        selectedIndex = 7;
                        currentTag = "verb";
                        break;
                    case R.id.nav_name:
                        selectedIndex = 8;
                        currentTag = "name";
                        break;
                    case R.id.nav_expression:
                        selectedIndex = 9;
                        currentTag = "expression";
                        break;
                    case R.id.nav_pronunciation:
                        selectedIndex = 10;
                        currentTag = "pronunciation";
                        break;
                    case R.id.nav_test:
                        selectedIndex = 11;
                        currentTag = "test";
                        break;
                    case R.id.nav_update:
                        updateRequested = true;
                        checkForUpdates();
                        return true;
                    case R.id.nav_rate_us:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixtebex.englishlisteningpractice")));
                        return true;
                    case R.id.nav_more_apps:
                        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                        browseIntent.setData(Uri.parse("market://search?q=pub:Sample Publisher"));
                        startActivity(browseIntent);
                        return true;
                    case R.id.nav_privacy_policy:
                        Intent viewIntent =
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse("http://app-host.example/privacy/elasprivacy.html"));
                        startActivity(viewIntent);
                        return true;
                    default:
                        selectedIndex = 0;
                }
                //Checking the item
                if(menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);
                menuItem.setChecked(true);
                //Show selected fragment
                showSelectedFragment();
                return true;
            }
        });
        //Set up behavior of the ActionBarDrawerToggle while drawer is opening/closing
        android.support.v7.a.b actionBarDrawerToggle
                = new android.support.v7.a.b(this, drawerLayout,
                toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void a(View drawerView) {
                super.a(drawerView);
            }
            @Override
            public void b(View drawerView) {
                super.b(drawerView);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.a();
    }
    //endregion
    //region PERMISSIONS
    private void requestStoragePermissions() {
        //Storage and audio recording permissions
        final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (!AppUtils.hasPermissions(this, storagePermissions)) {
            // Request code 1. onRequestPermissionsResult does not branch on it.
            ActivityCompat.requestPermissions(this, storagePermissions, 1);
        }
    }
    //endregion
    //region APACT STUFFS
    //Used by fragments to show other content screen
    public void showFragment(final Class fragmentClass,final String tag,final Bundle bundle) {
        // The fragment class needs a public no-argument constructor for newInstance. Any failure
        // in building or committing it is ignored silently, and no screen changes.
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = (Fragment) fragmentClass.newInstance();
                    //Forces the next section selection to reload its fragment
                    AppUtils.forceReload = true;
                    currentTag = tag;
                    if (bundle != null) {
                        fragment.g(bundle);
                    }
                    t fragmentTransaction =
                            e().a();
                    fragmentTransaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
                    // The transaction is named with the tag, so BACK returns to the screen beneath
                    // it. Setting forceReload means picking a drawer section afterwards rebuilds
                    // it rather than reusing the old fragment.
                    fragmentTransaction.a(tag);
                    fragmentTransaction.a(R.id.frame, fragment, currentTag);
                    fragmentTransaction.c();
                } catch (Exception e) {
                }
            }
        };
        // If mPendingRunnable if not null, the Handler will schedule it to be
        // executed just after the drawer closing operation.
        if (mPendingRunnable != null) {
            handler.post(mPendingRunnable);
        }
    }
    //Sets the title of the Action Bar
    public void setActionBarTitle(String title){
        g().a(title);
    }
    //Back pressed
    @Override
    public void onBackPressed() {
        //If navigation drawer is expanded, shrink it
        if (drawerLayout.g(Gravity.START)) {
            drawerLayout.b();
        }
        //Home screen will be default when pressing back
        else  if (homeOnBackEnabled && e().d() <= 0 && selectedIndex != 0){
            selectedIndex = 0;
            currentTag = "home";
            //Home screen tag
            showSelectedFragment();
        }
        else  if (e().d() <= 0 && selectedIndex == 0){
            // on the first press
            if (exitPending) {
                super.onBackPressed(); //Actually exit
            }
            else {
                exitPending = true;
                Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
                // reset the pending flag after a delay, allowing either more BACK
                // presses or other UI interaction to cancel the exit
                // This Handler and Runnable is to make you press the Back key twice to exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
        else super.onBackPressed();
    }
    //Called when the activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the handler must exist before setupNavigation and
        // showSelectedFragment post to it, and sectionTitles must be loaded before
        // showSelectedFragment reads it. prepareDataFiles runs last, yet the posted fragment
        // transaction only runs after onCreate returns, so the first screen still finds the copied
        // files.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainscreen);
        //Permissions
        requestStoragePermissions();
        //Setting the actionbar to toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        // Initialize the handler for delaying the navigation action.
        handler = new Handler();
        // Initialize the drawer view and items.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navHeader = navigationView.c(0);
        headerImage = (ImageView) navHeader.findViewById(R.id.img_header_bg);
        // Load section titles to display on top of app
        sectionTitles =
                getResources().getStringArray(R.array.nav_item_activity_titles);
        // Load section header image
        setHeaderImage();
        // Initialize and configure the navigation drawer.
        setupNavigation();
        // On recreation the restored fragments stay in place, and the static selectedIndex and
        // currentTag keep their earlier values.
        if (savedInstanceState == null) {
            //Start from home screen
            selectedIndex = 0;
            currentTag = "home";
            showSelectedFragment();
        }
        // Check for updates without user request if flagged
        if (AppUtils.checkUpdateOnStart){
            // The flag is cleared before the check, so an activity recreated in the same process
            // does not check again.
            AppUtils.checkUpdateOnStart = false;
            updateRequested = false;
            checkForUpdates();
        }
        prepareDataFiles();//Load database copies from assest
    }
    //endregion
    //region OPTIONS MENU STUFFS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectedIndex == 0) {
        }
        if (selectedIndex == 3) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //Permission disposition actions here
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
    //endregion
}
