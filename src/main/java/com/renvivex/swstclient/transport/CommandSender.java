/*
 * Fills in protocol messages and hands them to one of two singleton clients. The send variants
 * reserve the next sequence number from CommandClient, stamp it on the message with the type, the
 * id and the fixed version 0xC, and return it to the caller. The post variants stamp sequence 0
 * and return nothing. Variants that take a Message fill in the caller's message in place, while
 * the two-argument ones start from a new empty Message.
 */
package com.renvivex.swstclient.transport;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.swstclient.connect.BroadcastClient;
import com.renvivex.swstclient.connect.CommandClient;

public class CommandSender {

    public static int sendCommand(byte commandType, byte commandId) {
        Message message = new Message();
        return sendCommandWithSequence(commandType, commandId, message);
    }

    public static int sendCommandWithSequence(byte commandType, byte commandId, Message message) {
        int sn = CommandClient.getInstance().nextSequence();
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        message.setVersion((byte) 0xC);
        message.setSequence(sn);
        CommandClient.getInstance().send(message);
        return sn;
    }

    public static void postCommand(byte commandType, byte commandId) {
        Message message = new Message();
        postCommandWithoutSequence(commandType, commandId, message);
    }

    public static void postCommandWithoutSequence(byte commandType, byte commandId, Message message) {
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        message.setVersion((byte) 0xC);
        message.setSequence(0);
        CommandClient.getInstance().send(message);
    }

    public static int sendCommandOverUdp(byte commandType, byte commandId, Message message) {
        // Takes its number from CommandClient even though the message goes out through
        // BroadcastClient, so sends through both clients draw on one counter.
        int sn = CommandClient.getInstance().nextSequence();
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        message.setVersion((byte) 0xC);
        message.setSequence(sn);
        BroadcastClient.getInstance().send(message);
        return sn;
    }

    public static void postCommandOverUdp(byte commandType, byte commandId, Message message) {
        message.setCommandType(commandType);
        message.setCommandId(commandId);
        message.setVersion((byte) 0xC);
        message.setSequence(0);
        BroadcastClient.getInstance().send(message);
    }
}
