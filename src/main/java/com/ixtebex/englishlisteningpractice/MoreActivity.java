package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreActivity extends Activity { 
	 
	  private ArrayList<MenuItem2> menuItems;
	  private ListView menuList;
	  private MenuAdapter adapter;
	  /**
	   * Set by the list click listener just before onMenuItemSelected reads it.
	   */
	  private MenuItem2 selectedItem;
	  private AdView adView;
	  	  
	  
	  /**
	   * The id strings here are what onMenuItemSelected dispatches on, and the order of adds is
	   * the display order.
	   */
	  private void buildMenuItems()
	  {
		  this.menuItems = new ArrayList<MenuItem2>();
	   	  this.menuItems.add(new MenuItem2("503", "Check for Updates", "Update the newest version.", R.drawable.checkforupdates, Color.rgb(107,109, 112)));
		  this.menuItems.add(new MenuItem2("504", "Word Challenge", "Challenging - Educative - Interesting.", R.drawable.wordchallengeleftmenu, Color.rgb(107, 109, 112)));
		  this.menuItems.add(new MenuItem2("501", "Learn English by Listening", "Listen to American & Bristish English lessons by native speakers.", R.drawable.americanlisteningapp, Color.rgb(107, 109, 112)));
		  this.menuItems.add(new MenuItem2("502", "English For Kids & Beginners", "Encyclopedia for kids and beginners with interesting games.", R.drawable.englishkidlogo, Color.rgb(107, 109, 112)));
		  this.menuItems.add(new MenuItem2("37", "Copyrights", "Copyrights information of this app.", R.drawable.copyrights, Color.rgb(107,109, 112)));
	      this.menuItems.add(new MenuItem2("7","Rate This App", "If you like this app, rate it 5 stars on Google Play", R.drawable.favorite, Color.rgb(159, 161, 165)));	      	      
		  this.menuItems.add(new MenuItem2("8","More Free English Apps", "Download more helpful apps from Example Studio team.", R.drawable.freeapps, Color.rgb(107, 109, 112)));
	  }
	  
	  /**
	   * If building the adapter throws, the exception is swallowed and the list stays empty.
	   */
	  private void setupAdapter()
	  {
		  try {
			this.adapter = new MenuAdapter(this, R.layout.row_menu, this.menuItems);
			this.menuList.setAdapter(this.adapter);
		} catch (Exception e) {
			
		}
	  }
	  
	  private void onMenuItemSelected()
	  {
		  if (this.selectedItem != null)
		  {
			  if (this.selectedItem.id == "501")
		      {
		    	  // Opening a market: URI needs an installed app that handles it; otherwise
		    	  // startActivity throws ActivityNotFoundException, which nothing here catches.
		    	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.americanenglish"));
		    	  startActivity(i);
		      }
			  else if (this.selectedItem.id == "502")
		      {
		    	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.englishkid"));
		    	  startActivity(i);
		      }
			  else if (this.selectedItem.id == "503" /* Check for updates */)
		      {
				  this.checkForUpdates();
		      }
			  
		      if (this.selectedItem.id == "504")
		      {
		    	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wordbuilder"));
		    	  startActivity(i);
		      }
		      else if (this.selectedItem.id == "8" /* More apps */)
		      {
		    	  Intent i = new Intent(Intent.ACTION_VIEW);
		          i.setData(Uri.parse("market://search?q=pub:Example Studio"));
		          startActivity(i);
		      }
		      else if (this.selectedItem.id == "7" /* Rate the app */)
		      {
		    	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.englishlisteningpractice"));
		    	  startActivity(i);
		      }
		      else if (this.selectedItem.id == "37" /* Copyrights */)
		      {
		    	  Intent intent = new Intent(this, CopyrightActivity.class);
				  startActivity(intent);
		      }
		  }
	  }
	  
	  /**
	   * Starts MainActivity without finishing this activity.
	   */
	  @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);  
        startActivity(intent);
    }
	  
	/**
	 * AsyncTask runs onPreExecute on the UI thread to create the dialog, then doInBackground on a
	 * worker thread to fill latestVersion. After that it runs onPostExecute, or onCancelled
	 * instead if cancel was called. Because of this order, the dialog already exists when either
	 * callback touches it.
	 */
	private class VersionCheckTask extends AsyncTask<String, String, String>
	{
		private AlertDialog dialog;
		/**
		 * Stays "0" until a response is parsed.
		 */
		protected String latestVersion = "0";
		
		/**
		 * The result argument is ignored; the check compares the installed versionName with
		 * latestVersion, ignoring case. Any difference enables UPDATE, even when the installed
		 * version is the newer one: installed "2.1" against "2.0" still says a new version is
		 * available. If the package lookup fails, AppUtils.defaultVersion is compared instead.
		 */
		protected void showResult(String result)
		{
			String currentversion = AppUtils.defaultVersion;
			try {
			    PackageInfo pInfo = MoreActivity.this.getPackageManager().getPackageInfo("com.ixtebex.englishlisteningpractice", 0);
			    currentversion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			    
			}
			
			if (!currentversion.equalsIgnoreCase(this.latestVersion))
			{
				this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				this.dialog.setMessage("A new version is available!");
			}
			else
			{
				this.dialog.setMessage("This version is up-to-date.");
				this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		}
		
		protected void reportProgress(String... progress)
		{
			
		}
		
		/**
		 * Applies timeoutMillis to both the connection and the read timeout. Every failure calls
		 * cancel(false), so the dialog shows the network error instead of a result. The method
		 * always returns null.
		 */
		@Override
    	protected String doInBackground(String... params) {
			
			try
			{
				int timeoutConnection = timeoutMillis;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	    
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = timeoutMillis;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("http://updates.example/americanenglish/elasversiontracking.php");
            
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        try {
				String response = httpClient.execute(httpPost, responseHandler);
				
				// Expects {"data":[{"row":"..."}]}, where row is itself JSON text holding "Ver",
				// so it is parsed a second time.
				JSONObject json = new JSONObject(response);
				JSONArray data = json.getJSONArray("data");
				JSONObject jsonobj = data.getJSONObject(0);
				String resultstr = jsonobj.getString("row");
				
				JSONObject result = new JSONObject(resultstr);
				
				this.latestVersion = result.getString("Ver");
			} catch (ClientProtocolException e) {
				cancel(false);
			} catch (IOException e) {
				cancel(false);
			}
	        		
			}
		catch (Exception e)
		{
			cancel(false);
		}
		
    		return null;
    	}
		
		@Override
		protected void onProgressUpdate(String... progress) {
	         this.reportProgress(progress);
	     }
		
		/**
		 * Replaces only the message; UPDATE stays disabled from onPreExecute.
		 */
		@Override
		protected void onCancelled()
		{
			this.dialog.setMessage("Network error. Try again later.");
		}
		
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
	     }
		
		/**
		 * The dialog is shown before getButton is called, because AlertDialog creates its buttons
		 * when it is shown. UPDATE stays disabled until a result arrives.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			this.dialog = new AlertDialog.Builder(MoreActivity.this)
			    .setTitle("Check for updates")
			    .setPositiveButton("UPDATE", 
			    new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int whichButton) {

			        openPlayStore();

			    }}).setNegativeButton("CLOSE", 
			    new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int whichButton) {

			        }}).setIcon(android.R.drawable.ic_dialog_dialer).create();
			
			this.dialog.setMessage("Checking...");
			this.dialog.show();
			this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}
	
	/**
	 * Used for both the connection and the socket timeout, in milliseconds (20 seconds).
	 */
	private int timeoutMillis = 20000;
	  
	  /**
	   * Creates a new task on each call because an AsyncTask instance can run only once.
	   */
	  private void checkForUpdates()
	  {
		  try
		  {
			  new VersionCheckTask().execute("");
		  }
		  catch (Exception e)
		  {
			  
		  }
	  }
	  
	  private void openPlayStore()
	  {
		  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.englishlisteningpractice"));
    	  startActivity(i);
	  }
	  
	  /**
	   * Same banner setup as the lesson list. The NoClassDefFoundError catch keeps the menu usable
	   * without the ads library, and the view is hidden only if it was created.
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
	   * menuList must be found and buildMenuItems run before setupAdapter, which uses both.
	   */
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_more);
	        AppUtils.init();
	        
	        this.menuList = (ListView) findViewById(R.id.lstList);
	        
	        this.buildMenuItems();
	        this.setupAdapter();
	        
	        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  	        MenuItem2 item = (MenuItem2) menuList.getItemAtPosition(position);
	  	        selectedItem = item;
	  	        onMenuItemSelected();
	  	      }
	  	    });
	        
	        setupAds();
	  }
	  
	  @Override
	  public void onDestroy() {
	    // The null check covers setupAds failing before the view was created; onResume and onPause
	    // do the same.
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
	  
	  public void gohome_click(View v)
	  {
		  Intent intent = new Intent(this, MainActivity.class);  
	       startActivity(intent);
	  }
	  
	  /**
	   * getView ignores convertView and inflates a fresh row for every real entry. For a null
	   * entry or one titled "-", it returns convertView as given.
	   */
	  private class MenuAdapter extends ArrayAdapter<MenuItem2> {

		    private ArrayList<MenuItem2> items;

		    public MenuAdapter(Context context, int textViewResourceId, ArrayList<MenuItem2> items) {
		      super(context, textViewResourceId, items);
		      this.items = items;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    MenuItem2 menuItem = items.get(position);
		    if (menuItem != null && !menuItem.title.equals("-")) {
		    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.row_menu, null);
		      TextView topText = (TextView) v.findViewById(R.id.toptext);
		            
		          topText.setText(menuItem.title);
		            
		            TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
		      
		            	bottomText.setText(menuItem.description);
		                      
		            ImageView image = (ImageView) v.findViewById(R.id.icon);
		        
		        	image.setImageResource(menuItem.iconRes);
		    }
		      return v;
		    }
		  }

	  /**
	   * Opens the dictionary dialog on top of this activity.
	   */
	  public void dict_click(View v)
	  {
		  DictionaryDialog dictDialog = new DictionaryDialog(MoreActivity.this, "");
		  dictDialog.show();
	  }
}
