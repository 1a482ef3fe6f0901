/*
 * Converts between typed message objects and their string wire form.
 */
package com.lenovo.aura.mumd.sdk.message;

public interface IMessageProcessor {
    String[] pack(int messageType, Object messageObj);

    MessageInfo unpack(String message);
}
