/*
 * Shows a searchable list of lessons chosen by the LESSONTYPE, Level and TopicID extras of the
 * starting intent, and opens the tapped lesson in a viewer picked by type and content path.
 * onCreate loads the lessons, reads the comma-delimited reading list from readinglist.txt, then
 * binds an adapter through refreshList; each search edit rebuilds the adapter from filterLessons.
 * The adapter styles each row from readingList and sets Lesson.read, which openLesson checks
 * before it appends the id and rewrites the file. An ad banner is added at the end of onCreate and
 * follows the activity's pause, resume and destroy calls.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class LessonLookupActivity extends Activity {

	/**
	 * Full list for the current intent; the unfiltered refresh and filterLessons both read from
	 * it.
	 */
	private ArrayList<Lesson> lessons;
	LessonAdapter adapter;
	private ListView listView;
	private EditText searchBox;
	private Typeface typeface;
	/**
	 * Lesson ids each wrapped in commas, such as ",7,12,", so a lookup for ",2," cannot match
	 * inside 12.
	 */
	private String readingList;
	private AdView adView;
	private boolean favoriteOnly;
	
	/**
	 * Case-insensitive substring match on the raw title, before decodeText runs. A blank or
	 * all-space keyword returns the lessons list itself, not a copy. For keyword "Cat", both
	 * "Concatenate" and "cats" match.
	 */
	private ArrayList<Lesson> filterLessons(String keyword) {
		ArrayList<Lesson>    filteredList;
		
		if (keyword.trim().isEmpty()) {
			filteredList = lessons;
		} else {
			filteredList = new ArrayList<Lesson>();
			
			for (Lesson lesson : lessons) {
				if (lesson.title.toLowerCase().contains(keyword.toLowerCase()))
					filteredList.add(lesson);
			}
		}
			
		return filteredList;
	}
	
	/**
	 * Builds the banner in code and adds it to adViewContainerMain. The listener hides it when a
	 * load fails and shows it when a load succeeds.
	 */
	private void setupAds() {
		try {
			// Create an ad.
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainerMain);			
			adView = new AdView(this);
		    adView.setAdSize(AdSize.g);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    
		    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
		    // Start loading the ad in the background.
		    adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
			// Either failure hides the banner only if it was already created.
			if (adView != null)
        		adView.setVisibility(View.GONE);
		} catch (Exception ex) {
			if (adView != null)
        		adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps its own reference to the backing list, so getView reads the same list the adapter was
	 * built on.
	 */
	private class LessonAdapter extends ArrayAdapter<Lesson> {

		private ArrayList<Lesson> items;

		public LessonAdapter(Context context, int textViewResourceId,
				ArrayList<Lesson> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when no recycled row is passed in. Recycled rows keep their
			// old state, so each branch below sets visibility and style explicitly.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_category, null);
			}

			Lesson o = items.get(position);

			if (o != null) {

				TextView toptext = (TextView) v.findViewById(R.id.toptext);
				TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);

				toptext.setText(decodeText(o.title));
				
				// The topic line is shown only for LESSONTYPE 1 and 100; every other type hides
				// it.
				if (getIntent().getExtras().getInt("LESSONTYPE") == 1 || getIntent().getExtras().getInt("LESSONTYPE") == 100)
				{
					bottomtext.setVisibility(View.VISIBLE);
					bottomtext.setText(AppUtils.topicName(o.topicId));
				}
				else
				{
					bottomtext.setVisibility(View.GONE);
				}
			
				// Read rows are drawn normal and grey, and unread rows bold and black. The flag
				// written to o.read is what openLesson checks before it updates the reading list.
				if (readingList.contains("," + String.valueOf(o.id) + ","))
				{
					toptext.setTypeface(typeface, Typeface.NORMAL);
        		toptext.setTextColor(Color.rgb(108, 111, 113));
        		o.read = true;
				}
				else { 
				    
					toptext.setTypeface(typeface, Typeface.BOLD);
        		toptext.setTextColor(Color.BLACK);
        		o.read = false;
				}
				
			// The recording icon appears only when a file named after the lesson id with a .3gp
			// extension exists in the recording folder on external storage; for example, lesson 42
			// needs 42.3gp.
			String fileName = Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.recordingFolder + "/" + o.id + ".3gp";
			File file = new File(fileName);
			
			ImageView record = (ImageView) v.findViewById(R.id.favorite);
			if (file.exists())
				record.setVisibility(View.VISIBLE);
			else
				record.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
	
	/**
	 * Records the lesson as read, then picks a viewer. LESSONTYPE 4 or an essay/ path goes to the
	 * essay screen, and LESSONTYPE 5 goes to the exam task screen. LESSONTYPE 1, or any path
	 * without stories/ or articles/, goes to the conversation viewer; the rest go to ViewDetail.
	 */
	private void openLesson(Lesson lesson)
	{
		// Set read status
		if (lesson.read == false) {
			// An empty list gets a leading comma so each id stays comma-wrapped: "" becomes ",7,",
			// and adding 12 to ",7," gives ",7,12,".
			if (readingList.length() == 0) {
				readingList = readingList + "," + lesson.id + ",";
			} else {
				readingList = readingList + lesson.id + ",";
			}
			
			// The whole list is rewritten each time a lesson is first read.
			AppUtils.writeFile(this, "readinglist.txt", readingList);
		}
			
		// Set before the checks below, because the conversation test and the essay, exam and
		// conversation extras read filePath.
		lesson.filePath = lesson.content;
		
		if (getIntent().getExtras().getInt("LESSONTYPE") == 4 || lesson.content.contains("essay/")) {
			Intent intent = new Intent(LessonLookupActivity.this, EssayDetailActivity.class);
						
			intent.putExtra("LessonID", lesson.id);
			intent.putExtra("Title", lesson.title);
			intent.putExtra("FilePath", lesson.filePath);
			intent.putExtra("Content", lesson.content);		
			startActivity(intent);
		}
		else if (getIntent().getExtras().getInt("LESSONTYPE") == 5) {
			Intent intent = new Intent(LessonLookupActivity.this, IELTSTaskOneActivity.class);
			intent.putExtra("Title", lesson.title);
			intent.putExtra("ContentPath", lesson.filePath);

			startActivity(intent);
		}
		else if (getIntent().getExtras().getInt("LESSONTYPE") == 1 || 
				(lesson.content.contains("stories/") == false && lesson.filePath.contains("articles/") == false)) {
			Intent intent = new Intent(this, ConversationBubbleViewer.class);
			
			intent.putExtra("LessonID", lesson.id);
			intent.putExtra("Title", lesson.title);
			intent.putExtra("Topic", lesson.topicId);
			intent.putExtra("AudioURL", lesson.audioUrl);
			intent.putExtra("FilePath", lesson.filePath);
			
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ViewDetail.class);
			
			intent.putExtra("LessonID", lesson.id);
			intent.putExtra("Title", lesson.title);
			intent.putExtra("Content", lesson.content);
			intent.putExtra("AudioURL", lesson.audioUrl);
			
			startActivity(intent);
		}
	}
	
	/**
	 * Replaces the adapter instead of updating it. With filter set to true it applies the current
	 * search text; with false it shows every lesson.
	 */
	private void refreshList(boolean filter)
	{
		try
		{
			if (filter)
			{
				ArrayList<Lesson> list = filterLessons(searchBox.getText().toString());
				adapter = new LessonAdapter(this, R.layout.row_category, list);
				listView.setAdapter(adapter);
			}
			else
			{
				adapter = new LessonAdapter(this, R.layout.row_category, lessons);
				listView.setAdapter(adapter);
			}
		}
		catch (Exception e)
		{
			Log.e("LessonLookupActivity", "Could not show the lesson list", e);
		}
	}
	
	private String decodeText(String encodedText)
	{
		String decodedText = encodedText.replace("@x@", "\"");
		
		return decodedText;
	}
	
	/**
	 * Clearing the text also fires afterTextChanged, which shows the full list because the keyword
	 * is blank; the explicit call then binds the full list again.
	 */
	public void clear_click(View target)
	{
		searchBox.setText("");
		refreshList(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lessonlookup);
        
        AppUtils.initialize();
        
        listView = (ListView) findViewById(R.id.lstList);
        searchBox = (EditText) findViewById(R.id.txtSearch) ;
        
        typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        
        // Loaded before refreshList, because getView reads it to style each row.
        readingList = AppUtils.readFile(this, "readinglist.txt");
        
        favoriteOnly = false;
        if (getIntent().getExtras().getInt("Favorite") == 1)
        	favoriteOnly = true;
        
        AppUtils.prepareData(this);
       
        if (getIntent().getExtras().getInt("LESSONTYPE") == 100) {
        	lessons = AppUtils.loadLessons(this, 100, 0);
        }
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 9) {
        	lessons = AppUtils.FavoriteStore.getFavorites(favoriteOnly, getIntent().getExtras().getInt("Level"));
        }
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 1)
        {
           if (getIntent().getExtras().getInt("Level") == 1)
              lessons = AppUtils.loadLessons(this, 1, getIntent().getExtras().getInt("TopicID"));
           else if (getIntent().getExtras().getInt("Level") == 2)
              lessons = AppUtils.loadLessons(this, 2, getIntent().getExtras().getInt("TopicID"));
           else if (getIntent().getExtras().getInt("Level") == 9)
           {
              // Level 9 merges the level 1 and level 2 lessons of the same topic into one list.
              lessons = AppUtils.loadLessons(this, 1, getIntent().getExtras().getInt("TopicID"));
              lessons.addAll(AppUtils.loadLessons(this, 2, getIntent().getExtras().getInt("TopicID")));
           }
        }
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 2)
        {
        	if (getIntent().getExtras().getInt("Level") == 1)
        		lessons = AppUtils.loadLessonsFromFile(this, "easystory");
        	else if (getIntent().getExtras().getInt("Level") == 11) {
        		
        	} else
        		lessons = AppUtils.loadLessonsFromFile(this, "intermediatestory");
        }
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 3)
            lessons = AppUtils.loadLessonsFromFile(this, "intermediatearticle");
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 4)
            lessons = AppUtils.loadEssays();
        else if (getIntent().getExtras().getInt("LESSONTYPE") == 5)
            lessons = AppUtils.loadExamLessons();
        
        // The first binding happens before the search and click listeners are attached.
        refreshList(false);
        
        searchBox.addTextChangedListener(new TextWatcher(){
        	public void afterTextChanged(Editable s) {
        		   refreshList(true);
        		}
        		public void beforeTextChanged(CharSequence s, int start, int count, 
        		int after){}
        		public void onTextChanged(CharSequence s, int start, int before, 
        		int count) {  		
        		}
        		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Lesson item = (Lesson) listView.getItemAtPosition(position);
						
				openLesson(item);
				
				// Redraws the rows so that getView restyles the opened lesson from the updated
				// readingList.
				adapter.notifyDataSetChanged();
			}	
        });
        
        setupAds();
	}
	
	@Override
	public void onDestroy() {
	    if (adView != null) {
	      adView.destroy();
	    }
	    super.onDestroy();
	}
	
	@Override
    public void onPause() {
	    // The ad is paused before super.onPause here, and resumed after super.onResume below.
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (adView != null) {
	      adView.resume();
	    }
	}
	
	public void returnMain_Click(View target)
	{
		Intent intent = new Intent(this, MainActivity.class);
		 startActivity(intent);
	}
}
