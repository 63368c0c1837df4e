/*
 * Holds one selectable language: the display name and id do not change after construction, and
 * selected is an int, not a boolean, and is the only field with a setter.
 */
package app.chat;

public final class Language {

    private String language;
    private String langId;
    private int selected;

    public Language(String language, String langId, int selected) {
        this.language = language;
        this.langId = langId;
        this.selected = selected;
    }

    public final String name() {
        return this.language;
    }

    public final String id() {
        return this.langId;
    }

    public final int selected() {
        return this.selected;
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }
}
