/*
 * Holds one irregular verb with five forms (base, past simple, past participle, third person,
 * gerund), a definition and one audio URL per form. Every field is public and mutable and is also
 * read through an accessor. Several accessors are aliases: getWord and infinitive both return the
 * base form, and getQuestionHtml returns the definition.
 */
package app.chat;

public final class IrregularVerb {

    public String baseForm;
    public String pastSimple;
    public String pastParticiple;
    public String thirdPerson;
    public String gerund;
    public String definition;
    public String baseFormAudio;
    public String pastSimpleAudio;
    public String pastParticipleAudio;
    public String thirdPersonAudio;
    public String gerundAudio;

    /**
     * Arguments map onto the fields in order: the five forms, the definition, then the five audio
     * URLs in the same form order, so swapping two neighbouring strings silently swaps the forms.
     */
    public IrregularVerb(int id, String baseForm, String pastSimple, String pastPart, String person3rd, String gerund,
                         String definition, String baseFormAudioUrl, String pastSimpleAudioUrl,
                         String pastParticipleAudioUrl, String person3rdAudioUrl, String gerundAudioUrl) {
        this.baseForm = baseForm;
        this.pastSimple = pastSimple;
        this.pastParticiple = pastPart;
        this.thirdPerson = person3rd;
        this.gerund = gerund;
        this.definition = definition;
        this.baseFormAudio = baseFormAudioUrl;
        this.pastSimpleAudio = pastSimpleAudioUrl;
        this.pastParticipleAudio = pastParticipleAudioUrl;
        this.thirdPersonAudio = person3rdAudioUrl;
        this.gerundAudio = gerundAudioUrl;
    }

    public final String getWord() {
        return this.baseForm;
    }

    public final String getQuestionHtml() {
        return this.definition;
    }

    public final String infinitive() {
        return this.baseForm;
    }

    public final String pastSimple() {
        return this.pastSimple;
    }

    public final String pastParticiple() {
        return this.pastParticiple;
    }

    public final String thirdPerson() {
        return this.thirdPerson;
    }

    // Present participle (the Gerund column).
    public final String pp() {
        return this.gerund;
    }

    /**
     * Each audio accessor returns the URL the constructor took for the matching form; for example,
     * ppAudio pairs with pp and returns the gerund audio.
     */
    public final String infinitiveAudio() {
        return this.baseFormAudio;
    }

    public final String pastSimpleAudio() {
        return this.pastSimpleAudio;
    }

    public final String pastParticipleAudio() {
        return this.pastParticipleAudio;
    }

    public final String thirdPersonAudio() {
        return this.thirdPersonAudio;
    }

    public final String ppAudio() {
        return this.gerundAudio;
    }
}
