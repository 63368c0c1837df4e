/*
 * Mutable holder that BlankClickSpan carries for each tappable blank: the answer and offsets are
 * public fields set by the constructor, and filled starts false and is the one field with setters.
 */
package app.chat;

/** One blank to fill: the answer and its start and end offsets in the text. */
public final class BlankData {

    public String answer;
    public int start;
    public int end;
    public boolean filled;

    public BlankData(String answer, int start, int end) {
        this.answer = answer;
        this.start = start;
        this.end = end;
    }

    public final String getText() {
        return this.answer;
    }

    public final String getWord() {
        return this.answer;
    }

    public final int getStartIndex() {
        return this.start;
    }

    public final int getEndIndex() {
        return this.end;
    }

    public final boolean isFilled() {
        return this.filled;
    }

    public final void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * isAnswered and setAnswered read and write the same filled flag as isFilled and setFilled, so
     * the two pairs can never disagree.
     */
    public final boolean isAnswered() {
        return this.filled;
    }

    public final void setAnswered(boolean answered) {
        this.filled = answered;
    }
}
