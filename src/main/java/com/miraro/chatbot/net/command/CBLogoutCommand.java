/*
 * The command named "logout", with its parameters kept in the base map.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.net.AbstractMsgCommand;

public class CBLogoutCommand extends AbstractMsgCommand {
    @Override
    public String getCommandName() {
        return "logout";
    }
}
