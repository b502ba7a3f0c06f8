/*
 * Holds one topic name fixed at construction; NetMQTT.connect builds it from the client id.
 */
package com.miraro.chatbot.core.mqtt;

public class TopicInfo {
    private final String clientNormalTopic;

    public TopicInfo(String clientNormalTopic) {
        this.clientNormalTopic = clientNormalTopic;
    }

    /** The topic under which this client publishes its commands. */
    public String getClientNormalTopic() {
        return clientNormalTopic;
    }
}
