/*
 * Holds one article's id, title, content, description and a total count, all set once in the
 * constructor and read through getters.
 */
package app.chat;

public final class Article {

    private int id;
    private String title;
    private String content;
    private String description;
    private int total;

    /**
     * Takes every value as given; no argument is checked, so any of the strings may be null.
     */
    public Article(int id, String title, String content, String description, int total) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.description = description;
        this.total = total;
    }

    public final int getId() {
        return this.id;
    }

    public final int getTotal() {
        return this.total;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getTitle() {
        return this.title;
    }
}
