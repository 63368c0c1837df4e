/*
 * Presents the game menu: loadMenuItems builds a fixed list of MenuItem2 entries, and MenuAdapter
 * renders each as a row with an icon, a title and a description. A tap stores the tapped item in
 * selectedItem, then openSelectedGame starts the activity matching its id, adding extras such as
 * Level, LESSONTYPE or ShowQuiz for some targets. Back and the home button both start
 * MainActivity, and a banner ad is loaded into its own container.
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

public class GameSelectActivity extends Activity {
	
	private MenuAdapter menuAdapter;
	private ArrayList<MenuItem2> menuItems;
	private MenuItem2 selectedItem;
	private ListView menuList;
	private AdView adView;

	/**
	 * Entries appear in add order. The first argument is the id that openSelectedGame switches on,
	 * so a new entry needs a matching branch there; every row passes the same grey colour value.
	 */
	private void loadMenuItems(){
		
		menuItems = new ArrayList<MenuItem2>();

		menuItems.add(new MenuItem2("61", "Daily Expression Quiz", "Help you remember the meanings of daily expressions.", R.drawable.dailyexquiz, Color.rgb(159, 161, 165)));	
		menuItems.add(new MenuItem2("62", "Verb Meaning Quiz", "Help you remember the meanings of English verbs.", R.drawable.verbquiz, Color.rgb(159, 161, 165)));			
		menuItems.add(new MenuItem2("60", "Pronunciation Quiz", "Build vocabulary from the pronunciation.", R.drawable.pronouncequiz, Color.rgb(159, 161, 165)));
		menuItems.add(new MenuItem2("35", "Listening Tests", "Test your listening and vocabulary ability by filling missing words and phrases.", R.drawable.listeningtests, Color.rgb(159, 161, 165)));
		menuItems.add(new MenuItem2("53", "Essay Completion", "Choose correct words to complete essays.", R.drawable.essaycompletion, Color.rgb(159, 161, 165)));
		menuItems.add(new MenuItem2("45", "Sentence Completion", "Grammar and vocabulary quizzes for beginners.", R.drawable.sentencecompletion, Color.rgb(159, 161, 165)));
		menuItems.add(new MenuItem2("39", "Sentence Building [Level 1]", "Arrange words to make correct sentence (lower-intermediate).", R.drawable.sentencetest, Color.rgb(159, 161, 165)));	
		menuItems.add(new MenuItem2("44", "Sentence Building [Level 2]", "Arrange words to make correct sentence (intermediate & upper-intermediate).", R.drawable.sentencetest2, Color.rgb(159, 161, 165)));	
		menuItems.add(new MenuItem2("40", "Vocabulary Building", "Build most frequent words in spoken and written English.", R.drawable.wordtest, Color.rgb(159, 161, 165)));
		menuItems.add(new MenuItem2("43", "Word Chain", "Extend your vocabulary by making chain of words.", R.drawable.wordchain, Color.rgb(159, 161, 165)));	
	}

	/**
	 * Must run after loadMenuItems, since the adapter is given the menuItems list itself.
	 */
	private void setupAdapter(){
		
		try{
			menuAdapter = new MenuAdapter(this, R.layout.row_menu, menuItems);
			menuList.setAdapter(menuAdapter);
		}
		catch(Exception ex){      
		}
	}

	
	/**
	 * Each call inflates a fresh row_menu view instead of reusing convertView; for a null item or
	 * one titled "-" the passed convertView is returned unchanged.
	 */
	private class MenuAdapter extends ArrayAdapter<MenuItem2> {
		/**
		 * The same list handed to the superclass, so a position here matches getItemAtPosition in
		 * the click listener.
		 */
		private ArrayList<MenuItem2> items;

		public MenuAdapter(Context context, int textViewResourceId, ArrayList<MenuItem2> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			View v = convertView;
			MenuItem2 item = items.get(position);
			if (item != null && !item.title.equals("-")) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_menu, null);
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);				
				ImageView img = (ImageView)v.findViewById(R.id.icon);
				tt.setText(item.title);
				bt.setText(item.description);
				img.setImageResource(item.iconResId);
			}
			return v;
		}
	}
	

	/**
	 * Starts the screen for selectedItem's id; an id without a branch, or no selection, does
	 * nothing.
	 */
	private void openSelectedGame() {
		if (selectedItem!=null)
		{
			MenuItem2 item = selectedItem;
			if (item.id == "53")
			{				
				// Essay Completion reuses the lesson list screen with Level 1 and LESSONTYPE 4 as
				// extras.
				Intent intent = new Intent(this, LessonsForTestingActivity.class);
				intent.putExtra("Level", 1);	
				intent.putExtra("LESSONTYPE", 4);
				startActivity(intent);
			}
			else if (item.id == "35")
			{				
				Intent intent = new Intent(this, TestSelectionActivity.class);
				startActivity(intent);
			}
			else if (item.id == "45")
			{
				Intent intent = new Intent(this, QuizForm.class);
				startActivity(intent);				
			}
			else if (item.id == "39")
			{
				// Ids 39 and 44 open the same RearrangeActivity and differ only in the Level
				// extra, 1 or 2.
				Intent intent = new Intent(this, RearrangeActivity.class);
				intent.putExtra("Level", 1);
				startActivity(intent);
			}
			else if (item.id == "44")
			{
				Intent intent = new Intent(this, RearrangeActivity.class);
				intent.putExtra("Level", 2);
				startActivity(intent);
			}
			else if (item.id == "40")
			{
				Intent intent = new Intent(this, FrequentWordsTestActivity.class);
				startActivity(intent);
			}			
			else if (item.id == "43")
			{
				Intent intent = new Intent(this, WordChainActivity.class);
				startActivity(intent);
			}
			else if (item.id == "60")
			{
				Intent intent = new Intent(this, PronunciationQuizActivity.class);
				startActivity(intent);
			}
			else if (item.id == "61")
			{
				Intent intent = new Intent(this, DailyExpressionsActivity.class);
				intent.putExtra("ShowQuiz", 1);
				startActivity(intent);
			}
			else if (item.id == "62")
			{
				Intent intent = new Intent(this, VerbQuizActivity.class);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Starts MainActivity without calling super, so Back never finishes this screen and it stays
	 * beneath the new one on the back stack.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gameselect);
		AppUtils.onActivityCreated();

        // The list must be found before setupAdapter attaches the adapter to it.
        menuList = (ListView)findViewById(R.id.lstList);

		loadMenuItems();
		setupAdapter();

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	// Stored in the field because openSelectedGame reads selectedItem rather than
            	// taking a parameter.
            	selectedItem = (MenuItem2) menuList.getItemAtPosition(position);
            	openSelectedGame();
            }
        });
        loadAdBanner();
        
	}
	
	/**
	 * Same target as Back.
	 */
	public void gohome_click(View view){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	public void dict_click(View view){
		new DictionaryDialog(this, "").show();
	}

	/**
	 * Forwards the lifecycle event to the banner only when loadAdBanner got far enough to create
	 * it.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) adView.c();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) adView.b();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.a();
	}

	/**
	 * Same banner setup as the other screens but targeting adViewContainerMain; the listener shows
	 * the view on load and removes it from layout on failure.
	 */
	private void loadAdBanner(){
		try{
			LinearLayout layout = (LinearLayout)findViewById(R.id.adViewContainerMain);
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

			AdRequest adRequest = new AdRequest.Builder().a();
			adView.loadAd(adRequest);
		}
		catch(NoClassDefFoundError er){
			if (adView!=null)
			{
				adView.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			if (adView!=null)
			{
				adView.setVisibility(View.GONE);
			}
		}
	}


}
