/*
 * Reports the user's language from the JVM default locale, read anew on every call.
 */
package com.miraro.chatbot.data;

import java.util.Locale;

public class ElvaData {
    private static final ElvaData instance = new ElvaData();

    public static ElvaData getInstance() {
        return instance;
    }

    /** The language of the device's current locale, e.g. "en". */
    public String getUserLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
