/*
 * Base of the commands: each subclass supplies only its name, and every instance starts with its
 * own empty parameter map.
 */
package com.miraro.chatbot.net;

import java.util.HashMap;
import java.util.Map;

/** A command sent to the chat server: its name and its parameters. */
public abstract class AbstractMsgCommand {
    private final Map<String, Object> param = new HashMap<String, Object>();

    /** The parameters, sent as JSON; callers fill this map. */
    public Map<String, Object> getParam() {
        return param;
    }

    public abstract String getCommandName();
}
