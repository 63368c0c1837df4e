/*
 * Shows one essay lesson as two pages in a ViewFlipper: a transcript in which every word is a
 * tappable span that opens a DictionaryDialog, and a formatted list of expressions read from a
 * companion file. onCreate finds the views and sets the favorite button from the stored flag. It
 * then calls loadContent, which fills both pages from the Title and FilePath intent extras, and
 * loadAd, which adds a banner. The showingTranscript flag is shared by the two tab handlers and
 * toggleFlipper, which move the flipper only when that flag changes. Favorite state lives in the
 * button's tag as "1" or "0" and is written through AppUtils.FavoriteStore on each tap.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class EssayDetailActivity extends Activity {
	/**
	 * Created in loadAd and stays null if construction fails, so the lifecycle methods check for
	 * null before forwarding pause, resume and destroy.
	 */
	private AdView adView;


	private TextView titleView;
	private TextView contentView;
	private TextView expressionsView;
	private Button transcriptButton;
	private Button expressionsButton;
	private ViewFlipper flipper;

	
	/**
	 * toggleFlipper reads this after a tab handler has changed it, to decide which way to step.
	 */
	private boolean showingTranscript = true;

	/**
	 * Builds HTML with one bulleted line per input line, each followed by <br>. A line's head is
	 * bolded and given a colon when the line has a colon or a part-of-speech marker. The marker
	 * checks run in the order (v.), (n.), (n), (adj.), (adv.), and each match overwrites s, so the
	 * last matching marker decides the split and any marker beats a colon. Example: "run (v.) to
	 * move fast" becomes a bullet, a bold "run (v.):", then " to move fast". On any exception the
	 * input is returned unchanged.
	 */
	private String formatExpressions(String thisContent){
		try
		{
			// Splits on LF or CRLF. An empty file still yields one empty element, so the result is
			// a single bare bullet.
			String[] aExpressions = thisContent.split("\\r?\\n");
			String value = "";
			for (int i = 0; i < aExpressions.length; i ++)
			{
				// Default for lines with neither a colon nor a marker: a bullet and the trimmed
				// line, with nothing bolded.
				String s = "<font color='#1622bd'>&bull;</font> " + aExpressions[i].trim();
				if (aExpressions[i].contains(":"))
				{
					// Only the text before the first colon and the text after it are used;
					// anything after a second colon is dropped. A line ending in a colon has an
					// empty second part.
					String[] aParts = aExpressions[i].trim().split("\\:", -1); 
					s = "<font color='#1622bd'>&bull;<b>" + aParts[0].trim() + ":</b></font> " + aParts[1].trim();
				}
				if (aExpressions[i].contains("(v.)"))
				{
					// Marker lines are split on the untrimmed line at the end of the marker, so
					// leading spaces stay in the bold head and the rest keeps its leading space; 4
					// is the length of "(v.)".
					s = "<font color='#1622bd'>&bull;<b>" + aExpressions[i].substring(0, aExpressions[i].indexOf("(v.)") + 4) + ":</b></font> " + aExpressions[i].substring(aExpressions[i].indexOf("(v.)") + 4);
				}
				if (aExpressions[i].contains("(n.)"))
				{
					s = "<font color='#1622bd'>&bull;<b>" + aExpressions[i].substring(0, aExpressions[i].indexOf("(n.)") + 4) + ":</b></font> " + aExpressions[i].substring(aExpressions[i].indexOf("(n.)") + 4);
				}
				if (aExpressions[i].contains("(n)"))
				{
					// 3 is the length of "(n)". A line containing "(n.)" does not contain "(n)",
					// so the two markers never both match.
					s = "<font color='#1622bd'>&bull;<b>" + aExpressions[i].substring(0, aExpressions[i].indexOf("(n)") + 3) + ":</b></font> " + aExpressions[i].substring(aExpressions[i].indexOf("(n)") + 3);
				}
				if (aExpressions[i].contains("(adj.)"))
				{
					// 6 covers "(adj.)" and likewise "(adv.)". The adv check runs last, so it wins
					// when a line holds both.
					s = "<font color='#1622bd'>&bull;<b>" + aExpressions[i].substring(0, aExpressions[i].indexOf("(adj.)") + 6) + ":</b></font> " + aExpressions[i].substring(aExpressions[i].indexOf("(adj.)") + 6);
				}
				if (aExpressions[i].contains("(adv.)"))
				{
					s = "<font color='#1622bd'>&bull;<b>" + aExpressions[i].substring(0, aExpressions[i].indexOf("(adv.)") + 6) + ":</b></font> " + aExpressions[i].substring(aExpressions[i].indexOf("(adv.)") + 6);
				}
				value += s + "<br>";
			}
			thisContent = value;
		}
		catch (Exception ex)
		{			
		}
		return thisContent;
	}
	
	/**
	 * Any exception, such as absent extras or a failed load, is swallowed, and views filled before
	 * the failure keep their text.
	 */
	private void loadContent()
	{
		try
		{
			titleView.setText(getIntent().getExtras().getString("Title"));
			
			//Expressions			
			String expressions = AppUtils.loadText(this, getIntent().getExtras().getString("FilePath").substring(0, getIntent().getExtras().getString("FilePath").length() - 4) + "e.txt");
						
			// The expressions path drops the last four characters of FilePath and appends "e.txt",
			// so "essays/12.txt" yields "essays/12e.txt". The HTML from formatExpressions is
			// rendered with Html.fromHtml.
			expressionsView.setText(Html.fromHtml(formatExpressions(expressions)));
			
			String thisContent = AppUtils.loadText(this, getIntent().getExtras().getString("FilePath"));
			// Line breaks become spaces and braces are removed. Straight apostrophes become U+2019
			// and bold tags become square brackets, because this text goes into plain spans, not
			// HTML.
			thisContent = thisContent.replace("<br>", " ");
			thisContent = thisContent.replace("{", "");
			thisContent = thisContent.replace("}", "");
			thisContent = thisContent.replace("'", "\u2019");
			thisContent = thisContent.replace("<b>", "[");
			thisContent = thisContent.replace("</b>", "]");
			// Splits on each single whitespace character, so a run of k whitespace characters
			// yields k-1 empty tokens; split drops trailing empty tokens.
			String[] aWords = thisContent.split("\\s");
			SpannableStringBuilder sb = new SpannableStringBuilder();
			
			for (int z = 0; z < aWords.length; z++)
			{
				SpannableString thisWord = new SpannableString(aWords[z]);
				// The span covers the whole token, punctuation included; WordClickSpan strips
				// punctuation only when the word is tapped.
				thisWord.setSpan(new WordClickSpan(aWords[z]), 0, thisWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);					
				
				// Non-empty tokens become the word plus a space, and each empty token becomes a
				// newline. Example: "one\n\ntwo" gives "one", "", "two", shown as "one \ntwo ". A
				// single line break therefore shows as a space, and only a blank line shows as a
				// break.
				if (!aWords[z].equalsIgnoreCase(""))
				{
					sb.append(thisWord); // append clickable word
					sb.append(" "); // append space
				}
				else
				{
					sb.append("\n"); //new line
				}
			}			
			
			contentView.setText(sb);
			// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Runs after showingTranscript is updated. False means the expressions tab was just chosen, so
	 * it steps forward; otherwise it steps back.
	 */
	private void toggleFlipper()
	{
		if (!showingTranscript)
			flipper.showNext();
		else
			flipper.showPrevious();
	}
	
	/**
	 * Holds the raw token it covers. It draws as plain black text so the transcript does not look
	 * like a page of links.
	 */
	private class WordClickSpan extends ClickableSpan {
		 
	    private String word;
	 
	    public WordClickSpan(String word) {
	        this.word = word;
	    }
	 
	    @Override
	    public void onClick(View widget) {
	    	// Removes straight and curly double quotes, commas, periods, question marks and
	    	// exclamation marks, then lowercases, so "Hello," opens the dictionary for "hello".
	    	// Apostrophes and brackets are kept.
	    	word = word.replace("\"", "");
			word = word.replace(",", "");
			word = word.replace(".", "");
			word = word.replace("?", "");
			word = word.replace("!", "");
			word = word.replace("\u201c", "");
			word = word.replace("\u201d", "");			
	        //show the clicked word in a dialog
	    	(new DictionaryDialog(EssayDetailActivity.this, word.toLowerCase())).show();
	    }
	 
	    @Override
	    public void updateDrawState(TextPaint ds) { // override updateDrawState
	        ds.setColor(Color.BLACK);
	        ds.setUnderlineText(false); // set to false to remove underline
	    }
	}
	
	/**
	 * The banner is shown at once and hidden by the listener if loading fails.
	 * NoClassDefFoundError is caught separately because it is an Error, not an Exception, and is
	 * raised when the ads library classes are absent at run time.
	 */
	private void loadAd()
	{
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
	 * Finishing this activity keeps it off the back stack under MainActivity.
	 */
	public void returnMain_Click(View view) {				
	    Intent intent = new Intent(EssayDetailActivity.this, MainActivity.class);
	    startActivity(intent);
		finish();
	}
	
	/**
	 * Does nothing when the expressions page is already shown. Otherwise it greys out the
	 * transcript tab, highlights the expressions tab and flips.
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
		// The tag mirrors the stored favorite flag, with "1" meaning favorite, as set in onCreate.
		// Each tap inverts the tag, the icon and the stored flag together, passing the LessonID,
		// Title and Content extras and an empty last argument.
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
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_essaydetail);
		AppUtils.initialize();
		
		AppUtils.prepareEssayData(this);

		// The views are looked up before loadContent, which writes into them.
		titleView = (TextView)findViewById(R.id.txtTitle);
		contentView = (TextView)findViewById(R.id.txtContent);
		expressionsView = (TextView)findViewById(R.id.txtExpressions);
		transcriptButton = (Button)findViewById(R.id.cmdTranscript);
		expressionsButton = (Button)findViewById(R.id.cmdExpressions);
		flipper = (ViewFlipper)findViewById(R.id.viewflipper);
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

	@Override
	protected void onPause() {
		// Pause, resume and destroy reach the banner only when loadAd created it.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
}
