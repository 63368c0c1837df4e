/*
 * Immutable holder for one daily expression: id, title, meaning and examples are set once by the
 * constructor and exposed only through getters, and the examples arrive and stay as one unsplit
 * string.
 */
package app.chat;

public final class DailyExpression {

    private int id;
    private String title;
    private String meaning;
    private String examples;

    public DailyExpression(int id, String title, String meaning, String examples) {
        this.id = id;
        this.title = title;
        this.meaning = meaning;
        this.examples = examples;
    }

    public final int getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getMeaning() {
        return this.meaning;
    }

    // Examples are separated by '#'.
    public final String getExamples() {
        return this.examples;
    }
}
