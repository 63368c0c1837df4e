/*
 * Pairs a name with an image name; both fields are final, so an instance never changes after
 * construction.
 */
package app.chat;

public final class NamedImage {

    private final String name;
    private final String imageName;

    public NamedImage(String name, String imageName) {
        this.name = name;
        this.imageName = imageName;
    }

    public final String getImageName() {
        return this.imageName;
    }

    public final String getName() {
        return this.name;
    }
}
