/*
 * Immutable holder for one phrasal verb whose accessors rename the stored columns: getVerb and
 * getPhrase both return usage, getMeaning returns typical, and getExample returns sound.
 */
package app.chat;

/** One phrasal_verbs.lst row: id|usage|typical|sound|pos. */
public final class PhrasalVerb {

    private int id;
    private String usage;
    private String typical;
    private String sound;

    public PhrasalVerb(int id, String usage, String typical, String sound, String flag) {
        this.id = id;
        this.usage = usage;
        this.typical = typical;
        this.sound = sound;
    }

    public final int getId() {
        return this.id;
    }

    public final String getVerb() {
        return this.usage;
    }

    public final String getPhrase() {
        return this.usage;
    }

    public final String getMeaning() {
        return this.typical;
    }

    public final String getExample() {
        return this.sound;
    }
}
