/*
 * Lists favorites together with the stored lessons for LESSONTYPE 9, using the same title search
 * as the lesson lookup, and opens a tapped entry in a viewer chosen by its type and content.
 * onCreate loads favorites through AppUtils, builds the lessons list, binds a FavoriteAdapter via
 * refreshList and rebuilds it on each search edit. Type 9 entries open a detail screen with idiom
 * extras, and all others follow the lesson lookup's routing. No reading list is kept here, and
 * every row is drawn in read style. An ad banner is attached at the end of onCreate and tracks
 * pause, resume and destroy.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class LessonLookupFavorite extends Activity {

	/**
	 * Filled only when LESSONTYPE is 9.
	 */
	private ArrayList<Lesson> lessons;
	FavoriteAdapter adapter;
	private ListView listView;
	private EditText searchBox;
	private Typeface typeface;
	private AdView adView;
	private boolean favoriteOnly;
	
	/**
	 * Same matching as the lesson lookup: a case-insensitive substring of the raw title. A blank
	 * keyword returns lessons itself.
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
	 * If the ad fails to load, or an ads class is missing at runtime, the banner is hidden and the
	 * screen keeps running.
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
			if (adView != null)
        		adView.setVisibility(View.GONE);
		} catch (Exception ex) {
			if (adView != null)
        		adView.setVisibility(View.GONE);
		}
	}
	
	private class FavoriteAdapter extends ArrayAdapter<Lesson> {

		private ArrayList<Lesson> items;

		public FavoriteAdapter(Context context, int textViewResourceId,
				ArrayList<Lesson> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated from row_favorite only when no recycled row is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_favorite, null);
			}

			Lesson o = items.get(position);

			if (o != null) {

				TextView toptext = (TextView) v.findViewById(R.id.toptext);
				
				toptext.setText(decodeText(o.title));
			
				TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
				// The label is chosen in order: type 9, then content containing essay, then an id
				// of 12000 or more, else conversation. An essay with id 12500 is labelled essay
				// because that check comes first.
				if (o.type == 9)
					bottomtext.setText("phrasal verb");
				else if (o.content.contains("essay")) {
					bottomtext.setText("essay");
				} else if (o.id >= 12000)
					bottomtext.setText("story");
				else
					bottomtext.setText("conversation");
				
				// Every row is styled as read and o.read is set to true, since this screen
				// consults no reading list.
				toptext.setTypeface(typeface, Typeface.NORMAL);
        		toptext.setTextColor(Color.rgb(108, 111, 113));
        		o.read = true;
			}
			
			return v;
		}
	}
	
	/**
	 * Type 9 entries go to DetailActivity, with title, content and audioUrl passed as the
	 * IdiomName, IdiomDesc and IdiomEx extras. Other entries skip any read tracking and use the
	 * lesson lookup's routing.
	 */
	private void openLesson(Lesson lesson)
	{	
		if(lesson.type == 9) {
			Intent intent = new Intent(this, DetailActivity.class);
			
			intent.putExtra("IdiomName", lesson.title);
			intent.putExtra("IdiomDesc", lesson.content);
			intent.putExtra("IdiomEx", lesson.audioUrl);
		    intent.putExtra("TableName", "IdiomList");
		    intent.putExtra("ROWID", lesson.id);
	    
	        startActivity(intent);
		} else {
		
			lesson.filePath = lesson.content;
		
			if (getIntent().getExtras().getInt("LESSONTYPE") == 4 || lesson.content.contains("essay/")) {
				Intent intent = new Intent(LessonLookupFavorite.this, EssayDetailActivity.class);
						
				intent.putExtra("LessonID", lesson.id);
				intent.putExtra("Title", lesson.title);
				intent.putExtra("FilePath", lesson.filePath);
				intent.putExtra("Content", lesson.content);		
				startActivity(intent);
			}
			else if (getIntent().getExtras().getInt("LESSONTYPE") == 5) {
				Intent intent = new Intent(LessonLookupFavorite.this, IELTSTaskOneActivity.class);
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
	}
	
	/**
	 * Rebuilds the adapter each time. An exception while binding is caught with no logging, and
	 * the current list stays bound.
	 */
	private void refreshList(boolean filter)
	{
		try
		{
			if (filter)
			{
				ArrayList<Lesson> list = filterLessons(searchBox.getText().toString());
				adapter = new FavoriteAdapter(this, R.layout.row_favorite, list);
				listView.setAdapter(adapter);
			}
			else
			{
				adapter = new FavoriteAdapter(this, R.layout.row_favorite, lessons);
				listView.setAdapter(adapter);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	private String decodeText(String encodedText)
	{
		String decodedText = encodedText.replace("@x@", "\"");
		
		return decodedText;
	}
	
	/**
	 * Empties the search box and binds the full list again.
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
        
        favoriteOnly = false;
        if (getIntent().getExtras().getInt("Favorite") == 1)
        	favoriteOnly = true;
        
        AppUtils.prepareData(this);
        // Loaded here, before the FavoriteStore read below.
        AppUtils.loadFavorites(this);
        
        if (getIntent().getExtras().getInt("LESSONTYPE") == 9)
        {
        	// The stored lessons are appended to the list that getFavorites returns, so favorites
        	// come first and the search covers both.
        	lessons = AppUtils.FavoriteStore.getFavorites(favoriteOnly, getIntent().getExtras().getInt("Level"));
        	lessons.addAll(AppUtils.LessonStore.getAll());
        }
        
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
				
				// Redraws the rows after the lesson opens; getView restyles each one as read.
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
	
	/**
	 * Starts MainActivity on top of this screen without finishing it.
	 */
	public void returnMain_Click(View target) {
		Intent intent = new Intent(this, MainActivity.class);
		 startActivity(intent);
	}
}
