/*
 * Holds one word's progress through a session as independent boolean flags, all false after
 * construction. The stage accessors are aliases of the numbered pass flags, so
 * setTranslationDone(true) makes isPass1 true; pass5, selected and the two phase flags have no
 * alias. duplicate returns a separate object with the same flag values, so changing the copy's
 * flags leaves the original as it was.
 */
package app.vocab;

/**
 * A word and its definition (meaning) in a learning session. The stage flags are the stored pass
 * flags: translation = pass1, English = pass2, listening = pass3, spelling = pass4. The phase flags
 * belong to the quick test and are not stored.
 */
public final class VocabWord {

    private String word;
    private String definition;
    private boolean pass1;
    private boolean pass2;
    private boolean pass3;
    private boolean pass4;
    private boolean pass5;
    private boolean selected;
    private boolean phaseOneLearned;
    private boolean phaseTwoLearned;

    public VocabWord(String word, String definition) {
        this.word = word;
        this.definition = definition;
    }

    public final String getWord() {
        return this.word;
    }

    public final String getDefinition() {
        return this.definition;
    }

    /**
     * getMeaning and getDefinition return the same definition string.
     */
    public final String getMeaning() {
        return this.definition;
    }

    /**
     * Copies all ten fields. word and definition become shared String references, which is enough
     * because Strings cannot change, and the flags are copied by value.
     */
    public final VocabWord duplicate() {
        VocabWord copy = new VocabWord(this.word, this.definition);
        copy.pass1 = this.pass1;
        copy.pass2 = this.pass2;
        copy.pass3 = this.pass3;
        copy.pass4 = this.pass4;
        copy.pass5 = this.pass5;
        copy.selected = this.selected;
        copy.phaseOneLearned = this.phaseOneLearned;
        copy.phaseTwoLearned = this.phaseTwoLearned;
        return copy;
    }

    public final boolean isPass1() {
        return this.pass1;
    }

    public final void setPass1(boolean pass) {
        this.pass1 = pass;
    }

    public final boolean isPass2() {
        return this.pass2;
    }

    public final void setPass2(boolean pass) {
        this.pass2 = pass;
    }

    public final boolean isPass3() {
        return this.pass3;
    }

    public final void setPass3(boolean pass) {
        this.pass3 = pass;
    }

    public final boolean isPass4() {
        return this.pass4;
    }

    public final void setPass4(boolean pass) {
        this.pass4 = pass;
    }

    /**
     * pass5 has no stage name and is read and written only through these two methods and
     * duplicate.
     */
    public final boolean isPass5() {
        return this.pass5;
    }

    public final void setPass5(boolean pass) {
        this.pass5 = pass;
    }

    public final boolean isTranslationDone() {
        return this.pass1;
    }

    public final void setTranslationDone(boolean done) {
        this.pass1 = done;
    }

    public final boolean isEnglishDone() {
        return this.pass2;
    }

    public final void setEnglishDone(boolean done) {
        this.pass2 = done;
    }

    public final boolean isListenDone() {
        return this.pass3;
    }

    public final void setListenDone(boolean done) {
        this.pass3 = done;
    }

    /**
     * Spelling has only a reader alias; its flag is written through setPass4.
     */
    public final boolean isSpellingDone() {
        return this.pass4;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The two phase flags are independent: setting phase two does not set phase one.
     */
    public final boolean isPhaseOneLearned() {
        return this.phaseOneLearned;
    }

    public final void setPhaseOneLearned(boolean learned) {
        this.phaseOneLearned = learned;
    }

    public final boolean isPhaseTwoLearned() {
        return this.phaseTwoLearned;
    }

    public final void setPhaseTwoLearned(boolean learned) {
        this.phaseTwoLearned = learned;
    }
}
