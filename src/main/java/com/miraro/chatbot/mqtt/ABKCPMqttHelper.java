/*
 * Acts on the client that NetMQTT.connect made, read afresh on each call, so calls made after a
 * reconnect use the new client. Failures are only logged.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.Log;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.nio.charset.StandardCharsets;

/** Publishing and logging out over NetMQTT's Paho client. */
public class ABKCPMqttHelper {
    /** The transport ABKCPMqtt asked for; 1 is MQTT. */
    public static int mqttType;
    private static final ABKCPMqttHelper instance = new ABKCPMqttHelper();

    public static ABKCPMqttHelper getInstance() {
        return instance;
    }

    /**
     * Nothing to do: the connection state comes from Paho's connect listener in NetMQTT, no status
     * task is run.
     */
    public void cancelRunConnStatusTask() {
    }

    /**
     * Ends the session: disconnects from the broker and closes the client. Nothing is subscribed,
     * so the topics need no unsubscribe.
     */
    public void kcpMqttLogout(String clientTopic, String normalTopic) {
        MqttAsyncClient client = NetMQTT.getInstance().getClient();
        try {
            // Waits for the disconnect to finish before close, because Paho refuses to close a
            // connected client.
            client.disconnect().waitForCompletion();
            client.close();
        } catch (MqttException e) {
            Log.o().out1("Elva mqtt logout failed: " + e);
        }
    }

    /** Publishes the JSON text on the topic (QoS 1). */
    public void kcpMqttSendMsg(String topic, String json) {
        try {
            // QoS 1 delivers at least once, so the receiver may see a command twice. Retained is
            // false, so late subscribers do not get it.
            NetMQTT.getInstance().getClient().publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            Log.o().out1("Elva mqtt send failed: " + e);
        }
    }
}
