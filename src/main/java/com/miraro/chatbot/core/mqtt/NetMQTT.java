/*
 * Owns the single Paho client used for the chat link. connect replaces any previous client with a
 * new one and connects asynchronously. ABKCPMqttHelper later publishes and logs out through
 * getClient. The state shared with ABKCPMqtt is its host, its port and its connected flag.
 */
package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.mqtt.ABKCPMqtt;
import com.miraro.chatbot.utils.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The MQTT connection, over the Eclipse Paho client. */
public class NetMQTT {
    private static final NetMQTT instance = new NetMQTT();
    private MqttAsyncClient client;

    public static NetMQTT getInstance() {
        return instance;
    }

    /** The client of the latest connect, or null before the first one. */
    public MqttAsyncClient getClient() {
        return client;
    }

    /**
     * Starts connecting to the broker at ABKCPMqtt's host and port (the system properties
     * chat.mqtt.host and chat.mqtt.port replace them); ABKCPMqtt.connected becomes true when the
     * broker accepts; the previous client is ended and closed first. Returns the topics of this
     * client. vipChat does not change the connection.
     */
    public TopicInfo connect(boolean vipChat) {
        String host = System.getProperty("chat.mqtt.host", ABKCPMqtt.mKcpIp);
        int port = Integer.getInteger("chat.mqtt.port", ABKCPMqtt.mPort);
        // A new id is made on each call, so the returned topic changes with every connect.
        String clientId = MqttAsyncClient.generateClientId();
        if (client != null) {
            try {
                if (client.isConnected()) {
                    // Blocks until the broker disconnect completes, because Paho's close fails on
                    // a client that is still connected.
                    client.disconnect().waitForCompletion();
                }
                client.close();
            } catch (MqttException e) {
                // A failed close is only logged, and the new client is built anyway.
                Log.o().out1("Elva mqtt close failed: " + e);
            }
        }
        try {
            client = new MqttAsyncClient("tcp://" + host + ":" + port, clientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session, the broker keeps no subscriptions or queued messages from an
            // earlier session.
            options.setCleanSession(true);
            // Returns at once, and the listener runs later on a Paho thread.
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Log.o().out1("Elva mqtt connected to " + host + ":" + port);
                    // This method only sets the flag on success, so a failure leaves it as it was.
                    ABKCPMqtt.connected = true;
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Log.o().out1("Elva mqtt connect failed: " + e);
                }
            });
        } catch (MqttException e) {
            Log.o().out1("Elva mqtt connect failed: " + e);
        }
        // Returned before the connection completes, and even when creating the client failed.
        return new TopicInfo("chat/" + clientId);
    }
}
