/*
 * Runs a sentence-building drill. Sentences for the "Level" extra are loaded, shuffled and shown
 * one at a time as shuffled word buttons that the user taps in order. onCreate loads the data and
 * calls nextSentence, which rebuilds the buttons through setupWordButtons. Each tap appends a
 * word, and once every button is used the built text is compared with the sentence. sentenceIndex,
 * clickCount, hintCount and hintsLeft are shared by the click handlers, and next_click must clear
 * the old buttons before nextSentence adds new ones.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RearrangeActivity extends Activity {
	
	private ArrayList<Sentence> sentences;
	private List<String> shuffledWords;
	private List<String> originalWords;
	private TextView sentenceText, infoText, headerText;
	/**
	 * sentenceIndex starts at -1 so the first nextSentence lands on 0. clickCount counts taps on
	 * the current sentence, hintCount counts how many leading words have been revealed, and
	 * hintsLeft is the hint budget carried across sentences.
	 */
	private int sentenceIndex, clickCount, hintsLeft, hintCount;
	private String sentence;
	private FlowLayout buttonContainer;
	private AdView adView;
	private Button nextButton, hintButton, resetButton;
	
	private List<String> splitWords(String text)
	{
		List<String> list = new ArrayList<String>();
		// Splits on single spaces only, so punctuation stays attached to its word.
		String[] words= text.split(" ");
		for (String s : words)
		{
			list.add(s);
		}
		return list;
	}
	
	private void updateHintButton()
	{
		
		hintButton.setText("Hints (" + hintsLeft + ")");
	}
	
	private String buildHintPrefix()
	{
		String ret = "";
		if (hintCount > 0)
		{
			for(int i=0; i<hintCount; i++)
				ret += originalWords.get(i) + " ";
		}
		
		return ret.trim();
	}
	
	/**
	 * Advances to the next sentence and resets per-sentence state. It does not remove old word
	 * buttons, so every call after the first one in onCreate must be preceded by clearWordButtons.
	 */
	private void nextSentence()
	{
		sentenceIndex++;
		
		if (sentenceIndex < sentences.size())
		{
			
			sentence = sentences.get(sentenceIndex).text;
			infoText.setText("");
			sentenceText.setText("");
			clickCount = 0;
			
			hintCount = 0;
			nextButton.setEnabled(false);
			hintButton.setEnabled(true);
			resetButton.setEnabled(true);
			
			if (shuffledWords != null) 
				shuffledWords.clear();
			
			setupWordButtons();
		}
		else
		{
			// Reached when the index passes the end, including at start if no sentences were
			// loaded. Nothing else changes, so the last sentence's screen stays up.
			AppUtils.showMessage(this, "Awesome! You've completed all frequent sentences.");
		}
	}
	
	private void setupWordButtons()
	{
		//creates the buttons for the sentence
		try
		{
		
			// Two separate lists are built: shuffledWords is shuffled for display, while
			// originalWords keeps sentence order for hints.
			shuffledWords = splitWords(sentence);
			originalWords = splitWords(sentence);
			
			 // Shuffle 
			 Collections.shuffle(shuffledWords);
			
			 //create the buttons for each shuffled word
			 for (int i=0; i<shuffledWords.size();i++)
			 {
				Button wordButton = new Button(this);
				wordButton.setId(i);
				// The tag carries the word for the click handler, so buttons showing the same word
				// are interchangeable.
				wordButton.setTag(shuffledWords.get(i));
				wordButton.setText(shuffledWords.get(i));	
				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(2,2);
				buttonContainer.addView(wordButton,lp);
				
				wordButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					  	// Appends the tapped word after one space and trims the result, so the
					  	// first tap adds no leading space.
					  	sentenceText.setText((sentenceText.getText().toString().trim() + " " + v.getTag().toString().trim()).trim());
					  	v.setEnabled(false);
						
					  	clickCount++;
						if (clickCount >= shuffledWords.size())
						{
							String s1 = sentenceText.getText().toString().trim().toLowerCase();
							String s2 = sentence.toLowerCase().trim();
							
							if (s1.equalsIgnoreCase(s2))
							{
								infoText.setTextColor(Color.rgb(50, 146, 66));
								infoText.setText("CORRECT!");	
								nextButton.setEnabled(true);
								hintButton.setEnabled(false);
								resetButton.setEnabled(false);
								// A correct answer earns back one hint, and this is the only place
								// the header number is updated.
								hintsLeft++;
								updateHintButton();
								updateHeader();
							}
							else
							{
								infoText.setTextColor(Color.rgb(239, 23, 79));
								infoText.setText("WRONG!");
							}
						}
						
					}   
				});  
		    }	
		}		
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Shows the 1-based position, so sentenceIndex 0 reads "Sentence Building - 1".
	 */
	private void updateHeader()
	{
		headerText.setText("Sentence Building - " + (sentenceIndex+1));
	}
	
	private void clearWordButtons()
	{
		buttonContainer.removeAllViews();
	}
	
	/*
	 * Setup ads
	 */
	private void setupAd()
	{
		try
		{
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.adViewContainer);
			//create the ad and tell it our ad unit ID.
		    adView = new AdView(this);
		    adView.setAdSize(AdSize.a);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		   
		    // The view is made visible up front and hidden again if loading fails, so a failed
		    // request takes no space.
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
		setContentView(R.layout.activity_rearrange);
		
		AppUtils.initialize();
		
		buttonContainer = (FlowLayout)findViewById(R.id.buttonContainer);
		sentenceText = (TextView)findViewById(R.id.txtQuiz);
		infoText = (TextView)findViewById(R.id.txtInfo);
		nextButton = (Button)findViewById(R.id.cmdNext);
		hintButton = (Button)findViewById(R.id.cmdHint);
		resetButton = (Button)findViewById(R.id.cmdReset);
		headerText = (TextView)findViewById(R.id.txtHeader);
		nextButton.setEnabled(false);
		// With -1 here, the nextSentence call below shows sentences.get(0).
		sentenceIndex = -1;
		hintsLeft = 30;
		hintCount = 0;
		
		updateHintButton();
		
		//load sentences
		AppUtils.openDatabase(this);
		// The "Level" extra picks the database sentences. Level 1 also gets one extra sentence per
		// line of the bundled text asset.
		sentences = AppUtils.database.getSentences(getIntent().getExtras().getInt("Level"));
		if (getIntent().getExtras().getInt("Level") == 1)
		{
			//load more sentences
			String[] moreSentences = AppUtils.readAsset(this, "db/sentences1.txt").split("\n");
			ArrayList<Sentence> moreList = new ArrayList<Sentence>();
			for(String s : moreSentences)
			{
				moreList.add(new Sentence(1, s, "", ""));
			}
			
			sentences.addAll(moreList);
		}
		// Shuffled once, so the order differs on each visit to this screen.
		Collections.shuffle(sentences);  
		
		nextSentence();

		setupAd();
	}

	public void finish_click(View v)
	{
		// Uses the base back behaviour, which finishes this screen.
		super.onBackPressed();	
	}
	
	public void goMainClick(View v)
	{
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
	}
	
	public void hint_click(View v)
	{
		// Once every word has been revealed, the full sentence is shown again without spending a
		// hint. If hints remain unrevealed but hintsLeft is 0, the tap does nothing.
		if (hintCount >= shuffledWords.size()) 
		{
			AppUtils.showMessage(this, "The sentence is \"" + sentence + "\"");
		}
		else if (hintsLeft > 0)
		{
			hintsLeft--;
			hintCount++;
			updateHintButton();
			
			String prefix = buildHintPrefix();
			
			// For a 3-word sentence, hints 1 and 2 say "begins with" and the third says "The
			// sentence is".
			if (hintCount < shuffledWords.size()) 
				AppUtils.showMessage(this, "The sentence begins with \"" + prefix + "\"");
			else 
				AppUtils.showMessage(this, "The sentence is \"" + prefix + "\"");
		}
	}
	
	public void next_click(View v)
	{
		clearWordButtons();
		nextSentence();
	}
	
	
	@Override
	public void onDestroy() {
	// adView stays null only if setupAd threw before constructing it.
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
	
	/**
	 * Clears the built text and re-enables every word button but keeps hintCount, so hints already
	 * revealed still count for this sentence.
	 */
	public void reset_click(View v)
	{
		sentenceText.setText("");
		infoText.setText("");
		clickCount = 0;
		View childView;
		for(int x = 0; x < buttonContainer.getChildCount();x++){
		    childView = buttonContainer.getChildAt(x);
		    if(childView instanceof Button){
		        ((Button)childView).setEnabled(true);
		    }
		}
	}
	
}
