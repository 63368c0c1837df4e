/*
 * Holds one lesson row plus per-row state such as position, progress text and status flags. id,
 * title, content and audioUrl are public, and the other fields are private with accessors; the
 * flags read, fileChecked, downloaded, passedTest and shown all start false. The two constructors
 * fill different fields: the 7-argument form sets topic and level separately, while the 5-argument
 * form leaves topic at 0.
 */
package app.chat;

/**
 * One lesson, story, essay or idiom row. The content and the file path are one value: the
 * 7-argument constructor takes it as the file path, the 5-argument one as the content.
 */
public class Lesson {

    public int id;
    public String title;
    public String content;
    public String audioUrl;
    private int topic;
    private int lessonType;
    private int level;
    private int category;
    /**
     * description and progressText start as empty strings, not null, so getSubtitle and
     * getProgressText return "" until they are set; openedContent stays null until
     * setOpenedContent runs.
     */
    private String description = "";
    private int position;
    private String progressText = "";
    private boolean read;
    private boolean fileChecked;
    private boolean downloaded;
    private boolean passedTest;
    private boolean shown;
    private String openedContent;

    public Lesson(int id, String title, int topic, String audioUrl, String filePath, int lessonType, int level) {
        this.id = id;
        this.title = title;
        this.topic = topic;
        this.audioUrl = audioUrl;
        this.content = filePath;
        this.lessonType = lessonType;
        this.level = level;
    }

    // The last value is the lesson type (9 = idiom) and is also read back as the level.
    public Lesson(int id, String title, String content, String audioUrl, int lessonType) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.audioUrl = audioUrl;
        this.lessonType = lessonType;
        this.level = lessonType;
    }

    /**
     * setTitle writes the public title field, so a direct write and this setter do the same thing.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getFilePath() {
        return this.content;
    }

    public final void setFilePath(String filePath) {
        this.content = filePath;
    }

    public final int getTopic() {
        return this.topic;
    }

    public final int getLessonType() {
        return this.lessonType;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * setLevel overwrites the level however it was set, including the copy of the lesson type made
     * by the 5-argument constructor, while getLessonType keeps the original value.
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getCategory() {
        return this.category;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * getSubtitle is the reader for setDescription; no getter is named after the description
     * itself.
     */
    public final String getSubtitle() {
        return this.description;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final String getProgressText() {
        return this.progressText;
    }

    public final void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public final boolean isRead() {
        return this.read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    public final boolean isFileChecked() {
        return this.fileChecked;
    }

    public final void setFileChecked(boolean fileChecked) {
        this.fileChecked = fileChecked;
    }

    public final boolean isDownloaded() {
        return this.downloaded;
    }

    public final void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public final boolean getPassedTest() {
        return this.passedTest;
    }

    public final void setPassedTest(boolean passedTest) {
        this.passedTest = passedTest;
    }

    public final boolean getShown() {
        return this.shown;
    }

    public final void setShown(boolean shown) {
        this.shown = shown;
    }

    public final String getOpenedContent() {
        return this.openedContent;
    }

    public final void setOpenedContent(String openedContent) {
        this.openedContent = openedContent;
    }

    // Conversation images are named by lesson id.
    public final String imageName() {
        // For id 42 this returns "42", with no extension added.
        return String.valueOf(this.id);
    }
}
