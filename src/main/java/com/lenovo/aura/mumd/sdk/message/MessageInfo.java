/*
 * Holds a parsed message's numeric type and its type-specific content object.
 */
package com.lenovo.aura.mumd.sdk.message;

public class MessageInfo {
    public int Type;
    public Object Content;
}
