package app.chat;

import android.text.style.ClickableSpan;

/** A tappable blank; subclasses decide what a tap does. */
public abstract class BlankClickSpan extends ClickableSpan {

    private final BlankData blankData;

    public BlankClickSpan(BlankData blankData) {
        this.blankData = blankData;
    }

    public final BlankData getBlankData() {
        return this.blankData;
    }
}
