/*
 * Pairs a VocabWord with a list of answer strings, both fixed at construction.
 */
package app.chat;

import java.util.ArrayList;

import app.vocab.VocabWord;

public final class AnswerSet {

    private VocabWord vocab;
    private ArrayList<String> answers;
    private boolean done;

    public AnswerSet(VocabWord vocab, ArrayList<String> answers_def) {
        this.vocab = vocab;
        // The list is stored, not copied, so later changes made by the caller show through
        // getAnswers.
        this.answers = answers_def;
        this.done = false;
    }

    public final ArrayList<String> getAnswers() {
        return this.answers;
    }

    public final VocabWord getVocab() {
        return this.vocab;
    }
}
