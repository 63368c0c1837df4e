/*
 * Shows one pronunciation lesson, picked by the "ProID" extra, and makes every brace-wrapped word
 * in its text tappable. onCreate finds the views, and loadPhonemics reads "phonemic/<id>.o.txt".
 * It passes the text through applyLinks to buildClickableText, which first reformats it with
 * formatEntries for two lesson ids. Tapping a span calls playAudio, which maps the word to an mp3
 * in the app's data folder on external storage and plays it. The player is kept in a field so
 * onDestroy can release it.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class PronunciationOthersActivity extends Activity {

    private TextView titleView;
    private TextView contentView;
    /**
     * Player for the latest tap: a new tap replaces it, the completion listener clears it, and
     * onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    private AdView adView;

    private String applyLinks(String text, TextView targetView) {
        // Without this movement method the TextView does not deliver taps to ClickableSpans; the
        // SPANNABLE buffer type keeps the spans.
        targetView.setMovementMethod(LinkMovementMethod.getInstance());
        targetView.setText(buildClickableText(text), TextView.BufferType.SPANNABLE);
        return "";
    }

    /**
     * The banner starts visible and the listener hides it if loading fails. NoClassDefFoundError
     * is an Error, so catch (Exception) would miss it; the separate clause keeps the screen
     * working without the ads library.
     */
    private void setupAds() {
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
            container.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    private void loadPhonemics(int id) {
        try {
            // Missing extras or an unreadable file are swallowed, leaving the views as they were.
            titleView.setText(getIntent().getExtras().getString("Title"));
            String content = AppUtils.readTextFile(this, "phonemic/" + id + ".o.txt");
            applyLinks(content, contentView);
        } catch (Exception ex) {
            // ignore
        }
    }

    private void playAudio(String word) {
        try {
            // Strips braces and commas and turns hyphens into spaces, e.g. "{Good-bye,}" becomes
            // "Good bye" and then "good bye.mp3".
            String clean = word.replace("{", "").replace("}", "").replace(",", "").replace("-", " ");
            // One trailing period is dropped, so "{etc.}" looks up "etc.mp3".
            String fileName = clean.endsWith(".") ? clean.substring(0, clean.length() - 1) : clean;
            fileName = fileName.trim().toLowerCase() + ".mp3";
            // The word rendezvous is looked up under the file name rendevouz.mp3.
            if ("rendezvous.mp3".equalsIgnoreCase(fileName)) {
                fileName = "rendevouz.mp3";
            }
            // If no file exists for the word, the tap does nothing.
            if (new File(getAudioPath(fileName)).exists()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setLooping(false);
                mediaPlayer.setDataSource(getAudioPath(fileName));
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Clears the field only if it still points at this player, so a newer player
                // started by a later tap is left alone.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            mp.release();
                        }
                        if (mp == mediaPlayer) {
                            mediaPlayer = null;
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // A failure while preparing or starting releases the player so it does not keep
            // holding native resources.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    private String getAudioPath(String fileName) {
        return Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.dataFolder + "/c/" + fileName;
    }

    /**
     * Wraps each comma-separated item of a "label: a, b" line in braces, e.g. "Stress: photo,
     * photograph" becomes "Stress: {photo}, {photograph}". Lines with no colon, or a colon at
     * position 0, are copied unchanged.
     */
    private String formatEntries(String content) {
        String[] lines = content.split("\\n");
        String output = "";
        for (String line : lines) {
            if (line.indexOf(":") > 0) {
                String right = line.substring(line.indexOf(":") + 1).trim();
                String left = line.substring(0, line.indexOf(":"));
                String[] parts = right.split(",");
                int count = parts.length;
                String braced = "";
                for (int i = 0; i < count; i++) {
                    braced += "{" + parts[i].trim() + "}, ";
                }
                // Trimming drops the trailing space, and the substring below then drops the last
                // comma.
                braced = braced.trim();
                String entry = left + ": " + braced.substring(0, braced.length() - 1);
                output += entry + "\n";
            } else {
                output += line + "\n";
            }
        }
        // Removes the final newline; empty content gives an empty string.
        return output.substring(0, output.length() - 1);
    }

    private SpannableStringBuilder buildClickableText(String content) {
        int id = getIntent().getExtras().getInt("ProID");
        // For these two ids, old braces and the br and b tags are stripped, and formatEntries
        // rebuilds the braces from the label lines.
        if (id == 40 || id == 41) {
            content = content.replace("{", "").replace("}", "").replace("<br>", "").replace("<b>", "").replace("</b>", "");
            content = formatEntries(content);
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);
        int start = content.indexOf("{");
        int end;
        while (start != -1) {
            // Offsets come from the unchanged content string. They stay valid because each
            // replacement swaps both braces for spaces without changing the length, so "{cat}"
            // becomes " cat " at the same positions.
            end = content.indexOf("}", start) + 1;
            final String word = content.substring(start, end);
            spannable = spannable.replace(start, end, word.replace("{", " ").replace("}", " "));
            // The span keeps the braced word, and playAudio strips the braces itself. This
            // subclass plays audio on tap instead of showing the message box.
            spannable.setSpan(new ClickableWord(word) {
                @Override
                public void onClick(View widget) {
                    playAudio(word);
                }
            }, start, end, 0);
            start = content.indexOf("{", end);
        }
        return spannable;
    }

    /**
     * By default a tap shows the word in a message. It is drawn black with no underline, so it
     * looks like the surrounding text.
     */
    class ClickableWord extends ClickableSpan {
        private String word;

        public ClickableWord(String word) {
            this.word = word;
        }

        @Override
        public void onClick(View widget) {
            AppUtils.showMessage(PronunciationOthersActivity.this, word);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.BLACK);
            ds.setUnderlineText(false);
        }
    }

    public void imgBack_click(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pronounceothers);

        AppUtils.init();
        titleView = (TextView) findViewById(R.id.txtTitle);
        contentView = (TextView) findViewById(R.id.txtContent);
        // Runs after the views are found because it writes into them.
        loadPhonemics(getIntent().getExtras().getInt("ProID"));
        setupAds();
    }

    @Override
    public void onDestroy() {
        // Null-checked because setupAds may fail before creating the ad view.
        if (adView != null) {
            adView.c();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.a();
        }
    }
}
