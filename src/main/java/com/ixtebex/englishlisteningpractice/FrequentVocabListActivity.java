/*
 * Lists the frequent words from the fixed word database and filters them as the user types.
 * onCreate opens that database through AppSettings, keeps the full list in allWords and shows it.
 * Each change to the search text rebuilds the adapter from filterWords, and a tap opens the tapped
 * word, lowercased and trimmed, in WordMeaningDialog2. A banner ad is added last and follows the
 * activity's pause, resume and destroy.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.chat.AppSettings;
import app.chat.WordInfo;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

/**
 * Searchable list of frequent words; tapping one opens it in WordMeaningDialog2.
 */
public class FrequentVocabListActivity extends Activity {

    /**
     * A new adapter is created on every refresh instead of updating this one in place.
     */
    WordAdapter adapter;
    private EditText searchBox;
    private ListView listView;
    /**
     * Loaded once in onCreate. Filtered lists are built from it and never change it.
     */
    private ArrayList<WordInfo> allWords;
    private AdView adView;

    private void loadAd()
    {
    	// Adds a SMART_BANNER to adViewContainerMain. It starts visible and is hidden on load
    	// failure; NoClassDefFoundError is caught apart from Exception because it is an Error.
    	try {
    		LinearLayout layout = findViewById(R.id.adViewContainerMain);
    		adView = new AdView(this); 
    		adView.setAdSize(AdSize.SMART_BANNER);
    	    adView.setAdUnitId("ca-app-pub-1325531913057788/1181473755"); 
    	    adView.setAdListener(new AdListener(){
    	    	@Override
    	    	public void onAdLoaded(){
    	    		adView.setVisibility(View.VISIBLE);
    	    	}
    	    	
    	    	@Override
    	    	public void onAdFailedToLoad(int error){
    	    		adView.setVisibility(View.GONE);
    	    	}
    	    });
    	    adView.setVisibility(View.VISIBLE);
    	    layout.addView(adView);  
    	    AdRequest adRequest = new AdRequest.Builder().build();  
    	    adView.loadAd(adRequest); 
    	}
    	catch (java.lang.NoClassDefFoundError err)
    	{
    		if (adView != null)
    			adView.setVisibility(View.GONE);
    	}
    	catch (Exception e)
    	{
    		if (adView != null)
    			adView.setVisibility(View.GONE);
    	}
    }
	private void openWord(String word)
	{
		(new WordMeaningDialog2(this, word)).show();
	}
	
    /**
     * true filters by the search box text, false shows allWords. If an exception occurs, the
     * previous adapter stays in place.
     */
    private void refreshList(boolean filter)
    {
    	try {
	    	if (filter == true)
	    	{
	    		final ArrayList<WordInfo> filteredWords = filterWords(searchBox.getText().toString());   
	    	    adapter = new FrequentVocabListActivity.WordAdapter(this, R.layout.row_freqword, filteredWords);    
	    	    listView.setAdapter(adapter);
	    	}
	    	else
	    	{
	    		adapter = new FrequentVocabListActivity.WordAdapter(this, R.layout.row_freqword, allWords);    
	    	    listView.setAdapter(adapter);
	    	}
    	}
    	catch (Exception e)
    	{}
    }
    
    private ArrayList<WordInfo> filterWords(String filter) {
        final ArrayList<WordInfo> tempWords;
        
            // A blank or whitespace-only filter returns allWords itself. Otherwise words are kept
            // when they contain the trimmed filter, ignoring case, so " Ab " keeps "about" and
            // "Cab"; if nothing matches, the list is empty.
            if (filter.trim().equals("")) {
                tempWords = allWords;
            }
            else {
                tempWords = new ArrayList<WordInfo>();
                
                for (WordInfo n: allWords)
                {
                	String check = n.getWord();                	
	            	if ( check.toLowerCase().contains(filter.trim().toLowerCase()) ) {
	            		tempWords.add(n);
	                }
                }
            }

        return tempWords;
    }    
    
    private class WordAdapter extends ArrayAdapter<WordInfo> {

        /**
         * Holds the same list that is handed to ArrayAdapter, so positions agree with
         * getItemAtPosition.
         */
        private ArrayList<WordInfo> items;

        public WordAdapter(Context context, int textViewResourceId, ArrayList<WordInfo> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates row_freqword only when it
                // is not.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_freqword, null);
                }
                WordInfo o = items.get(position);
                if (o != null) {
                        final TextView line1 = v.findViewById(R.id.toptext);
	                	// Restores quotes for display only; the stored word is unchanged.
	                	line1.setText(restoreQuotes(o.getWord()));
                }
                return v;
        }
    }     
    
    
	private String restoreQuotes(String thisText)
	{
		// Example: "@x@go@x@" becomes "\"go\"".
		return thisText.replace("@x@", "\"");
	}
	
	public void clear_click(View view)
	{
		// Setting empty text fires afterTextChanged; both that refresh and this explicit one show
		// the full list.
		searchBox.setText("");
		refreshList(false);
	}    
    
	public void returnMain_Click(View view) {				
	    // This activity is not finished, so it stays on the back stack under Home3VC.
	    Intent intent = new Intent(this, Home3VC.class);
	    startActivity(intent);
	}    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lessonlookup);
		
		listView = findViewById(R.id.lstList);
        searchBox = findViewById(R.id.txtSearch);		

		// initFixedDb must run before getWordsDb is queried.
		AppSettings.INSTANCE.initFixedDb(this);
		allWords = AppSettings.INSTANCE.getWordsDb().getFrequentWords();
		
		refreshList(false);
		
		searchBox.addTextChangedListener(new TextWatcher() {			
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Runs after every edit and builds a new filtered adapter each time.
				refreshList(true);
			}
		});
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	      @Override
    	      public void onItemClick(AdapterView<?> parent,final View view, int position, long id) {
    	    	// getItemAtPosition reads from the current adapter, so a position in a filtered
    	    	// list gives the word shown there. The word passed on keeps any "@x@"
    	    	// placeholders, because restoreQuotes is applied only for display.
    	    	final WordInfo itemValue = (WordInfo) listView.getItemAtPosition(position);
                openWord(itemValue.getWord().toLowerCase().trim());
                }

	  	      });		

    	
    	loadAd();
	}
	
	@Override
	public void onDestroy()
	{
		// The ad view is destroyed, paused and resumed only if loadAd created it.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (adView != null)
			adView.resume();
	}
}
