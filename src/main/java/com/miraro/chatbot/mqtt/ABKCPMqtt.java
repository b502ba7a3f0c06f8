/*
 * Manages a single MQTT chat session and builds the FAQ page links. `connect` and `reConnect`
 * clear the shared `connected` flag, set `ABKCPMqttHelper.mqttType` to 1 and ask `NetMQTT` to
 * connect, keeping the returned `TopicInfo`. `sendToServer` turns a command's parameters into JSON
 * and publishes it through `ABKCPMqttHelper` on the client topic followed by the command name.
 * `disconnect` uses the same topic, so a connect must have stored `topicInfo` before either is
 * called. The static flags `connected` and `reConnectStarted` are shared state that other classes
 * can read and set.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.utils.ABJsonUtil;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class ABKCPMqtt {
    private static Map<String, AbstractMsgCommand> sendList = new HashMap<String, AbstractMsgCommand>();
    private String[] strs = { "/login", "/logout", "/alice.message.chat", "/alice.faq.like", "/chat.private", "/alice.chat.evaluate", "/points.read.balance", "/points.send.reward", "/alice.chat.read" };
    public static int mPort = 1883;
    public static String mKcpIp = "203.0.113.10";
    private static String showUrl = "https://faq-host.example/elva/mFAQ/show.aspx";
    private static String uploadUrl = "";
    private static String forumUrl = "";
    private static String forumBestUrl = "";
    private static String apiDomain = "";
    private static String vipChatDomain = "";
    private static String faqDataUrl = "";
    private static String faqYYDataUrl = "";
    private static String faqDataUrlForm = "";
    private static String logUrl = "";
    public static boolean isReceiveEvaluationInfo = false;
    private boolean isInited;
    private TopicInfo topicInfo;


    private static boolean reConnectStarted;
    private boolean vipChat;

    public static boolean connected;

    private ABKCPMqtt() {
    }

    /**
     * The single instance is built when `LazyHolder` is first loaded, which happens on the first
     * call here.
     */
    public static synchronized ABKCPMqtt getInstance() {
        return LazyHolder.instance;
    }

    private static class LazyHolder {
        private static final ABKCPMqtt instance = new ABKCPMqtt();
    }

    public void init() {
        isInited = true;

    }

    /**first connect**/
    public void connect(boolean vipChat) {
        // The mode is stored first because `sendNetMqttConnReq` reads `vipChat` when it opens the
        // connection.
        this.vipChat = vipChat;
        ABKCPMqttHelper.mqttType = 1;
        // Clearing the flag means `sendToServer` lets through only login commands until something
        // sets `connected` again.
        connected = false;
        getInstance().sendNetMqttConnReq();
    }

    // reconnect unless a reconnect is already running
    public void reConnect(boolean vipChat){

        this.vipChat = vipChat;
        // The static flag is set from outside through `setReConnectStarted`; while it is true,
        // this call only records `vipChat`.
        if (!isReConnectStarted()) {
            ABKCPMqttHelper.mqttType = 1;
            connected = false;
            getInstance().sendNetMqttConnReq();

        }

    }


    public void logout() {
        disconnect();
    }

    public void disconnect() {
        // The flag is cleared before the helper calls, so once logout starts, any later send
        // except a login is dropped.
        connected = false;
        ABKCPMqttHelper.getInstance().cancelRunConnStatusTask();
        ABKCPMqttHelper.getInstance().kcpMqttLogout(topicInfo.getClientNormalTopic(), topicInfo.getClientNormalTopic());

    }

    /**publish**/
    public void sendToServer(AbstractMsgCommand cmd) {

        // a login command may be sent before the connection is up
        if (connected || (cmd instanceof CBLoginCommand)) {
            // The command's parameters are turned into JSON before publishing.
            String p = ABJsonUtil.getGameInfoJson(cmd.getParam());
            Log.o().out1("Elva kcp sendToServer topic:" + topicInfo.getClientNormalTopic() + "/" + cmd.getCommandName());
            Log.o().out1("Elva kcp sendToServer json:" + p);
            // The topic is the client topic plus the command name, so a client topic "t" and the
            // command "login" publish on "t/login".
            ABKCPMqttHelper.getInstance().kcpMqttSendMsg(topicInfo.getClientNormalTopic() + "/" + cmd.getCommandName(), p);
        }

    }

    public void addToSendList(AbstractMsgCommand command) {
        // Logout commands are never stored.
        if (command instanceof CBLogoutCommand) {
            return;
        }
        // Entries are keyed by command name, so a later command with the same name replaces the
        // earlier one.
        sendList.put(command.getCommandName(), command);
    }

    public void sendNetMqttConnReq() {
        // Each connect replaces `topicInfo`, which `sendToServer` and `disconnect` read for their
        // topics.
        topicInfo = NetMQTT.getInstance().connect(vipChat);// mqtt connect
    }

    public static String getForumUrl() {
        return forumUrl;
    }

    public static String getForumBestUrl() {
        return forumBestUrl;
    }

    public static String getApiDomain() {
        return apiDomain;
    }


    private static boolean isReward = false;
    public static boolean getIsReward(){
        return isReward;
    }

    private static boolean isReConnectStarted() {
        return reConnectStarted;
    }

    public static void setReConnectStarted(boolean reConnect) {
        ABKCPMqtt.reConnectStarted = reConnect;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }
    /**FAQ Url**/
    public static String getFAQsUrl(){
        return getFAQUrl(1);
    }
    public static String getFAQSectionUrl(String sectionId){
        // For example, section "12" gives showUrl?type=2&l=<language>&appid=<appId>&sectionid=12.
        // Ids are appended exactly as given.
        return getFAQUrl(2) + "&sectionid=" + sectionId;
    }
    /**
     * Type 3 marks a single-FAQ page; the id is appended as given, so faq "7" ends in "&faqid=7".
     */
    public static String getSingleFAQUrl(String faqId){
        return getFAQUrl(3) + "&faqid=" + faqId;
    }
    /**
     * The type is 1 for the FAQ list, 2 for a section and 3 for a single FAQ; language and app id
     * are inserted without escaping.
     */
    private static String getFAQUrl(int type){
        String language = ElvaData.getInstance().getUserLanguage();
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl + "?" + "type=" + type + "&l=" + language + "&appid=" + appId;
    }

    public String getE_type() {
        // An empty string means connected, and "disconnect" marks a dropped session.
        return connected?"":"disconnect";
    }
}
