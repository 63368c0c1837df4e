/*
 * Shows a surname list and a first-name list, each loaded once through AppUtils and searchable by
 * a case-insensitive substring filter. A ViewFlipper holds these two lists and an audio panel, and
 * three tab buttons switch between them. Tapping a row plays that word's MP3 from the external
 * data folder. The download button queues the audio archive with DownloadManager, and a receiver
 * registered in onCreate matches the completion broadcast to the stored downloadId, reports the
 * status and, on success, extracts the archive on a worker thread. At start an AsyncTask extracts
 * and deletes any archive already in the folder, and the ad view is tied to pause, resume and
 * destroy.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class NameListActivity extends Activity {
	private ViewFlipper viewFlipper;
	private Button surnamesButton;
	private Button namesButton;
	private Button audioButton;
	private ListView surnameList; 
	private ListView nameList;
	private TextView surnameSearch;
	private TextView nameSearch;
	private ArrayList<String> allSurnames;
	private ArrayList<String> allNames;
	private SurnameAdapter surnameAdapter;
	private NameAdapter nameAdapter;
	private DownloadReceiver downloadReceiver;
	private DownloadManager downloadManager;
	/**
	 * Id returned by the latest enqueue call; the receiver filters its query by this id, so
	 * starting a second download changes which one is watched.
	 */
	private long downloadId;
	private Button downloadButton;
	private AdView adView;
	
	/**
	 * Holds the player made by the latest playPronunciation call; each player is released by its
	 * own completion listener or by the failure path.
	 */
	private MediaPlayer mediaPlayer;
	private String downloadUrl = "http://audio.example/names/n.zip";
	
	/**
	 * The click handlers treat the flipper's children as ordered surnames, names, audio with
	 * wrap-around, and step forward or back from this value.
	 */
	private int tab = 0; // 0: surnames, 1: names; 2:audio
	
	/**
	 * Returns the full list itself, not a copy, when the trimmed keyword is empty; otherwise
	 * builds a new list in the original order, e.g. keyword " Ma " keeps every entry that contains
	 * "ma" in any letter case.
	 */
	private ArrayList<String> filterSurnames(String strKeyword){

		ArrayList<String> list = allSurnames;
		if (strKeyword.trim().equals("")) return list;
		list = new ArrayList<String> ();
		for (String word:allSurnames){
			if (word.toLowerCase().contains(strKeyword.trim().toLowerCase())) list.add(word);
		}
		return list;
	}
	/**
	 * Creates the folder that downloads, extraction and playback all use; mkdirs also creates
	 * missing parents, and its result is not checked.
	 */
	private void createDataDir(){
		
		File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder);
		if (!folder.exists()){
			folder.mkdirs();
			
		}
	}
	/**
	 * Builds a new adapter on each call instead of changing the old one; useFilter true shows the
	 * filtered list, false the whole list, and any exception is swallowed so the previous adapter
	 * stays.
	 */
	private void refreshSurnameList(boolean useFilter){
		try{
			if (useFilter){
				ArrayList<String> list = filterSurnames(surnameSearch.getText().toString());
				surnameAdapter = new SurnameAdapter (this, R.layout.row_name, list);
				surnameList.setAdapter(surnameAdapter);
			}
			else {
				surnameAdapter = new SurnameAdapter (this, R.layout.row_name, allSurnames);
				surnameList.setAdapter(surnameAdapter);
			}
		}
		catch (Exception ex){}
		
	}
	/**
	 * Same rule as filterSurnames, applied to allNames.
	 */
	private ArrayList<String> filterNames(String strKeyword){

		ArrayList<String> list = allNames;
		if (strKeyword.trim().equals("")) return allNames;
		list = new ArrayList<String> ();
		for (String word:allNames){
			if (word.toLowerCase().contains(strKeyword.trim().toLowerCase())) list.add(word);
		}
		return list;
	}
	// The audio pack counts as downloaded when one of its known files is present
	private boolean hasAudioFile(){
		
	    String destPath = Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/";
		String localPath = destPath + "ALLISON.mp3";
		File f=new File(localPath);

    	    if(f.exists()) 
    	    {
    	        return true;
    	    }
    	    else 
    	    {
    	    	return false;
    	    }
	}
	/**
	 * Mirrors refreshSurnameList for the names list and its search box.
	 */
	private void refreshNameList(boolean useFilter){
		try{
			if (useFilter){
				ArrayList<String> list = filterNames(nameSearch.getText().toString());
				nameAdapter = new NameAdapter (this, R.layout.row_name, list);
				nameList.setAdapter(nameAdapter);
			}
			else {
				nameAdapter = new NameAdapter (this, R.layout.row_name, allNames);
				nameList.setAdapter(nameAdapter);
			}
		}
		catch (Exception ex){}
		
	}
	/**
	 * Maps a row's text to its audio file by trimming, upper-casing and adding .MP3, e.g. " brown"
	 * becomes BROWN.MP3 in the data folder; if that file is absent the method returns silently, so
	 * taps do nothing until audio is present.
	 */
	private void playPronunciation(String strVoca){
		try{
			strVoca = strVoca.trim().toUpperCase() + ".MP3";	
			
			File file = new File(getLocalPath(strVoca));
			if (!file.exists()){
				return;
			}
			// A new player is made on every tap, and prepare runs synchronously on the main
			// thread; on any failure the player is released and the field cleared.
			mediaPlayer = new MediaPlayer();
			    
			mediaPlayer.setLooping(false);		
			mediaPlayer.setDataSource(getLocalPath(strVoca));				
			mediaPlayer.prepare();				     				     
			mediaPlayer.start();
			
			// The listener releases whichever player finished, passed in as mpCaller, which may
			// differ from the one the field holds by then.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mpCaller) {
					
					
					if (mpCaller!=null){
						mpCaller.release(); 
		    			
					}
				}
				});
			
		}
		catch (Exception ex){
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Opens the other-pronunciation screen with ProID 42 and a title passed as extras.
	 */
	public void adendings_click(View v) {
		
		Intent pronunciationOthersDetail = new Intent(NameListActivity.this, PronunciationOthersActivity.class);
		pronunciationOthersDetail.putExtra ("ProID", 42);
		pronunciationOthersDetail.putExtra("Title", "Adv and Adj ending with \"ED\"");
		startActivity (pronunciationOthersDetail);
	}
	/**
	 * From names, audio is one step forward; from surnames, showPrevious wraps to the last child.
	 * The tab value is changed only after stepping, so the checks read the panel being left.
	 */
	public void cmdGetAudio_click(View v) {
		
		if (tab == 2) return;
		highlightAudioTab();
		if (tab ==1) viewFlipper.showNext();
		else
		if (tab ==0) viewFlipper.showPrevious();
		
		tab = 2;
	}
	/**
	 * From surnames, one step forward; from audio, one step back.
	 */
	public void cmdNames_click(View v) {
		if (tab == 1) return;
		highlightNamesTab();
		if (tab ==0) viewFlipper.showNext();
		else
		if (tab ==2) viewFlipper.showPrevious();
		
		tab = 1;
	}
	/**
	 * From names, one step back; from audio, showNext wraps round to the first child.
	 */
	public void cmdSurnames_click(View v) {
		if (tab == 0) return;
		highlightSurnamesTab();
		if (tab ==1) viewFlipper.showPrevious();
		else
		if (tab ==2) viewFlipper.showNext();
		tab = 0;
		
	}
	
	/**
	 * If the check file exists, the user must confirm before downloading again; otherwise the
	 * download starts directly. Both paths call startDownload with the same URL.
	 */
	public void download_click(View v) {
		try{

			if (hasAudioFile()){
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						startDownload(downloadUrl);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						dialog.dismiss();
						break;
					}
					}
				};
		
				AlertDialog.Builder builder = new AlertDialog.Builder(NameListActivity.this);
				builder.setMessage("The audio was downloaded. Do you want to download again?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
			}
			else{
				startDownload(downloadUrl);
			}
			
		}
		catch (Exception ex){
			
		}
	}
	
	/**
	 * Opens the two-part pronunciation screen with ProID 31, a title and only a second-part title;
	 * sendings_click also sends Part1Title.
	 */
	public void edendings_click(View v) {
		
		Intent pronunciationDetail = new Intent(NameListActivity.this, PronunciationDetail2Activity.class);
		pronunciationDetail.putExtra ("ProID", 31);
		pronunciationDetail.putExtra("Title", "\"ED\" Endings");
		pronunciationDetail.putExtra("Part2Title", "How to pronounce");
		startActivity (pronunciationDetail);
	}
	public void esendings_click(View v) {
		
		Intent pronunciationOthersDetail = new Intent(NameListActivity.this, PronunciationOthersActivity.class);
		pronunciationOthersDetail.putExtra ("ProID", 41);
		pronunciationOthersDetail.putExtra("Title", "\"ES\" Endings");
		startActivity (pronunciationOthersDetail);
	}
	/**
	 * Starts MainActivity without finishing this activity, so this screen stays on the back stack.
	 */
	public void imgBack_click(View v) {
		
		Intent main = new Intent(NameListActivity.this, MainActivity.class);
		startActivity(main);

	}
	/**
	 * Clearing the text already fires afterTextChanged, which refreshes with the filter; the
	 * explicit call then sets the full list.
	 */
	public void name_clear_click(View v) {
		nameSearch.setText("");
		refreshNameList(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before setContentView. After that, views are looked up
		// before the lists load into them, and the receiver is registered before any download can
		// be started by a click.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usnamelist);
		AppUtils.initialize();
		createDataDir();
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
		surnamesButton = (Button) this.findViewById(R.id.cmdSurnames);
		namesButton = (Button) this.findViewById(R.id.cmdNames);
		audioButton = (Button) this.findViewById(R.id.cmdGetAudio);
		downloadButton = (Button) this.findViewById(R.id.cmdDownload);
		surnameList = (ListView) this.findViewById(R.id.lstSurnameList);
		nameList = (ListView) this.findViewById(R.id.lstNameList);
		surnameSearch = (TextView) this.findViewById(R.id.txtSearchSurname);
		nameSearch = (TextView) this.findViewById(R.id.txtSearchName);
		allSurnames = AppUtils.loadNames(this, true);
		allNames = AppUtils.loadNames(this, false);
		refreshSurnameList(false);
		refreshNameList(false);
		highlightSurnamesTab();

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Catches the system's download-complete broadcast for every download; the receiver
		// narrows it to downloadId, and onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
		downloadReceiver = new DownloadReceiver ();
		registerReceiver(downloadReceiver,filter);
		surnameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	        	
	        	// The tapped row's text is the key for the audio file name.
	        	playPronunciation(parent.getItemAtPosition(position).toString());
	        }
	    });
		
		nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	        	
	        	playPronunciation(parent.getItemAtPosition(position).toString());
	        }
	    });
		// Each edit rebuilds the adapter from the box's current text.
		surnameSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				refreshSurnameList(true);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
		
		nameSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				refreshNameList(true);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
		(new InitDataTask()).execute("");
		loadAd();
	}
	
	@Override
	public void onDestroy() {
		if (adView!=null)
			adView.c();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(downloadReceiver);
	    super.onDestroy();
	}
	@Override
	public void onPause() {
		if (adView!=null)
			adView.b();
	    super.onPause();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (adView!=null)
			adView.a();
	    
	}
	/**
	 * Opens the two-part pronunciation screen with ProID 30, a title and both part titles.
	 */
	public void sendings_click(View v) {
		
		Intent pronunciationDetail = new Intent(NameListActivity.this, PronunciationDetail2Activity.class);
		pronunciationDetail.putExtra ("ProID", 30);
		pronunciationDetail.putExtra("Title", "\"S\" Endings");
		pronunciationDetail.putExtra("Part1Title", "Overview");
		pronunciationDetail.putExtra("Part2Title", "How to pronounce");
		startActivity (pronunciationDetail);
	}
	/**
	 * Opens the other-pronunciation screen with ProID 40.
	 */
	public void silentletters_click(View v) {
		
		Intent pronunciationOthersDetail = new Intent(NameListActivity.this, PronunciationOthersActivity.class);
		pronunciationOthersDetail.putExtra ("ProID", 40);
		pronunciationOthersDetail.putExtra("Title", "Silent Letters");
		startActivity (pronunciationOthersDetail);
	}
	
	/**
	 * Same order as name_clear_click: the text change refreshes with the filter, then the full
	 * list is set.
	 */
	public void surname_clear_click(View v) {
		surnameSearch.setText("");
		refreshSurnameList(false);
	}
	/**
	 * Adds a new ad view to the container, visible until the listener hides it on a failed load.
	 * NoClassDefFoundError is caught on its own because it is an Error and would pass the
	 * Exception handler.
	 */
	private void loadAd() {
		try{
			
			final LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.adViewContainer);						    				        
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
	    	adContainer.addView(adView);

	    	AdRequest adRequest = new AdRequest.Builder().build();

	    	adView.loadAd(adRequest);	    	
		    
			}
			catch (NoClassDefFoundError ex) { 		
				if (adView!=null) adView.setVisibility(View.GONE);
			}
			catch (Exception ex) { 		
				if (adView!=null) adView.setVisibility(View.GONE);
			}
    }
	/**
	 * Joins storage root, data folder and file name, e.g. BROWN.MP3 gives
	 * root/dataFolder/BROWN.MP3; the download, playback and extraction code build the same paths.
	 */
	private String getLocalPath(String fileName) {
		return Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/" + fileName;
	}
		
	// Unzips the given archive in the data folder and deletes it once extracted
	private void unzipAndDelete(String fileName){	
				
		File file = null;
		try{
			file = new File(getLocalPath(fileName));				
			if (file.exists()) {
				// The archive is deleted only when AppUtils.unzip returns true, so a failed
				// extraction leaves it for the next start.
				if (AppUtils.unzip(Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/", fileName))
					file.delete();
			}
		}
		catch (Exception ex){
			
		}
		
	}
	/**
	 * The extraction thread must not touch views, so messages are posted through runOnUiThread.
	 */
	private void showMessageOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showMessage(NameListActivity.this, message);
			}
		});
	}
	/**
	 * Turns the cursor row's status and reason into labels. Any status but success shows "status:
	 * reason", e.g. a failed download for lack of space shows FAILED: ERROR_INSUFFICIENT_SPACE,
	 * while pending or running shows an empty reason after the colon.
	 */
	private void handleDownloadStatus(Cursor c){
		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		String strStatus = "";
		String strReason = "";
		switch(status){
			case DownloadManager.STATUS_FAILED:
				strStatus = "FAILED";
				switch(reason){
					case DownloadManager.ERROR_CANNOT_RESUME:
					strReason = "ERROR_CANNOT_RESUME";
					break;
				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
					strReason = "ERROR_DEVICE_NOT_FOUND";
					break;
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					strReason = "ERROR_FILE_ALREADY_EXISTS";
					break;
				case DownloadManager.ERROR_FILE_ERROR:
					strReason = "ERROR_FILE_ERROR";
					break;
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
					strReason = "ERROR_HTTP_DATA_ERROR";
					break;
				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					strReason = "ERROR_INSUFFICIENT_SPACE";
					break;
				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
					strReason = "ERROR_TOO_MANY_REDIRECTS";
					break;
				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
					strReason = "ERROR_UNHANDLED_HTTP_CODE";
					break;
				case DownloadManager.ERROR_UNKNOWN:
					strReason = "ERROR_UNKNOWN";
					break;
				}
				break;
			case DownloadManager.STATUS_PAUSED:
				strStatus = "STATUS_PAUSED";
				switch(reason){
					case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
						strReason = "PAUSED_QUEUED_FOR_WIFI";
						break;
					case DownloadManager.PAUSED_UNKNOWN:
						strReason = "PAUSED_UNKNOWN";
						break;
					case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
						strReason = "PAUSED_WAITING_FOR_NETWORK";
						break;
					case DownloadManager.PAUSED_WAITING_TO_RETRY:
						strReason = "PAUSED_WAITING_TO_RETRY";
						break;
				}
				break;
			case DownloadManager.STATUS_PENDING:
				strStatus = "PENDING";
				break;
			case DownloadManager.STATUS_RUNNING:
				strStatus = "RUNNING";
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				strStatus = "Download Complete.";
				strReason = "";
				break;
			
			}
		
		// Success is found by comparing the label, ignoring case, with the one the successful
		// branch sets.
		if (!strStatus.equalsIgnoreCase("download complete.")){
			
			AppUtils.showMessage(NameListActivity.this,  strStatus + ": " + strReason);
		}
		else{
			// The button stays disabled while extraction runs; the finally block re-enables it.
			downloadButton.setEnabled(false);
			downloadButton.setText("Generating...");
			// The archive is extracted off the main thread; messages and the button go back to it.
			new Thread(new Runnable() {
				public void run() {
					try{
						// On a failed extraction the archive is kept, and the finally block still
						// runs after this return.
						if (!AppUtils.unzip(Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/", "n.zip")){
							showMessageOnUiThread("Error when generating audio files on your device. Please check device's storage and try to download again.");
							return;
						}
						File f = new File (Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/n.zip");
						f.delete();

						showMessageOnUiThread("Download Complete. Touch words and examples to hear the pronunciations.");

					}
					catch (Exception ex){}
					finally{
						// Runs on success, on failure and after a caught exception, re-enabling
						// the button and setting its text in each case.
						runOnUiThread(new Runnable() {
							public void run() {
								downloadButton.setEnabled(true);
								downloadButton.setText("Audios Downloaded");
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * The selected tab gets the green background and white text, the other two the dark background
	 * and grey text; the three highlight methods differ only in which button is selected.
	 */
	private void highlightNamesTab(){

		surnamesButton.setBackgroundColor(Color.rgb(22,80,104));
		namesButton.setBackgroundColor(Color.rgb(38,155,26));
		audioButton.setBackgroundColor(Color.rgb(22,80,104));
		surnamesButton.setTextColor(Color.rgb(205, 200, 203));
		namesButton.setTextColor(Color.WHITE);
		audioButton.setTextColor(Color.rgb(205, 200, 203));
	
	}
	private void highlightSurnamesTab(){

		surnamesButton.setBackgroundColor(Color.rgb(38,155,26));
		namesButton.setBackgroundColor(Color.rgb(22,80,104));
		audioButton.setBackgroundColor(Color.rgb(22,80,104));
		surnamesButton.setTextColor(Color.WHITE);
		namesButton.setTextColor(Color.rgb(205, 200, 203));
		audioButton.setTextColor(Color.rgb(205, 200, 203));
	
	}
	private void highlightAudioTab(){

		surnamesButton.setBackgroundColor(Color.rgb(22,80,104));
		namesButton.setBackgroundColor(Color.rgb(22,80,104));
		audioButton.setBackgroundColor(Color.rgb(38,155,26));
		surnamesButton.setTextColor(Color.rgb(205, 200, 203));
		namesButton.setTextColor(Color.rgb(205, 200, 203));
		audioButton.setTextColor(Color.WHITE);
	
	}
	/**
	 * Checks the network first and returns with a message if none is found. Otherwise it disables
	 * the button and queues a request over Wi-Fi or mobile data but not roaming, saved in the
	 * public external directory under the data folder with the URL's file name.
	 */
	private void startDownload(String strUrl) {
		try{
			if (!AppUtils.isNetworkAvailable(NameListActivity.this)){
				AppUtils.showMessage(NameListActivity.this,  "Network unavailable!");
				return;
			}
			downloadButton.setEnabled(false);
			downloadButton.setText("Downloading...");
			Uri Download_Uri = Uri.parse(strUrl);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle("English Listening & Speaking");
			request.setDescription("Downloading names");
			request.setDestinationInExternalPublicDir("/" + AppUtils.dataFolder, AppUtils.getFileName(strUrl));

			// Kept so the receiver can find this download's row.
			downloadId = downloadManager.enqueue(request);
			
		}
		catch (Exception ex){
			AppUtils.showMessage(NameListActivity.this, ex.getMessage());
		}
	}
	
	/**
	 * Called on the main thread for each download-complete broadcast. It queries DownloadManager
	 * for downloadId and passes the first row to handleDownloadStatus.
	 */
	private class DownloadReceiver extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
			
		    String action = intent.getAction();
		    if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
		     
		      DownloadManager.Query query = new DownloadManager.Query();
		      query.setFilterById(downloadId);
		      // The button is re-enabled before the query, so it is enabled even when no row is
		      // found.
		      downloadButton.setEnabled(true);
		      Cursor c = downloadManager.query(query);
		      if (c.moveToFirst()) {
		    	handleDownloadStatus(c);
		      }
		    }
		  }
		}
		
	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground extracts a leftover
	 * archive off it, and onPostExecute dismisses the dialog once extraction returns.
	 */
	private class InitDataTask extends AsyncTask<String, Void, String> {
		
		ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(String... params) {
			
			return extractData(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			finishInit (result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
			updateProgress(values);
		}

		@Override
		protected void onPreExecute() {
			
			progressDialog = new ProgressDialog(NameListActivity.this);
			progressDialog.setMessage("Initializing data...");
			progressDialog.show();
		}
		/**
		 * Reached from onPostExecute on the UI thread; a dialog that was never created is skipped.
		 */
		private void finishInit (String result){
			super.onPostExecute(result);
			if (progressDialog!=null)
				progressDialog.dismiss();
		}
		/**
		 * Always returns "ok"; failures inside unzipAndDelete are swallowed there.
		 */
		private String extractData(String... params){

			unzipAndDelete("n.zip");
			return "ok";
		}
	    protected void updateProgress(Void... values) {
	    	
	    }
	}
	/**
	 * Keeps a reference to the list it was given and reuses recycled row views, inflating row_name
	 * only when none is passed in; a null entry leaves the row's text unchanged.
	 */
	private class SurnameAdapter extends ArrayAdapter<String> {

	        private ArrayList<String> items;

	        public SurnameAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
	                super(context, textViewResourceId, objects);
	                this.items = objects;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.row_name, null);
	                }
	                String text = items.get(position);
	                if (text != null) {
	                        TextView top = (TextView) v.findViewById(R.id.toptext);
	                        top.setText(text);
	                        }
	                return v;
	        }
	}
	/**
	 * Same behavior as SurnameAdapter, used for the names list.
	 */
	private class NameAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;

        public NameAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_name, null);
                }
                String text = items.get(position);
                if (text != null) {
                        TextView top = (TextView) v.findViewById(R.id.toptext);
                        top.setText(text);
                        }
                return v;
        }
}
}
