/*
 * Holds a numeric code with a pronunciation character string and a group string, all set once in
 * the constructor and read through getters.
 */
package app.chat;

public final class PhonemeGroup {

    private int code;
    private String pronunciationChar;
    private String group;

    public PhonemeGroup(int code, String PronunciationChar, String Group) {
        this.code = code;
        this.pronunciationChar = PronunciationChar;
        this.group = Group;
    }

    public final String getGroup() {
        return this.group;
    }

    public final String getPronunciationChar() {
        return this.pronunciationChar;
    }

    public final int getCode() {
        return this.code;
    }
}
