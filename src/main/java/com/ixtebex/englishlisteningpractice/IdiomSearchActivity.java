/*
 * Lists favourite idioms from the words database, with a text filter and a banner ad. onCreate
 * initializes the fixed database and wires the search box and row taps. It then starts
 * LoadIdiomsTask, which fills the idioms field on a background thread behind a progress dialog and
 * builds the list once it finishes on the main thread. The progressDialog and loadTask fields are
 * shared by the task and onDestroy, which cancels the task and clears the dialog. Tapping a row
 * opens DetailActivity with the idiom's text, a table name and its id.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.chat.AppSettings;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

public class IdiomSearchActivity extends Activity {

    private ArrayList<Idiom> idioms;
    private TextView searchText;
    /**
     * Shared by the task callbacks and onDestroy. Null means no dialog was shown yet or onDestroy
     * has already closed it.
     */
    ProgressDialog progressDialog;
    private ListView listView;
    private AdView adView;
    /**
     * Kept so that onDestroy can cancel a load that is still running when the screen goes away.
     */
    private AsyncTask<String, String, String> loadTask;

    class LoadIdiomsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With indeterminate true and cancelable false, the back key cannot close the dialog,
            // so it is dismissed only by onLoaded, onCancelled or onDestroy.
            progressDialog = ProgressDialog.show(IdiomSearchActivity.this, "",
                    "Loading data...", true, false);
        }

        /**
         * Runs on the background thread through doInBackground and returns null on both paths.
         * idioms is set only when the Favorite extra is exactly 1; any other value leaves the
         * field as it was. A missing extras Bundle leaves b null, and the resulting
         * NullPointerException lands in the catch.
         */
        protected String loadData(String... params) {

            try {
                Bundle b = getIntent().getExtras();
                int value = b.getInt("Favorite");
                if (value == 1) {
                    idioms = AppSettings.INSTANCE.getWordsDb().getFavoriteIdioms();
                }
            } catch (Exception ex) {
                // After this cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                // onLoaded and the list build are skipped.
                cancel(true);
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute. The result string is ignored, and the
         * list is built from the idioms field that loadData wrote.
         */
        protected void onLoaded(String result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshList(false);

        }

        protected void reportProgress(String... values) {

        }

        @Override
        protected String doInBackground(String... params) {
            return loadData(params);
        }

        @Override
        protected void onCancelled() {
            // A null dialog means onDestroy already cancelled the task and closed the dialog.
            if (progressDialog == null)
                return;
            progressDialog.dismiss();
            // Otherwise reached through cancel(true) in loadData.
            Toast.makeText(getApplicationContext(),
                    "Error while reading data! Please try again.",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(final String success) {
            onLoaded(success);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            reportProgress(values);
        }
    }

    /**
     * Matches a case-insensitive substring of name: the query "Piece OF" becomes "piece of" and
     * matches "a piece of cake". Blank text returns the idioms field itself. Edits made before the
     * task finishes are run against whatever idioms holds at that moment.
     */
    private ArrayList<Idiom> filterIdioms(String text) {

        ArrayList<Idiom> filteredIdioms;
        if (text.trim().isEmpty()) {
            filteredIdioms = idioms;
        } else {
            filteredIdioms = new ArrayList<Idiom>();
            for (Idiom idiom : idioms) {
                if (idiom.name.toLowerCase().contains(text.toLowerCase())) {
                    filteredIdioms.add(idiom);
                }
            }
        }

        return filteredIdioms;

    }

    private class IdiomSearchAdapter extends ArrayAdapter<Idiom> {

        private ArrayList<Idiom> items;

        public IdiomSearchAdapter(Context context, int textViewResourceId,
                                  ArrayList<Idiom> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_idiom, null);
            }
            // items is the same list passed to super, so the positions the ListView asks for index
            // straight into it.
            Idiom o = items.get(position);
            if (o != null) {
                TextView tt = v.findViewById(R.id.toptext);
                TextView bt = v.findViewById(R.id.bottomtext);
                ImageView i = v.findViewById(R.id.favorite);
                tt.setText(o.name);
                bt.setText(toPlainText(o.description));
                // The favourite icon resource is chosen by the Idiom itself, so a recycled row
                // always gets its image reset here.
                i.setImageResource(o.getFavoriteIconRes());

            }
            return v;
        }
    }

    private void loadAd() {
        final LinearLayout layout;
        try {
            layout = findViewById(R.id.adViewContainerMain);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int arg0) {
                    adView.setVisibility(View.GONE);
                }
            });

            // Made visible before the request, so the banner keeps its space until the listener
            // shows or hides it.
            adView.setVisibility(View.VISIBLE);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        // cancel(true) interrupts the background thread if it is still running, and AsyncTask then
        // posts onCancelled to the main thread instead of onPostExecute.
        if (loadTask != null)
            loadTask.cancel(true);
        if (progressDialog != null) {
            // Dismissing before super.onDestroy keeps the dialog from outliving the activity's
            // window.
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    public void returnMain_Click(View view) {
        // Starts Home3VC on top of the task without finishing this activity.
        Intent i = new Intent(IdiomSearchActivity.this, Home3VC.class);
        startActivity(i);
    }

    private void openDetail(Idiom idiom) {

        Intent myIntent = new Intent(IdiomSearchActivity.this,
                DetailActivity.class);
        myIntent.putExtra("IdiomName", idiom.name);
        myIntent.putExtra("IdiomDesc", idiom.description);
        myIntent.putExtra("IdiomEx", idiom.example);
        // Idioms without a source marker live in the first table
        if(idiom.source.equalsIgnoreCase(""))
            myIntent.putExtra("TableName", "IdiomList");
        else
            myIntent.putExtra("TableName", "Idioms2");
        myIntent.putExtra("ROWID", idiom.id);
        startActivity(myIntent);

    }

    /**
     * Always installs a fresh IdiomSearchAdapter, either over the filtered text or over the full
     * idioms field. Exceptions are swallowed, and the previous adapter stays in place.
     */
    private void refreshList(boolean search) {
        try {


            if (search) {

                ArrayList<Idiom> filteredIdioms = filterIdioms(searchText.getText().toString());

                IdiomSearchAdapter adapter = new IdiomSearchAdapter(this,
                        R.layout.row_idiom, filteredIdioms);
                listView.setAdapter(adapter);

            } else {

                IdiomSearchAdapter adapter = new IdiomSearchAdapter(this, R.layout.row_idiom,
                        idioms);
                listView.setAdapter(adapter);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Trims the text, then turns each literal "**newline**" marker into a line break: "
     * Hard**newline**work " becomes "Hard\nwork".
     */
    private String toPlainText(String text) {
        String value = text.trim();
        value = value.replace("**newline**", "\n");
        return value;
    }

    public void clear_click(View view) {
        searchText.setText("");
        refreshList(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_idiomsearch);

        // Loads AsyncTask on the main thread before it is first used
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }
        listView = findViewById(R.id.lstList);
        searchText = (EditText) findViewById(R.id.txtSearch);

        // Runs before the task is started at the end of onCreate, so the database is set up by the
        // time loadData asks for favourites.
        AppSettings.INSTANCE.initFixedDb(this);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                refreshList(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        loadTask = new LoadIdiomsTask();
        // execute is called on the main thread, and a task instance can run only once, so any
        // reload needs a new LoadIdiomsTask.
        loadTask.execute("");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> l, View v, int position,
                                    long id) {
                Idiom item = (Idiom) listView.getItemAtPosition(position);
                openDetail(item);
            }
        });

        loadAd();
    }


}
