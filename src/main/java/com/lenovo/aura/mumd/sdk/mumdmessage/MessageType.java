/*
 * Fixed integer codes, 0 through 9, one per message kind, declared as compile-time constants so
 * they can serve as switch labels.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

public class MessageType
{
    public static final int Logon = 0;
    public static final int Connect = 1;
    public static final int PhoneDetect = 2;
    public static final int Shake = 3;
    public static final int FileCopy = 4;
    public static final int Setting = 5;
    public static final int MediaLibrary = 6;
    public static final int HeartBeat = 7;
    public static final int ScanFace = 8;
    public static final int PhotoMerge = 9;
}
