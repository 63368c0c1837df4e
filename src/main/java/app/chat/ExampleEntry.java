/*
 * Holds an id and an example string set once in the constructor; with no setters, both stay fixed.
 */
package app.chat;

public final class ExampleEntry {

    private int id;
    private String example;

    public ExampleEntry(int id, String example) {
        this.id = id;
        this.example = example;
    }

    public final String getExample() {
        return this.example;
    }

    public final int getId() {
        return this.id;
    }
}
