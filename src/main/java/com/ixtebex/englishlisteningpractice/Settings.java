/*
 * Shows app settings as a list whose rows refreshList rebuilds from buildSettingItems.
 * SettingsAdapter fills each row's description according to the item's key. The "del" row reports
 * the size of the data folder on external storage, and the "stream" row describes the streaming
 * toggle based on its title. Tapping a "stream" row flips AppUtils.streamingSetting, saves it and
 * refreshes the list, while taps on other rows do nothing.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Settings extends Activity {
 
    private ListView listView;

    private void toggleStreaming()
    {
    	//toggles streaming
    	AppUtils.streamingSetting = !AppUtils.streamingSetting;
    	// Saved right away so the new value survives the activity closing; refreshList then
    	// redraws the rows.
    	AppUtils.saveSettings(this);
    	refreshList();
    }
    
    private void refreshList()
    {
    	// A new adapter is built each time, so every row is redrawn rather than relying on the
    	// list view to notice changes.
    	ArrayList<SettingItem> listSettings = buildSettingItems();
        SettingsAdapter adapter = new SettingsAdapter(this, R.layout.setting_row, listSettings);
        listView.setAdapter(adapter);
    }
    
    private ArrayList<SettingItem> buildSettingItems() {
        ArrayList<SettingItem> listSettings = new ArrayList<SettingItem>();
        
        //build setting items
        listSettings.add(new SettingItem("del", "Offline data", "Current offline data size: "));
        
        return listSettings;
      }
      
    
    private class SettingsAdapter extends ArrayAdapter<SettingItem> {

        private ArrayList<SettingItem> items;

        public SettingsAdapter(Context context, int textViewResourceId, ArrayList<SettingItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.setting_row, null);
                }
                SettingItem i = items.get(position);
                if (i != null) {
                        TextView title = (TextView) v.findViewById(R.id.txtTitle);
                        TextView desc = (TextView) v.findViewById(R.id.txtDesc);
                        
                        title.setText(i.title);
                        
                        //the description depends on the setting type and value
                        if (i.key.equalsIgnoreCase("del"))
                        {
                        	
                        	// The folder size is measured again on every draw of this row, using
                        	// AppUtils.dataFolder under the external storage root.
                        	desc.setText("Offline data size: " + AppUtils.formatSize(AppUtils.getFolderSize(new File(Environment.getExternalStorageDirectory().toString() +"/"+ AppUtils.dataFolder)),true));
                        }
                        else if (i.key.equalsIgnoreCase("stream"))
                        {
                        	// The streaming row's description is chosen by comparing its title
                        	// text case-insensitively, not by reading AppUtils.streamingSetting.
                        	if (i.title.equalsIgnoreCase("audio streaming disabled"))
                        	{
                        		desc.setText("Tap to enable audio streaming. Download audio for the first time and you'll be able to listen offline in the future.");
                        	}
                        	else
                        	{
                        		desc.setText("Tap to disable audio streaming. You have to download audio to sdcard before listening.");
                        	}
                        }
                }
                return v;
        }

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		
		listView = (ListView) findViewById(R.id.lstSettings);
        // A transparent cache colour hint stops the list background from being painted a solid
        // colour while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
 
        refreshList();
        
        //Event for item clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
              final SettingItem item = (SettingItem) listView.getItemAtPosition(position);
              
              //figure out which setting was clicked
              if (!item.key.equalsIgnoreCase("del") && item.key.equalsIgnoreCase("stream"))
              {
            	  toggleStreaming();
              }
                
            }

        });

	}

    
}
