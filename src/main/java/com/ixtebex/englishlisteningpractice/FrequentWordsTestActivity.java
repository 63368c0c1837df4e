/*
 * Runs a word-building quiz: onCreate loads the word entries through AppUtils and shuffles them,
 * and nextQuiz steps quizIndex through that list, laying out the current word's letters as
 * shuffled buttons in a FlowLayout. Tapping a button appends its letter to quizText and disables
 * it. Once all buttons have been pressed the answer is checked, and a correct one enables Next and
 * adds a hint to the pool. Hint, Reset and Next all act on the shared per-word fields that
 * nextQuiz resets.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class FrequentWordsTestActivity extends Activity {

	private ArrayList<QuizItem> wordEntries;
	/**
	 * Starts at -1 so the first nextQuiz call moves to entry 0.
	 */
	private int quizIndex;
	private String currentWord;
	/**
	 * Shuffled letters of currentWord, one string per char; its size sets how many presses trigger
	 * the check and how many hints can be revealed.
	 */
	private List<String> letters;
	private int pressedCount;
	private FlowLayout wordContainer;
	private TextView quizText;
	private TextView infoText;
	private TextView wordClassText;
	private Button nextButton;
	private Button hintButton;
	private Button resetButton;
	private TextView headerText;
	/**
	 * Hint pool for the whole session: starts at 30 in onCreate, drops by one per reveal and rises
	 * by one per correct word.
	 */
	private int hintsLeft;
	/**
	 * Letters revealed for the current word only; nextQuiz resets it, Reset does not.
	 */
	private int hintsUsed;
	private AdView adView;


	/**
	 * Yields one single-char string per char, e.g. "tea" gives [t, e, a], in a new list that
	 * buildLetterButtons can shuffle in place.
	 */
	private List<String> splitChars(String word){

		List<String> cList = new ArrayList<String>();
		char[] ca = word.toCharArray();
		for (char c : ca) {
			cList.add(String.valueOf(c));
		}
		return cList;
	}

	private void nextQuiz(){
		quizIndex += 1;
		if (quizIndex<wordEntries.size()){
			currentWord = wordEntries.get(quizIndex).word;
			infoText.setText("");
			quizText.setText("");
			wordClassText.setText(wordEntries.get(quizIndex).getWordClass());
			pressedCount = 0;
			hintsUsed = 0;
			nextButton.setEnabled(false);
			hintButton.setEnabled(true);
			resetButton.setEnabled(true);
			if (letters != null){letters.clear();}
			buildLetterButtons();
		}else{
			AppUtils.showMessage(this, "Awesome! You've completed all quizzes of frequent words.");
		}
	}

	private void buildLetterButtons()

	{
		try{
			letters = splitChars(currentWord);
			Collections.shuffle(letters);
			// Each button carries its upper-cased letter as both label and tag, and the tag is
			// what the click handler appends to the answer.
			for (int i=0; i<letters.size(); i++){
				Button btnLetter = new Button(this);
				btnLetter.setId(i);
				btnLetter.setTag(letters.get(i).toUpperCase());
				btnLetter.setText(letters.get(i).toUpperCase());
				btnLetter.setTypeface(null, Typeface.BOLD);
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(2,2);
				wordContainer.addView(btnLetter,params);
				btnLetter.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view){
						quizText.setText((quizText.getText().toString().trim() + view.getTag().toString().trim()).trim());
						view.setEnabled(false);
						pressedCount+=1;
						// The answer is checked only after every button has been pressed. It is
						// lower-cased and accepted when LessonStore contains it, e.g. presses T,
						// E, A give "TEA", looked up as "tea".
						if (pressedCount>=letters.size()){
							if (AppUtils.LessonStore.containsWord(quizText.getText().toString().trim().toLowerCase())){
								infoText.setTextColor(Color.rgb(50, 146, 66));
								infoText.setText("CORRECT!");
								nextButton.setEnabled(true);
								hintButton.setEnabled(false);
								resetButton.setEnabled(false);
								hintsLeft+=1;
								updateHintLabel();
								updateHeader();
							}else{
								infoText.setTextColor(Color.rgb(239, 23, 79));
								infoText.setText("WRONG!");
							}
						}
					}
				});
			}
		}
		catch(Exception ex)
		{

		}
	}

	private void updateHeader(){
		// Shows the 1-based number of the current entry, e.g. quizIndex 0 shows "Vocabulary
		// Building - 1"; it is only called after a correct answer.
		headerText.setText("Vocabulary Building - " + (quizIndex + 1));
	}

	private void clearLetterButtons(){
		wordContainer.removeAllViews();
	}

	private void updateHintLabel(){
		hintButton.setText("Hints (" + hintsLeft + ")");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_frequentwordstest);

		AppUtils.onActivityCreated();

		wordContainer = (FlowLayout)findViewById(R.id.buttonContainer);
		quizText = (TextView)findViewById(R.id.txtQuiz);
		infoText = (TextView)findViewById(R.id.txtInfo);
		wordClassText = (TextView)findViewById(R.id.txtWordClass);
		nextButton = (Button) findViewById(R.id.cmdNext);
		hintButton = (Button) findViewById(R.id.cmdHint);
		resetButton = (Button) findViewById(R.id.cmdReset);
		headerText = (TextView)findViewById(R.id.txtHeader);
		nextButton.setEnabled(false);
		this.quizIndex=-1;
		this.hintsLeft = 30;
		this.hintsUsed = 0;
		this.updateHintLabel();

		//read data file
		AppUtils.loadData(this);
		this.wordEntries = AppUtils.LessonStore.getWordEntries();
		Collections.shuffle(this.wordEntries);

		this.nextQuiz();
		loadAdBanner();
	}

	public void goMainClick(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Each paid hint reveals one more leading letter, e.g. for "house" hintsUsed going from 1 to 2
	 * shows "HO" and reaching 5 shows "HOUSE". After that the word is shown at no cost, and with
	 * no hints left nothing happens.
	 */
	public void hint_click(View view){
		if (hintsUsed>=letters.size()){
			AppUtils.showMessage(this, "The word is \"" + currentWord.toUpperCase() + "\"");
		}else if (hintsLeft>0){
			hintsLeft-=1;
			hintsUsed+=1;
			updateHintLabel();
			String hint = currentWord.substring(0, hintsUsed);
			if (hintsUsed<currentWord.length()){
				AppUtils.showMessage(this, "The word begins with \"" + hint.toUpperCase() + "\"");
			}else{
				AppUtils.showMessage(this, "The word is \"" + hint.toUpperCase() + "\"");				
			}
		}
	}

	/**
	 * Re-enables every child button and clears the typed answer so the word can be rebuilt;
	 * revealed hints stay counted.
	 */
	public void reset_click(View view){
		quizText.setText("");
		infoText.setText("");
		pressedCount = 0;
		for (int i=0; i<wordContainer.getChildCount(); i++){
			View v = wordContainer.getChildAt(i);
			if (v instanceof Button)
			{Button btn = (Button)v ;
			btn.setEnabled(true);}
		}
	}

	public void next_click(View view){
		// Old buttons must be removed first, because buildLetterButtons only adds views.
		clearLetterButtons();
		nextQuiz();
	}

	public void finish_click(View view){
		super.onBackPressed();
	}
	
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
	 * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. Either way
	 * the banner is hidden if it exists, and the listener also hides it when a load fails.
	 */
	private void loadAdBanner(){
		try{
			LinearLayout layout = (LinearLayout)findViewById(R.id.adViewContainer);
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
