/*
 * Shows one idiom or phrase entry with its description and example, and lets the user mark it as a
 * favorite and step to the next or previous entry. The launching intent supplies ROWID, TableName
 * and the entry's name, description and example. TableName idiomlist selects the idiom path, which
 * loads the idiom list from the words database and finds this entry's position in it.
 * buildExampleText renders both the first display and later steps through showEntry. Favorite
 * changes go to the database and are copied into the in-memory entry.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.chat.AppSettings;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

public class DetailActivity extends Activity {
    private TextView nameView;
    private TextView exampleView;
    private ImageButton favoriteButton;
    /**
     * Idiom list loaded by loadEntry on the idiom path; index is a position in it.
     */
    private ArrayList<Idiom2> idioms;
    private ArrayList<Idiom> phrases;
    /**
     * Position of the shown entry in its list; next and previous wrap it at both ends.
     */
    private int index;
    /**
     * Database row of the shown entry, used when toggling the favorite; it starts from the ROWID
     * extra and is then updated by showEntry.
     */
    private int rowId;
    private boolean isIdiom=false;
    private AdView adView;

    /**
     * Turns the stored markers into HTML. **newline** becomes <br> in both parts, ^^^ also becomes
     * a break in the example, and an o right after a break becomes a blue bullet. For example,
     * "Hi^^^oGo" becomes "Hi<br><font color='blue'>&#9679;</font>Go". The example is appended in
     * italics under a bold, coloured Example heading.
     */
    private Spanned buildExampleText(String description, String example){
        description = description.trim().replace("**newline**","<br>");
        example = example.trim().replace("^^^","**newline**").replace("**newline**","<br>");

        example = example.replace("<br>o","<br><font color='blue'>&#9679;</font>");

        String exampleDetail="<br><br><b><font color='#1f8a13'>Example</font></b><br><i>" + example +"</i>";
        return Html.fromHtml(description+ exampleDetail);
    }
    /**
     * Fills the views from the intent extras. On the idiom path it loads the idiom list and sets
     * index to the entry whose rowId equals ROWID; index stays 0 if none matches. Any exception is
     * swallowed.
     */
    private void loadEntry() {
        try {
            nameView = findViewById(R.id.txtName);
            exampleView = findViewById(R.id.txtExample);
            nameView.setText(getIntent().getExtras().getString("IdiomName"));
            exampleView.setText(buildExampleText(getIntent().getExtras().getString("IdiomDesc"), getIntent().getExtras().getString("IdiomEx")));
            if(isIdiom) {
                idioms = AppSettings.INSTANCE.getWordsDb().getIdioms("");
                for (int i = 0; i < idioms.size(); i++) {
                    if (idioms.get(i).rowId == getIntent().getExtras().getInt("ROWID")) {
                        index = i;
                        break;
                    }
                }
            }
        } catch (Exception ex) {}
    }
    /**
     * Only the argument for the current path is read, so the other may be null. It sets rowId so a
     * later favorite toggle targets the entry now shown, and sets the button's tag and icon from
     * the entry's favorite string, where "1" in any case means favorite.
     */
    private void showEntry(Idiom2 pIdiom2, Idiom pIdiom) {

        if(isIdiom) {
            rowId = pIdiom2.rowId;
            nameView.setText(pIdiom2.getName());
            exampleView.setText(buildExampleText(pIdiom2.getDescription(),pIdiom2.getExample()));
            if(pIdiom2.favorite.equalsIgnoreCase("1")){
                favoriteButton.setTag("1");
                favoriteButton.setImageResource(R.drawable.favorite);
            }else{
                favoriteButton.setTag("0");
                favoriteButton.setImageResource(R.drawable.infavorite);
            }
        }else{
            rowId = pIdiom.id;
            nameView.setText(pIdiom.name);
            exampleView.setText(buildExampleText(pIdiom.description, pIdiom.example));
            if(pIdiom.favorite.equalsIgnoreCase("1")){
                favoriteButton.setTag("1");
                favoriteButton.setImageResource(R.drawable.favorite);
            }else{
                favoriteButton.setTag("0");
                favoriteButton.setImageResource(R.drawable.infavorite);
            }
        }
    }
    /**
     * Keeps the in-memory list in step with the database, so stepping back to this entry shows the
     * new state.
     */
    private void setFavoriteFlag(String pFlag) {
        if(isIdiom) {
            idioms.get(index).favorite = pFlag;
        }else{
            phrases.get(index).favorite = pFlag;
        }
    }

    /**
     * Same banner setup as the other screens but with AdSize.SMART_BANNER and this layout's
     * container; any failure hides the banner.
     */
    private void loadAd(){
        try{
            LinearLayout layout = findViewById(R.id.adViewContainerDetail);
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.SMART_BANNER);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    DetailActivity.this.adView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DetailActivity.this.adView.setVisibility(View.GONE);
                }
            });
            this.adView.setVisibility(View.VISIBLE);
            layout.addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }
        catch(NoClassDefFoundError ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_detail);
        // Initial rowId from the intent; favorite_click uses it until showEntry replaces it.
        rowId = getIntent().getExtras().getInt("ROWID");
        // Opens the database before any words database call below.
        AppSettings.INSTANCE.initFixedDb(this);
        // A missing TableName extra makes this call throw; only idiomlist, in any case, selects
        // the idiom path.
        if(getIntent().getExtras().getString("TableName").equalsIgnoreCase("idiomlist")){
            isIdiom=true;
        }else{
            isIdiom=false;
        }
        favoriteButton = findViewById(R.id.imgFavorite);
        // The initial favorite state comes straight from the database for this table and row, and
        // is kept in the button's tag as "1" or "0".
        if(AppSettings.INSTANCE.getWordsDb().getFavorite(getIntent().getExtras().getString("TableName"),getIntent().getExtras().getInt("ROWID")).equalsIgnoreCase("1")){
            favoriteButton.setTag("1");
            favoriteButton.setImageResource(R.drawable.favorite);
        }else{
            favoriteButton.setTag("0");
            favoriteButton.setImageResource(R.drawable.infavorite);
        }
        // loadEntry must run after isIdiom is set, because isIdiom decides whether it loads the
        // idiom list.
        loadEntry();
        loadAd();
    }

    @Override
    public void onDestroy() {
        // adView stays null when loadAd failed before creating it, hence the null checks in the
        // lifecycle methods.
        if( adView!=null ){
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if( adView!=null ){
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if( adView!=null ){
            adView.resume();
        }
    }
    /**
     * The tag holds the current state, so a tap flips it: the icon, the tag, the database row and
     * the in-memory entry all take the opposite value.
     */
    public void favorite_click(View v){
        String tablename = getIntent().getExtras().getString("TableName");
        if(v.getTag().toString().equalsIgnoreCase("1")){
            ((ImageButton) v).setImageResource(R.drawable.infavorite);
            v.setTag("0");
            AppSettings.INSTANCE.getWordsDb().setFavorite(tablename, rowId, false);
            setFavoriteFlag("0");

        }else{
            ((ImageButton) v).setImageResource(R.drawable.favorite);
            v.setTag("1");
            AppSettings.INSTANCE.getWordsDb().setFavorite(tablename, rowId, true);
            setFavoriteFlag("1");
        }
    }
    /**
     * Opens the Home3VC screen and leaves this one on the back stack.
     */
    public void goMainClick(View v){
        Intent mainIntent = new Intent(this,Home3VC.class);
        startActivity(mainIntent);
    }
    /**
     * Wraps at both ends: with 5 idioms, index 4 goes to 0 here, and previous_click takes 0 to 4.
     */
    public void next_click(View view){
        if(isIdiom) {
            if (index < idioms.size() - 1) {
                index++;
            } else {
                index = 0;
            }
            showEntry(idioms.get(index), null);
        }
        else{
            if(index < phrases.size()-1) {
                index++;
            }
            else {
                index = 0;
            }
            showEntry(null, phrases.get(index));
        }
    }
    public void previous_click(View view){
        if(isIdiom) {
            if (index > 0) {
                index--;
            } else {
                index = idioms.size() - 1;
            }
            showEntry(idioms.get(index), null);
        }else{
            if(index > 0) {
                index--;
            }
            else {
                index = phrases.size()-1;
            }
            showEntry(null, phrases.get(index));
        }
    }
}
