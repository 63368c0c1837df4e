/*
 * Runs a fill-in-the-blanks test on an essay transcript loaded from the FilePath extra.
 * buildBlanks turns each {word} into a clickable span over underscores and collects the hidden
 * words into a shared, shuffled list. Each blank's click handler offers that list in a
 * single-choice dialog. A correct pick reveals the word, drops it from the list and raises
 * correctCount; when correctCount reaches blankCount, the LessonID is appended to the passed-test
 * list read in onCreate and written back to passedtestlist.txt. When the PassedTest extra is true,
 * every word starts visible, and tapping a blank only shows its word.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;

public class EssayDetailForTest extends Activity {
	private AdView adView;


	private TextView titleView;
	private TextView contentView;
	private Button transcriptButton;
	private Button expressionsButton;
	private ViewFlipper flipper;

	/**
	 * Holds the last word picked in the dialog; it is read only inside the same handler.
	 */
	private String selectedWord = "";
	//FOR FILL IN THE BLANKS
	private String passedList;
	/**
	 * The text shown in contentView. buildBlanks creates it, and answer handlers edit it in place.
	 */
	private SpannableStringBuilder blankText = null;
	/**
	 * Counts the blanks found. When correctCount reaches this number, the test is passed.
	 */
	private int blankCount = 0;
	private int correctCount = 0;
	/**
	 * Answer choices shared by every blank's dialog, with one entry per blank, so a repeated word
	 * appears more than once. A correct pick removes one entry.
	 */
	private ArrayList<String> words = new ArrayList<String>();
		
	
	
	private boolean showingTranscript = true;
	
	/**
	 * Always returns an empty string. Its work is setting contentView to the blanked text with a
	 * spannable buffer and enabling link movement so that taps reach the spans.
	 */
	private String showText(String thisContent)
	{
		contentView.setMovementMethod(LinkMovementMethod.getInstance());		
        contentView.setText(buildBlanks(thisContent), TextView.BufferType.SPANNABLE);
			
		return "";
	}
	
	private void loadContent()
	{
		try
		{
			titleView.setText(getIntent().getExtras().getString("Title"));
			
			String thisContent = AppUtils.loadText(this, getIntent().getExtras().getString("FilePath"));
			// Line breaks become newlines and braces are kept, because buildBlanks needs the
			// braces to find the blanks.
			thisContent = thisContent.replace("<br>", "\n");
			thisContent = thisContent.replace("<b>", "[");
			thisContent = thisContent.replace("</b>", "]");
			showText(thisContent);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Gives one underscore per character, braces included, so "{run}" becomes five underscores and
	 * the text keeps its length. Empty input gives an empty string.
	 */
	private String makeUnderscores(String thisContent)
	{
		String value = "";
		for (int i = 0; i < thisContent.length(); i ++)
		{
			value += "_";
		}
		
		return value;
	}
	
	private void toggleFlipper()
	{
		if (!showingTranscript)
			flipper.showNext();
		else
			flipper.showPrevious();
	}	

	// Every {word} becomes a clickable blank; the hidden words are offered as shuffled choices
	private SpannableStringBuilder buildBlanks(String thisContent)
	{
		// Offsets are found in thisContent but applied to blankText. This works because every
		// replacement keeps the same length, so positions in the two texts stay aligned.
		blankText = new SpannableStringBuilder(thisContent);
		int start = thisContent.indexOf("{");
		while (start != -1) {

		    // end is one past the closing brace. Without a closing brace, indexOf gives -1, end
		    // becomes 0 and substring throws; loadContent's catch then leaves the content unset.
		    int end = thisContent.indexOf("}", start) + 1;
		    // Example: in "I {run} fast", start is 2, end is 7 and blankWord is "{run}".
		    final String blankWord = thisContent.substring(start, end);		    

		    if (getIntent().getExtras().getBoolean("PassedTest") == false)
		    {
		    	blankText = blankText.replace(start, end, makeUnderscores(blankWord));
		    }
		    else
		    {
		    	// The braces become spaces, so "{run}" shows as " run " with the same length.
		    	blankText = blankText.replace(start, end, blankWord.replace("{", " ").replace("}", " "));
		    }
		    
		    // Keeps the blank's range so the answer handler can overwrite exactly that span later.
		    final BlankInfo b = new BlankInfo(blankWord, start, end);
		    b.answered = getIntent().getExtras().getBoolean("PassedTest");
		    words.add(blankWord.replace("{", "").replace("}", ""));
		    blankCount++;		    
		    
		    // instance of clickable span to handle click events
		    BlankSpan clickSpan = new BlankSpan(b) {
		        @Override
		        public void onClick(View widget) {
		        	// answered starts from the PassedTest extra and is set on a correct pick.
		        	// Answered blanks show their word in a message instead of a dialog.
		        	if (b.answered == false)
		        	{
			        	AlertDialog.Builder builder = new AlertDialog.Builder(EssayDetailForTest.this);
			        	builder.setTitle("Choose a word");
			        	// The adapter is backed by the shared words list itself, so its positions
			        	// match list indexes, and removing from the list changes every later
			        	// dialog.
			        	final ArrayAdapter<String> a = new ArrayAdapter<String>(
			        	EssayDetailForTest.this,
			        	android.R.layout.select_dialog_singlechoice,
			        	words);
	
			        	builder.setNegativeButton("Cancel",
			        	new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			        	dialog.cancel();
			        	}
			        	});
	
			        	builder.setAdapter(a,
			        			new DialogInterface.OnClickListener() {
			        			@Override
			        			public void onClick(DialogInterface dialog, int which) {
			        				final int j = which;
			        				selectedWord = a.getItem(which);
			        				// The comparison ignores case and surrounding spaces on both
			        				// sides.
			        				if (selectedWord.toLowerCase().trim().equalsIgnoreCase(blankWord.toLowerCase().trim().replace("{", "").replace("}", "")))
			        				{
			        					// Uses the same length-preserving replacement as the
			        					// passed case, so the stored ranges of other blanks stay
			        					// valid.
			        					blankText = blankText.replace(b.start, b.end, blankWord.replace("{", " ").replace("}", " "));
			        					contentView.setText(blankText, TextView.BufferType.SPANNABLE);
			        					correctCount++;
			        					b.answered = true;
			        					// On the last correct answer the word is not removed; the
			        					// pass message is shown and the result stored instead.
			        					if (correctCount < blankCount)
			        					{			        						
			        						words.remove(j); // the chosen word is no longer offered
			        						AppUtils.showMessage(EssayDetailForTest.this, "CORRECT!");
			        					}
			        					else
			        					{
			        						AppUtils.showMessage(EssayDetailForTest.this, "AWESOME! You've passed this test.");
			        						// The list is kept as ",id1,id2," with commas at both
			        						// ends. An empty list first gets a leading comma, so
			        						// lesson 12 gives ",12,", and a later lesson 15 makes
			        						// it ",12,15,".
			        						if (passedList.length() == 0)
			        						{
			        							passedList += "," + getIntent().getExtras().getInt("LessonID") + ",";
			        						}
			        						else
			        						{
			        							passedList += getIntent().getExtras().getInt("LessonID") + ",";
			        						}
			        						AppUtils.writeStoredText(EssayDetailForTest.this, "passedtestlist.txt", passedList);
			        					}
			        				}
			        				else
			        				{
			        					AppUtils.showMessage(EssayDetailForTest.this, "WRONG!");
			        				}
			        			}
			        			});

			        	builder.show(); 
		        	}
		        	else
		        	{
		        		AppUtils.showMessage(EssayDetailForTest.this, blankWord.replace("{", "").replace("}", ""));
		        	}
		        }
		    };		   	    

		    blankText.setSpan(clickSpan, start, end, 0);
		    // The next search starts just past this blank in the source text.
		    start = thisContent.indexOf("{", end);
		}
		
		// The list is shuffled once, after all blanks are collected, so the dialog order does not
		// give away the order in the text.
		Collections.shuffle(words);
		
		return blankText;
	}
	
	private void loadAd()
	{
		// The banner starts visible and the listener hides it on failure. A missing ads library
		// raises NoClassDefFoundError, which is caught apart from Exception.
		try {
			LinearLayout layout = (LinearLayout)findViewById(R.id.adViewContainer);
			adView = new AdView(this); 
			adView.setAdSize(AdSize.g);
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
	
	/**
	 * Finishes this screen after starting MainActivity, so it leaves the back stack.
	 */
	public void returnMain_Click(View view) {				
	    Intent intent = new Intent(EssayDetailForTest.this, MainActivity.class);
	    startActivity(intent);
		finish();
	}
	
	/**
	 * Switches to the expressions page as the essay view does, and does nothing if that page is
	 * already shown.
	 */
	public void cmdExpressions_Click(View view)
	{
		if (showingTranscript)
		{
			showingTranscript = false;
			transcriptButton.setTextColor(Color.rgb(203, 203, 210));
			expressionsButton.setTextColor(Color.rgb(244, 253, 0));
			toggleFlipper();
		}
	}
	
	public void cmdTranscript_Click(View view)
	{
		if (!showingTranscript)
		{
			showingTranscript = true;
			expressionsButton.setTextColor(Color.rgb(203, 203, 210));
			transcriptButton.setTextColor(Color.rgb(244, 253, 0));
			toggleFlipper();						
		}		
	}
	

	public void favorite_click(View view)
	{
		// The tag mirrors the stored favorite flag; each tap inverts the tag, the icon and the
		// stored flag together.
		if (view.getTag().toString().equalsIgnoreCase("1"))
		{
			((ImageButton)view).setImageResource(R.drawable.infavorite);
			view.setTag("0");
			AppUtils.FavoriteStore.setFavorite(getIntent().getExtras().getInt("LessonID"), false, getIntent().getExtras().getString("Title"), getIntent().getExtras().getString("Content"), "");

		}
		else
		{
			((ImageButton)view).setImageResource(R.drawable.favorite);
			view.setTag("1");
			AppUtils.FavoriteStore.setFavorite(getIntent().getExtras().getInt("LessonID"), true, getIntent().getExtras().getString("Title"), getIntent().getExtras().getString("Content"), "");
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_essaydetailfortest);
		AppUtils.initialize();

		titleView = (TextView)findViewById(R.id.txtTitle);
		contentView = (TextView)findViewById(R.id.txtContent);
		transcriptButton = (Button)findViewById(R.id.cmdTranscript);
		expressionsButton = (Button)findViewById(R.id.cmdExpressions);
		flipper = (ViewFlipper)findViewById(R.id.viewflipper);
		
		// Read before loadContent, so the completion handler appends to the stored list.
		passedList = AppUtils.readStoredText(this, "passedtestlist.txt");
		
		//FAV BUTTON		
		ImageButton mFavButton = (ImageButton)findViewById(R.id.imgFavorite);
		
		// Any stored flag other than "1", ignoring case, counts as not favorite.
		if (AppUtils.FavoriteStore.getFavoriteFlag(getIntent().getExtras().getInt("LessonID")).equalsIgnoreCase("1"))
		{
			mFavButton.setTag("1");
			mFavButton.setImageResource(R.drawable.favorite);
		}
		else
		{
			mFavButton.setTag("0");
			mFavButton.setImageResource(R.drawable.infavorite);
		}

		
		loadContent();
		
		loadAd();
	}
}
