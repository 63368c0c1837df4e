/*
 * Presents a fixed menu of listening tests and starts LessonsForTestingActivity with the extras
 * that match the tapped one. buildTests fills the list that TestSelectionAdapter draws as
 * icon-and-title rows. The click handler stores the tapped item in selectedTest, and
 * openSelectedTest reads it to choose the extras. A banner ad is added and driven by the lifecycle
 * callbacks, and Back goes to GameSelectActivity instead of closing the screen.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class TestSelectionActivity extends Activity {

	private MenuItem2 selectedTest;
	private ArrayList<MenuItem2> tests;
	private AdView adView;
	private ListView listView;
	
	/*
	 * Create all the tests
	 */
	private void buildTests()
	{
		// The id strings are what openSelectedTest matches on, and they run 1 to 4 and then 6.
		// Every entry has an empty third argument and the same grey colour.
		tests = new ArrayList<MenuItem2>();
		tests.add(new MenuItem2("1", "Easy - Short Stories","", R.drawable.easytest, Color.rgb(107, 109, 112)));
		tests.add(new MenuItem2("2", "Easy - Conversations","", R.drawable.easytestconversation, Color.rgb(107, 109, 112)));
		tests.add(new MenuItem2("3", "Intermediate - Short Stories","", R.drawable.intertest, Color.rgb(107, 109, 112)));
		tests.add(new MenuItem2("4", "Intermediate - Conversations","", R.drawable.intertestconversation, Color.rgb(107, 109, 112)));
		tests.add(new MenuItem2("6", "Intermediate & Advanced - Articles","", R.drawable.advancedtest, Color.rgb(107, 109, 112)));

	}
	
	private class TestSelectionAdapter extends ArrayAdapter<MenuItem2> {

        private ArrayList<MenuItem2> items;

        public TestSelectionAdapter(Context context, int textViewResourceId, ArrayList<MenuItem2> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Inflates only when no recycled row is supplied; a recycled row gets its title
                // and icon overwritten below.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_testselection, null);

                }
                MenuItem2 i = items.get(position);
                if (i != null) {
                        TextView title = (TextView) v.findViewById(R.id.toptext);
                        ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    
                        title.setText(i.title);
                        icon.setImageResource(i.iconId);
                        
                }
                return v;
        }
}
	
	private void setupList()
	{
		
		//creates the adapter for the tests
		try
		{
		
			 // Any exception from building the adapter is swallowed, leaving the list without
			 // items.
			 TestSelectionAdapter adapter = new TestSelectionAdapter(this, R.layout.row_testselection, tests);  
			 listView.setAdapter(adapter);
			 
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
	Intent myIntent = new Intent(this, GameSelectActivity.class);
		startActivity(myIntent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_testselection);
		
		AppUtils.initialize();
		
		listView = (ListView) findViewById(R.id.lstList);
		
		//setup tests
		buildTests();
		setupList();
		
		//Event for item clicked
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		      // Stored in a field so openSelectedTest can read it without a parameter.
		      selectedTest = (MenuItem2) listView.getItemAtPosition(position);
		        
		      openSelectedTest();
		    }

		});
		
		//setup ads
		setupAd();
	}
	
	private void openSelectedTest()
	{
		//open corresponding activity
		if (selectedTest!=null)
		{
		
			// Each id maps to a Level and LESSONTYPE pair: "1" gives 1 and 2, "2" gives 1 and 1,
			// "3" gives 2 and 2, "4" gives 2 and 1, and "6" gives 2 and 3. An id matching none of
			// these starts nothing.
			if (selectedTest.id == "1")
			{
				Intent myIntent = new Intent(this, LessonsForTestingActivity.class);
				myIntent.putExtra("Level",1);
				myIntent.putExtra("LESSONTYPE",2);
				startActivity(myIntent);
			}
			else if (selectedTest.id == "2")
			{
				Intent myIntent = new Intent(this, LessonsForTestingActivity.class);
				myIntent.putExtra("Level",1);
				myIntent.putExtra("LESSONTYPE",1);
				startActivity(myIntent);
			}
			else if (selectedTest.id == "3")
			{
				Intent myIntent = new Intent(this, LessonsForTestingActivity.class);
				myIntent.putExtra("Level",2);
				myIntent.putExtra("LESSONTYPE",2);
				startActivity(myIntent);
			}
			else if (selectedTest.id == "4")
			{
				Intent myIntent = new Intent(this, LessonsForTestingActivity.class);
				myIntent.putExtra("Level",2);
				myIntent.putExtra("LESSONTYPE",1);
				startActivity(myIntent);
			}
			else if (selectedTest.id == "6")
			{
				// Only this branch also sends the Favorite extra, set to 0.
				Intent myIntent = new Intent(this, LessonsForTestingActivity.class);
				myIntent.putExtra("Favorite",0);
				myIntent.putExtra("Level",2);
				myIntent.putExtra("LESSONTYPE",3);
				startActivity(myIntent);
			}
			
		}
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
		   
		    // Shown when the ad loads and hidden if it fails, so a failed request takes no space.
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

	public void returnMain_Click(View v)
	{
		// Starts the main screen without finishing this one, so it stays in the back stack.
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
	}
	
	@Override
	public void onDestroy() {
	// adView is null only if setupAd threw before constructing it.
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
