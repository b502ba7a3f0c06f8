/*
 * Gives one shared controller whose manufacturer info reads the app id from a system property on
 * every call, so a property set later is still picked up.
 */
package com.miraro.chatbot.controller;

public class ElvaServiceController {
    private static final ElvaServiceController instance = new ElvaServiceController();
    private final ManufacturerInfo manufacturerInfo = new ManufacturerInfo();

    public static ElvaServiceController getInstance() {
        return instance;
    }

    public ManufacturerInfo getManufacturerInfo() {
        return manufacturerInfo;
    }

    public static class ManufacturerInfo {
        /** The app id this SDK serves, from the system property chat.appid (empty when unset). */
        public String getAppId() {
            return System.getProperty("chat.appid", "");
        }
    }
}
