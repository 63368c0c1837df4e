/*
 * Wraps one topic name string, set in the constructor and read through getTopicName.
 */
package app.chat;

public final class Topic {

    private String topicName;

    public Topic(String topicName) {
        this.topicName = topicName;
    }

    public final String getTopicName() {
        return this.topicName;
    }
}
