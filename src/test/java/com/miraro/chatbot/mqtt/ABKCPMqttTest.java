/*
 * Runs the chat MQTT client against a Moquette broker started inside the test. It also runs a
 * wildcard subscriber that records every publish as "topic payload". The first test connects
 * through the ABKCPMqtt singleton and checks that a login command arrives on a chat/<id>/login
 * topic with its uid. It then reconnects, logs out, and checks that the broker is left with only
 * the subscriber. The second test checks the three FAQ URLs built from the chat.appid property and
 * the default locale.
 */
package com.miraro.chatbot.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.net.command.CBLoginCommand;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plain JUnit: an embedded Moquette broker on a free loopback port stands for the chat broker. */
public class ABKCPMqttTest {

    @Test
    public void connectSendLogout() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port, and the socket is closed at once so the broker can
        // bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        // With persistence turned off, the broker keeps its sessions and messages in memory only.
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(config);
        // These properties send the client under test to the embedded broker; every connected
        // assertion below depends on it reaching this port.
        System.setProperty("chat.mqtt.host", "127.0.0.1");
        System.setProperty("chat.mqtt.port", String.valueOf(port));
        MqttClient sub = new MqttClient("tcp://127.0.0.1:" + port, "test-sub", new MemoryPersistence());
        try {
            BlockingQueue<String> seen = new ArrayBlockingQueue<>(10);
            sub.connect();
            // The "#" filter matches every topic. Each message is stored as topic, one space, then
            // the UTF-8 payload, and lines below split it again at the first space.
            sub.subscribe("#", 1, (topic, m) -> seen.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));

            ABKCPMqtt mqtt = ABKCPMqtt.getInstance();
            mqtt.connect(false);
            // The connected flag is static and set later, so this polls it up to 100 × 100 ms = 10
            // s.
            for (int i = 0; i < 100 && !ABKCPMqtt.connected; i++) {
                Thread.sleep(100);
            }
            assertTrue(ABKCPMqtt.connected);

            CBLoginCommand login = new CBLoginCommand();
            login.getParam().put("uid", "u1");
            mqtt.sendToServer(login);
            String got = seen.poll(10, TimeUnit.SECONDS);
            String topic = got.substring(0, got.indexOf(' '));
            assertTrue(topic, topic.matches("chat/[^/]+/login"));
            assertEquals("u1", new JSONObject(got.substring(got.indexOf(' ') + 1)).getString("uid"));

            // reConnect clears the connection, so the same 10 s poll is needed again before the
            // next assertion.
            mqtt.reConnect(false);
            for (int i = 0; i < 100 && !ABKCPMqtt.connected; i++) {
                Thread.sleep(100);
            }
            assertTrue(ABKCPMqtt.connected);
            mqtt.logout();
            // logout is checked with no wait, so it must clear the flag before it returns.
            assertFalse(ABKCPMqtt.connected);
            assertFalse(NetMQTT.getInstance().getClient().isConnected());
            // a reconnect ends the first client, so only the test's subscriber is left
            for (int i = 0; i < 50 && broker.listConnectedClients().size() > 1; i++) {
                // The broker gets up to 50 × 100 ms = 5 s to drop the ended clients before the
                // count is checked.
                Thread.sleep(100);
            }
            assertEquals(1, broker.listConnectedClients().size());
        } finally {
            // This runs even after a failed assertion, so the subscriber is always closed and the
            // broker is always stopped.
            sub.disconnect();
            broker.stopServer();
        }
    }

    @Test
    public void faqUrls() {
        System.setProperty("chat.appid", "app7");
        String base = "https://faq-host.example/elva/mFAQ/show.aspx?type=";
        // The language comes from the JVM's default locale, so the expected URLs match whatever
        // locale the tests run under.
        String tail = "&l=" + Locale.getDefault().getLanguage() + "&appid=app7";
        // The list, section and single-FAQ pages differ in type (1, 2, 3), and the section or faq
        // id is added after appid.
        assertEquals(base + 1 + tail, ABKCPMqtt.getFAQsUrl());
        assertEquals(base + 2 + tail + "&sectionid=12", ABKCPMqtt.getFAQSectionUrl("12"));
        assertEquals(base + 3 + tail + "&faqid=34", ABKCPMqtt.getSingleFAQUrl("34"));
    }
}
