/*
 * Shows every idiom returned by the words database as a searchable list, with a favourite icon on
 * each row and a banner ad. onCreate initializes the fixed database, reads the idioms
 * synchronously into a field, then builds the first adapter. Each edit of the search box rebuilds
 * the adapter from filterIdioms. Tapping a row opens DetailActivity for that idiom with the
 * IdiomList table name. The AdView from loadAd follows the activity's pause, resume and destroy.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.chat.AppSettings;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

public class IdiomsListActivity extends Activity {

    private ArrayList<Idiom2> idioms;
    private TextView searchText;
    private ListView listView;
    private AdView adView;

    /**
     * The name check here is case-sensitive and untrimmed: the query "Cat" misses "let the cat
     * out", while "cat" matches it. Blank text returns the idioms field itself instead of a copy.
     */
    private ArrayList<Idiom2> filterIdioms(String text) {

        ArrayList<Idiom2> filteredIdioms;
        if (text.trim().isEmpty()) {
            filteredIdioms = idioms;
        } else {
            filteredIdioms = new ArrayList<Idiom2>();
            for (Idiom2 idiom : idioms) {
                if (idiom.getName().contains(text)) {
                    filteredIdioms.add(idiom);
                }
            }
        }

        return filteredIdioms;

    }

    private class IdiomListAdapter extends ArrayAdapter<Idiom2> {

        private ArrayList<Idiom2> items;

        public IdiomListAdapter(Context context, int textViewResourceId,
                                ArrayList<Idiom2> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered, and inflates row_idiom only when
            // convertView is null.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_idiom, null);
            }
            // items is the same list handed to super, so positions line up with the adapter's
            // count.
            Idiom2 o = items.get(position);
            if (o != null) {
                TextView tt = v.findViewById(R.id.toptext);
                TextView bt = v.findViewById(R.id.bottomtext);
                ImageView i = v.findViewById(R.id.favorite);
                tt.setText(o.getName());
                bt.setText(toPlainText(o.getDescription()));
                // The icon comes from the Idiom2 item, so a recycled row always gets its image
                // reset for the new item.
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

            // Shown before the request so the banner holds its place; the listener then keeps it
            // or hides it with GONE.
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
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paused before super.onPause and resumed after super.onResume, so the ad is active only
        // while the screen is in front.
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
        Intent i = new Intent(IdiomsListActivity.this, Home3VC.class);
        startActivity(i);
    }

    private void openDetail(Idiom2 idiom) {

        Intent myIntent = new Intent(IdiomsListActivity.this,
                DetailActivity.class);
        myIntent.putExtra("IdiomName", idiom.getName());
        myIntent.putExtra("IdiomDesc", idiom.getDescription());
        myIntent.putExtra("IdiomEx", idiom.getExample());
        // The table name here is always IdiomList, and the row is identified by rowId.
        myIntent.putExtra("TableName", "IdiomList");
        myIntent.putExtra("ROWID", idiom.rowId);
        startActivity(myIntent);

    }

    /**
     * Installs a new IdiomListAdapter over either the filtered or the full idioms list. Exceptions
     * are swallowed, and the adapter already set stays in place.
     */
    private void refreshList(boolean search) {
        try {


            if (search) {

                ArrayList<Idiom2> filteredIdioms = filterIdioms(searchText.getText().toString());

                IdiomListAdapter adapter = new IdiomListAdapter(this,
                        R.layout.row_idiom, filteredIdioms);
                listView.setAdapter(adapter);

            } else {

                IdiomListAdapter adapter = new IdiomListAdapter(this, R.layout.row_idiom,
                        idioms);
                listView.setAdapter(adapter);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Trims the text and replaces each "**newline**" marker with a line break, so "a**newline**b "
     * becomes "a\nb".
     */
    private String toPlainText(String text){
        String value = text.trim();
        value = value.replace("**newline**", "\n");
        return value;
    }

    public void clear_click(View view) {
        searchText.setText("");
        // setText fires the watcher, which already rebuilds the list from the empty query. This
        // call rebuilds once more through the same path, and both end on the full idioms list.
        refreshList(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // This runs before the words database is read below.
        AppSettings.INSTANCE.initFixedDb(this);

        listView = findViewById(R.id.lstList);
        searchText = (EditText) findViewById(R.id.txtSearch);

        // Read on the main thread during onCreate, so the list is complete before
        // refreshList(false) below; the first frame waits for this query.
        idioms = AppSettings.INSTANCE.getWordsDb().getIdioms("");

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

        // Builds the first adapter over the full list, because the watcher above only fires on
        // later edits.
        refreshList(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Idiom2 item = (Idiom2) listView.getItemAtPosition(position);
                openDetail(item);
            }
        });

        loadAd();
    }


}
