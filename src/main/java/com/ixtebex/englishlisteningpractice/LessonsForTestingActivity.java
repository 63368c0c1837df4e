/*
 * Shows a searchable list of test lessons picked by the LESSONTYPE and Level intent extras, marks
 * the ones already passed, and opens a detail screen when one is tapped. onCreate reads the
 * passed-test ids from a file, loads the lesson list from AppUtils for the given type, then builds
 * the adapter. Each search-box edit rebuilds the adapter from a filtered list. The adapter sets
 * each lesson's passed flag while drawing its row, and openLesson forwards that flag. LESSONTYPE 4
 * routes taps to the essay screen and Back to game selection; other types go to ViewDetailForTest
 * and TestSelectionActivity.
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

public class LessonsForTestingActivity extends Activity {

	private EditText searchBox;
	private ListView lessonList;
	private ArrayList<Lesson> lessons;
	TestLessonAdapter adapter;
	
	
	private AdView adView;
	
	private String passedLessons;
	
	private ArrayList<Lesson> filterLessons(String query)
	{
		ArrayList<Lesson> filtered;
		if (query.trim().isEmpty())
		{
			filtered = this.lessons;
		}
		else
		{
			filtered = new ArrayList<Lesson>();
			for (Lesson lesson : this.lessons)
			{
				if (lesson.title.toLowerCase().contains(query.toLowerCase()))
				{
					filtered.add(lesson);
				}
			}
		}
		
		return filtered;
	}

	
	/**
	 * Builds the banner in code and appends it to adViewContainerMain; the listener keeps it
	 * visible only while an ad is loaded. Catching NoClassDefFoundError lets the screen keep
	 * working when the ads library classes cannot be loaded. In either catch the view is hidden
	 * only if it had already been created.
	 */
	private void setupAds()
	{
	    try
	    {
	    
		    LinearLayout layout = (LinearLayout)findViewById(R.id.adViewContainerMain);
			
	        // Create an ad.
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
	        layout.addView(adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	    }
	    catch (java.lang.NoClassDefFoundError e)
	    {
	    	if (adView != null)
	    	{
	    	  adView.setVisibility(View.GONE);
	    	}
	    }
	    catch (Exception e)
	    {
	    	if (adView != null)
	    	{
	    	  adView.setVisibility(View.GONE);
	    	}
	    }
	}

	/**
	 * Copies Level and LESSONTYPE onward so the detail screen knows its context. For type 4 the
	 * lesson content is sent as a file path to the essay screen, without an audio URL. This relies
	 * on the launching intent carrying extras.
	 */
	private void openLesson(Lesson item)
	{
		if (getIntent().getExtras().getInt("LESSONTYPE") != 4)
		{	
			Intent intent = new Intent(LessonsForTestingActivity.this, ViewDetailForTest.class);
			intent.putExtra("LessonID", item.id);
			intent.putExtra("Title", item.title);
			intent.putExtra("Content", item.content);
			intent.putExtra("AudioURL", item.audioUrl);
			// This flag is only as current as the last time TestLessonAdapter.getView drew this
			// lesson's row.
			intent.putExtra("PassedTest", item.passed);
			intent.putExtra("Level", this.getIntent().getExtras().getInt("Level"));
			intent.putExtra("LESSONTYPE", this.getIntent().getExtras().getInt("LESSONTYPE"));
			startActivity(intent);		
		}
		else
		{
			Intent intent = new Intent(this, EssayDetailForTest.class);
			intent.putExtra("LessonID", item.id);
			intent.putExtra("Title", item.title);
			intent.putExtra("FilePath", item.content);
			intent.putExtra("PassedTest", item.passed);
			intent.putExtra("Level", this.getIntent().getExtras().getInt("Level"));
			intent.putExtra("LESSONTYPE", this.getIntent().getExtras().getInt("LESSONTYPE"));
			startActivity(intent);		
		}
	}
	
	/**
	 * Replaces the adapter instead of updating the old one. When filter is true, the current
	 * search text is applied. Any exception is swallowed, so the list keeps its previous adapter.
	 */
	private void refreshList(boolean filter)
	{
		try {
			if (filter)
			{
				ArrayList<Lesson> filtered = this.filterLessons(this.searchBox.getText().toString());
				adapter = new TestLessonAdapter(this, R.layout.row_test, filtered);
				lessonList.setAdapter(adapter);
			}
			else
			{
				adapter = new TestLessonAdapter(this, R.layout.row_test, this.lessons);
				lessonList.setAdapter(adapter);
			}
		} catch (Exception e) {
			
		}
	}
	
	private String unescapeQuotes(String original)
	{
		String newString = original.replace("@x@", "\"");
		
		return newString;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lessonsfortesting);
		AppUtils.init();
		
		this.lessonList = (ListView) findViewById(R.id.lstList);
		this.searchBox = (EditText) findViewById(R.id.txtSearch);
		
		// Read before refreshList because getView checks every row against this string.
		this.passedLessons = AppUtils.readFile(this, "passedtestlist.txt");	
		AppUtils.loadLessonStore(this);

		// LESSONTYPE chooses the source: 0 gives favorites filtered by Level, 1 conversations, 2
		// stories, 3 articles and 4 loaded favorites. For 1 and 2, Level 1 picks the easy set and
		// any other level the intermediate one.
		if (this.getIntent().getExtras().getInt("LESSONTYPE") == 0)
		{
			this.lessons = AppUtils.favoriteStore.lessonsFor(false, this.getIntent().getExtras().getInt("Level"));
		}
		else if (this.getIntent().getExtras().getInt("LESSONTYPE") == 1)
		{
			if (this.getIntent().getExtras().getInt("Level") == 1)
			{
				this.lessons = AppUtils.loadLessons(this, "easyconversation4test");
			}
			else
			{
				this.lessons = AppUtils.loadLessons(this, "intermediateconversation4test");
			}
			
		}
		else if (this.getIntent().getExtras().getInt("LESSONTYPE") == 2)
		{
			if (this.getIntent().getExtras().getInt("Level") == 1)
			{
				this.lessons = AppUtils.loadLessons(this,"easystory4test");
			}
			else
			{
				this.lessons = AppUtils.loadLessons(this,"intermediatestory");
			}
		}
		else if (this.getIntent().getExtras().getInt("LESSONTYPE") == 3)
		{
			this.lessons = AppUtils.loadLessons(this, "intermediatearticle");
		}
		else if (this.getIntent().getExtras().getInt("LESSONTYPE") == 4)
		{
			this.lessons = AppUtils.loadFavorites();
		}
		
		this.refreshList(false);
		
		// Only afterTextChanged acts, rebuilding the filtered list once per edit.
		this.searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshList(true);
				
			}
		});
		
		lessonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // Reads from the adapter currently set, so a tap maps to the filtered list, not to
		        // the full one.
		        Lesson item = (Lesson) lessonList.getItemAtPosition(position);
		        openLesson(item);
		        adapter.notifyDataSetChanged();
		      }
	    });
		
		setupAds();
	}
	
	public void clear_click(View v)
	{
		this.searchBox.setText("");
		this.refreshList(false);
	}
	
	 @Override
	  public void onDestroy() {
	    // The null check covers setupAds failing before the view was created; the same holds in
	    // onResume and onPause.
	    if (adView != null) {
	      adView.c();
	    }
	    super.onDestroy();
	    
	  }

	  /**
	* Called when returning to the activity
	*/
	  @Override
	  public void onResume() {
	    super.onResume();
	    if (adView != null) {
	      adView.a();
	    }
	    
	  }

	  /**
	* Called when leaving the activity
	*/
	  @Override
	  public void onPause() {
	    if (adView != null) {
	      adView.b();
	    }
	    super.onPause();
	    
	  }
	  
	  

	  
	 
	private class TestLessonAdapter extends ArrayAdapter<Lesson> {

		private ArrayList<Lesson> items;

		public TestLessonAdapter(Context context, int textViewResourceId, ArrayList<Lesson> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_test, null);
			}
			Lesson lesson = items.get(position);
			if (lesson != null) {
				TextView topText = (TextView) v.findViewById(R.id.toptext);
				
				topText.setText(unescapeQuotes(lesson.title));
				
				ImageView passedImg = (ImageView) v.findViewById(R.id.passedlesson);
				
				// Wrapping the id in commas stops partial matches: in ",3,11," the id 11 matches,
				// but the id 1 does not.
				String passedLesson = ("," + lesson.id + ",");

				if (passedLessons.contains(passedLesson))
				{
					passedImg.setImageResource(R.drawable.passedthis);
					lesson.passed = true;
				}
				else
				{
					// Clears the mark on a recycled row that earlier showed a passed lesson.
					passedImg.setImageResource(0);
					lesson.passed = false;
				}
			}
			return v;
		}
	}
	
	public void returnMain_Click(View v)
	{
		Intent intent = new Intent(LessonsForTestingActivity.this, MainActivity.class);
		startActivity(intent);
	}
	
	 /**
	  * Starts the parent screen explicitly and finishes this one instead of popping the back
	  * stack.
	  */
	 @Override
     public void onBackPressed() {
		 if (this.getIntent().getExtras().getInt("LESSONTYPE") != 4)
		 {
	         Intent intent = new Intent(LessonsForTestingActivity.this, TestSelectionActivity.class);
	         startActivity(intent);
	         finish();
		 }
		 else
		 {
			 Intent intent = new Intent(this, GameSelectActivity.class);
	         startActivity(intent);
	         finish();
		 }
	 }
}
