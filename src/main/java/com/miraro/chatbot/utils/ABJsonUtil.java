/*
 * Turns a parameter map into JSON object text with org.json; entries with null values are left
 * out.
 */
package com.miraro.chatbot.utils;

import org.json.JSONObject;

import java.util.Map;

public class ABJsonUtil {
    /** The parameters as a JSON object text. */
    public static String getGameInfoJson(Map<String, Object> param) {
        return new JSONObject(param).toString();
    }
}
