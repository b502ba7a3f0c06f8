/*
 * One shared logger that prints each message on its own line to standard output.
 */
package com.miraro.chatbot.utils;

/** The SDK's log: lines go to standard output. */
public class Log {
    private static final Log instance = new Log();

    public static Log o() {
        return instance;
    }

    public void out1(String msg) {
        System.out.println(msg);
    }
}
