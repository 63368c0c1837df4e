package app.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class QuestionSpan extends ClickableSpan {

    private String text;
    private String questionNumber;
    private BlankData target;
    private int index;
    private int color;

    public QuestionSpan(BlankData target, String questionNumber, int index) {
        this.target = target;
        this.questionNumber = questionNumber;
        this.index = index;
        // The text starts as an empty string, so getText returns null only after setText(null).
        this.text = "";
        // Opaque blue is used until setColor is called.
        this.color = Color.BLUE;
    }

    public final int getIndex() {
        return this.index;
    }

    public final BlankData getTarget() {
        return this.target;
    }

    public final String getText() {
        return this.text;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass sets the link colour and underline first. The colour set next replaces
        // its link colour.
        super.updateDrawState(ds);
        ds.setColor(this.color);
        // create keeps the paint's current family and changes only its style.
        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
    }
}
