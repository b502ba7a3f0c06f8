/*
 * The command named "login"; its parameters live in the base map.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.net.AbstractMsgCommand;

public class CBLoginCommand extends AbstractMsgCommand {
    @Override
    public String getCommandName() {
        return "login";
    }
}
