/*
 * Shows the conversation topics for the level passed in the launching intent and opens a lesson
 * for whichever topic is tapped. onCreate fetches the topics through AppUtils.getTopics and binds
 * them to the ListView through the inner TopicAdapter. It also registers a click listener that
 * passes the tapped Topic2 to startLesson, which builds an intent for LessonLookupActivity. A
 * banner ad is built in code at the end of onCreate, and the lifecycle overrides touch it only
 * when it is non-null. Two public handlers taking a View return to MainActivity or open a share
 * chooser.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ConversationTopicList extends Activity{
    /**
     * Topics for the chosen level; the adapter is built over this same list, so it must be filled
     * before populateList runs.
     */
    private ArrayList<Topic2> topics;
    private ListView topicList;
    private AdView adView;

    private void populateList() {
        // Any exception while building or attaching the adapter is swallowed, so the screen stays
        // open with no rows instead of crashing.
        try {
            TopicAdapter adapter = new TopicAdapter(this, R.layout.row_topic, topics);
            topicList.setAdapter(adapter);
        } catch (Exception ex) {}
    }

    /**
     * Besides the topic id, it always sends Favorite 0, Level 9 and LESSONTYPE 1, whatever level
     * this screen was opened with. The key names must match those the receiving activity looks up.
     */
    private void startLesson(Topic2 topic) {
        Intent intent = new Intent(this, LessonLookupActivity.class);
        intent.putExtra("Favorite", 0);
        intent.putExtra("Level", 9);
        intent.putExtra("LESSONTYPE", 1);
        intent.putExtra("TopicID", topic.id);
        startActivity(intent);
    }

    /**
     * Creates the banner in code and adds it to the ad container. If the ads library classes are
     * missing at runtime (NoClassDefFoundError) or any other exception occurs, the banner is
     * hidden if it was already created, so the list still works without ads.
     */
    private void loadAd(){
        try{
            LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainerMain);
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.g);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ConversationTopicList.this.adView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load also frees the space the banner would take.
                    ConversationTopicList.this.adView.setVisibility(View.GONE);
                }
            });
            // Made visible before the request so the space is held while loading; the listener
            // then settles the final visibility.
            this.adView.setVisibility(View.VISIBLE);
            layout.addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }
        catch(NoClassDefFoundError ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.topiclist);

        AppUtils.setup();
        topicList = (ListView)findViewById(R.id.lstList);
        // getExtras() must be non-null, so the activity has to be started with extras; if the
        // Level key is missing, getInt returns 0.
        topics = AppUtils.getTopics(getIntent().getExtras().getInt("Level"));
        populateList();

        topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition asks the adapter, so the cast yields the same Topic2 that
                // getView drew for that row.
                Topic2 topic = (Topic2) topicList.getItemAtPosition(position);
                startLesson(topic);
            }
        });

        loadAd();
    }

    @Override
    public void onDestroy() {
        // adView stays null when loadAd failed before creating it, hence the check here and in
        // onPause and onResume.
        if (this.adView != null) {
            this.adView.c();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.a();
        }
    }
    public void returnMain_Click(View v){
        Intent mainIntent = new Intent(this,MainActivity.class);
        startActivity(mainIntent);
    }
    /**
     * Sends a plain-text share with the store link as the body and a promotional subject, through
     * the system chooser so the user picks the target app.
     */
    public void share_click(View view){
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=com.example.englishlisteningpractice");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Improve your English ability on Android with this powerful app from Example Studio");
        startActivity(Intent.createChooser(intent,"Share with your friends"));
    }

    /**
     * Draws each topic row from row_topic, reusing the recycled row view when the list passes one
     * in.
     */
    private class TopicAdapter extends ArrayAdapter<Topic2> {

        private ArrayList<Topic2> topics;

        public TopicAdapter(Context context, int textViewResourceId, ArrayList<Topic2> pTopics) {
            super(context, textViewResourceId, pTopics);
            this.topics = pTopics;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            View view = v;
            // Inflates only when no recycled view is given; a reused row keeps its old content
            // until the setters below overwrite it.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_topic, null);
            }
            Topic2 t = topics.get(position);
            if (t != null) {
                ((TextView)view.findViewById(R.id.toptext)).setText(t.title);
                ((TextView)view.findViewById(R.id.bottomtext)).setText(t.subtitle);
                ((ImageView)view.findViewById(R.id.icon)).setImageResource(t.iconResId);
                // The topic's color fills both side strips of the row.
                view.findViewById(R.id.leftcolor).setBackgroundColor(t.color);
                view.findViewById(R.id.rightcolor).setBackgroundColor(t.color);
            }
            return view;
        }
    }
}
