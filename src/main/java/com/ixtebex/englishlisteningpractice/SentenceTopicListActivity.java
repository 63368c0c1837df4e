/*
 * Lists topics from the app database and opens a word activity for the tapped one. onCreate loads
 * the topics and wraps them in SentenceTopicAdapter, which draws each name in the Open Sans asset
 * font with "@x@" turned into quotes. It then adds the click handler and the banner ad, whose view
 * is kept in a field so the lifecycle callbacks can reach it.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SentenceTopicListActivity extends Activity {
	
	private ListView listView;
	private Typeface font;
	private ArrayList<Topic> topics;
	SentenceTopicAdapter adapter;
	private AdView adView;
	
	//turns @x@ back into quotes
	private String unescapeQuotes(String text)
	{
		// For example, "Say @x@hi@x@" becomes Say "hi".
		return text.replace("@x@", "\"");
	}
	
	/**
	 * Keeps its own reference to the same list given to the base adapter, so getView reads the
	 * items the list view counts.
	 */
	private class SentenceTopicAdapter extends ArrayAdapter<Topic> {
	    private ArrayList<Topic> items;
	    
	    public SentenceTopicAdapter(Context context, int textViewResourceId, ArrayList<Topic> items) {
	    	super(context, textViewResourceId, items);
			this.items = items;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Reuses a recycled row when the list view supplies one and inflates a new row only
	    	// otherwise.
	    	View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.row_sentencetopic, null);
	        }
	        
	        Topic i = items.get(position);
	        // A null entry leaves the row as inflated or recycled, so it may still show another
	        // topic's text.
	        if (i != null) {
	                TextView textView = (TextView) v.findViewById(R.id.toptext);
	                textView.setTypeface(font);
	                textView.setText(unescapeQuotes(i.name));
	        }
	        return v;
	    }
	}
	
	private void setupList()
	{
		
		//creates the adapter for the topics
		try
		{
			
			 // If building the adapter throws, the exception is swallowed and the list has no
			 // adapter.
			 adapter = new SentenceTopicAdapter(this, R.layout.row_sentencetopic, topics);  
			 listView.setAdapter(adapter);
			 
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	/*
	 * Open the topic
	 */
	private void openTopic(Topic t)
	{
		// The topic name is sent as stored, still carrying any "@x@" markers, and LoadWords is
		// fixed at 0.
		Intent myIntent = new Intent(this, WordPlayActivity.class);
		myIntent.putExtra("LoadWords",0);
		myIntent.putExtra("Topic",t.name);
		startActivity(myIntent);
	}
	
	/*
	 * Setup ads
	 */
	private void setupAd()
	{
		try
		{
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.adViewContainerMain);
			//create the ad and tell it our ad unit ID.
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.g);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		   
		    adView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			        adView.setVisibility(View.VISIBLE);
			    }
	
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			        adView.setVisibility(View.GONE);
			    }
			});
		   
		    adView.setVisibility(View.VISIBLE);
		    adLayout.addView(adView);
		   
		    //create an ad request.
		    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    //start loading the ad.
		    AdRequest adRequest = adRequestBuilder.a();
		    adView.loadAd(adRequest);
		}
		catch(NoClassDefFoundError ex)
		{
			 if (adView != null) adView.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			if (adView != null) adView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sentencetopics);
		
		AppUtils.initialize();
		
		font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		listView = (ListView) findViewById(R.id.lstList);
		//Initialize topics
		AppUtils.openDatabase(this);
		// Must come after openDatabase, since it reads through AppUtils.database.
		topics = AppUtils.database.getTopics();
		
		//Setup list
		setupList();
		
		//Event for item clicked
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		      final Topic item = (Topic) listView.getItemAtPosition(position);
		      openTopic(item);
		      
		    }

		});
		
		setupAd();
	}

	public void returnMain_Click(View v)
	{
		// Starts the main screen on top of this one without finishing it.
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
	}
	
	@Override
	public void onDestroy() {
	if (adView!=null) adView.c();
	    super.onDestroy();
	}
	   
	@Override
	public void onPause() {
	    if (adView!=null) adView.b();
	    super.onPause();
	}
	   
	@Override
	public void onResume() {
	    super.onResume();
	    if (adView!=null) adView.a();
	}
	
}
