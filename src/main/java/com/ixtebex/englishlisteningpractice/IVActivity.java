/*
 * Shows the irregular verbs from AppUtils.lessonStore in a searchable list, with a banner ad below
 * it. onCreate initializes AppUtils, applies the theme, keeps the full verb list in a field and
 * fills the ListView. Each edit of the search box rebuilds the adapter from filterVerbs, and
 * tapping a row starts IrregularVerbDetail with that verb's id. VerbAdapter draws each row, and
 * the lower line of the row is HTML built by buildDetailHtml. The AdView created in loadAd is
 * paused, resumed and destroyed along with the activity.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class IVActivity extends Activity {

    private ArrayList<IrregularVerb> verbs;
    private ListView listView;
    private EditText searchText;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the window rejects
        // feature requests once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_iv);

        AppUtils.initialize();
        listView = (ListView) findViewById(R.id.lstList);
        searchText = (EditText) findViewById(R.id.txtSearch);

        AppUtils.applyTheme(this);

        // The field holds the full list that filterVerbs reads from; an empty query hands back
        // this same list rather than a copy.
        verbs = AppUtils.lessonStore.getVerbs();
        refreshList(false);

        searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
                // This runs after every edit, so each keystroke builds a new adapter from the
                // current box text, including when the box is emptied.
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



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The item comes from the adapter attached at the moment of the tap, so the
                // position indexes the filtered list, not the full verbs list.
                IrregularVerb item = (IrregularVerb) listView.getItemAtPosition(position);
                openDetail(item);
            }
        });

        loadAd();
    }

    /**
     * Matches a case-insensitive substring of baseForm: for the query "Be", the lowered "be" is
     * found in both "be" and "become". Text that is blank or only whitespace returns the verbs
     * field itself. Other text is matched without trimming, so " go" only matches a form that has
     * a space before "go".
     */
    private ArrayList<IrregularVerb> filterVerbs(String text) {

        ArrayList<IrregularVerb> filteredVerbs;
        if (text.trim().isEmpty()) {
            filteredVerbs = verbs;
        } else {
            filteredVerbs = new ArrayList<IrregularVerb>();
            for (IrregularVerb verb : verbs) {
                if (verb.baseForm.toLowerCase().contains(text.toLowerCase())) {
                    filteredVerbs.add(verb);
                }
            }
        }

        return filteredVerbs;

    }

    private class VerbAdapter extends ArrayAdapter<IrregularVerb> {

        private ArrayList<IrregularVerb> items;

        public VerbAdapter(Context context, int textViewResourceId,
                            ArrayList<IrregularVerb> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one, and inflates row_iv only when
            // convertView is null.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_iv, null);
            }
            IrregularVerb o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) v.findViewById(R.id.toptext);
                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                tt.setText(o.baseForm);
                // Html.fromHtml turns the markup from buildDetailHtml into styled text, so the
                // four forms appear in blue on separate lines.
                bt.setText(Html.fromHtml(buildDetailHtml(o)));

            }
            return v;
        }
    }

    private void loadAd() {
        final LinearLayout layout;
        try {
            layout = (LinearLayout) findViewById(R.id.adViewContainerMain);
            adView = new AdView(this);
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // The listener shows the banner once an ad arrives, and removes it from the layout
            // with GONE when loading fails.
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
        // The ad is paused before super.onPause and resumed after super.onResume, so it only runs
        // while the activity is in the foreground.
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
        Intent i = new Intent(IVActivity.this, MainActivity.class);
        startActivity(i);
    }

    private void openDetail(IrregularVerb verb) {

        Intent myIntent = new Intent(IVActivity.this, IrregularVerbDetail.class);
        myIntent.putExtra("ROWID", verb.id);
        startActivity(myIntent);

    }

    /**
     * Always installs a new VerbAdapter. When search is true it uses the box text through
     * filterVerbs; when false it uses the full verbs list. Any exception during the rebuild is
     * swallowed, and the adapter already set stays in place.
     */
    private void refreshList(boolean search) {
        try {


            if (search) {

                ArrayList<IrregularVerb> filteredVerbs = filterVerbs(searchText.getText().toString());

                VerbAdapter adapter = new VerbAdapter(this,
                        R.layout.row_iv, filteredVerbs);
                listView.setAdapter(adapter);

            } else {

                VerbAdapter adapter = new VerbAdapter(this, R.layout.row_iv,
                        verbs);
                listView.setAdapter(adapter);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Builds four labelled lines, each value wrapped in a blue font tag and ended by a line break,
     * followed by a trailing "..."; the result is meant for Html.fromHtml.
     */
    private String buildDetailHtml(IrregularVerb o){
        String value = "";
        value = value + "Past Simple: " + "<font color='Blue'>" + o.pastSimple + "</font><br />";
        value = value + "Past Participle: " + "<font color='Blue'>" + o.pastParticiple + "</font><br />";
        value = value + "3rd Person Singular: " + "<font color='Blue'>" + o.thirdPersonSingular + "</font><br />";
        value = value + "Present Participle: " + "<font color='Blue'>" + o.presentParticiple + "</font><br>";
        value = value + "...";
        return value;
    }

    public void clear_click(View view) {
        // Setting empty text fires the watcher, which already rebuilds the list from the empty
        // query; refreshList(false) then installs one more adapter over verbs.
        searchText.setText("");
        refreshList(false);
    }
}
