/*
 * The command constants name the messages DevicePositioner exchanges with its peer. The is*
 * predicates compare the command ignoring case, so "BeginReset" matches beginreset.
 */
package com.lenovo.aura.mumd.sdk.positioning;

/**
 * Content of PhoneDetect socket messages: a command name plus a detection code or argument, which may
 * be empty.
 */
public class PhoneDetectInfo {
    public static final String CMD_INIT = "init";
    public static final String CMD_BEGIN_RESET = "beginreset";
    public static final String CMD_END_RESET = "endreset";
    public static final String CMD_TAKE_READY = "takeready";
    public static final String CMD_PATTERN_PREPARED = "patternprepared";
    public static final String CMD_DETECTION_FAIL = "detectionfailed";
    public static final String CMD_DETECTION_SUCCESS = "detectionsuccess";
    public static final String CMD_CANCEL_DETECTION = "canceldetection";
    /**
     * Compared with the detection code case-sensitively.
     */
    private static final String ERROR_TIMEOUT = "TimeOut";

    private String mCommand;
    private String mDetectionCode;

    /**
     * Leaves both fields null until the setters run.
     */
    public PhoneDetectInfo() {
    }

    public PhoneDetectInfo(String cmd, String code) {
        mCommand = cmd;
        mDetectionCode = code;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public String getDetectionCode() {
        return mDetectionCode;
    }

    public void setDetectionCode(String detectionCode) {
        mDetectionCode = detectionCode;
    }

    /**
     * The predicates need a non-null command.
     */
    public boolean isBeginResetCommand() {
        return mCommand.equalsIgnoreCase(CMD_BEGIN_RESET);
    }

    public boolean isPatternPreparedCommand() {
        return mCommand.equalsIgnoreCase(CMD_PATTERN_PREPARED);
    }

    public boolean isDetectionFailed() {
        return mCommand.equalsIgnoreCase(CMD_DETECTION_FAIL);
    }

    public boolean isDetectionSuccess() {
        return mCommand.equalsIgnoreCase(CMD_DETECTION_SUCCESS);
    }

    public boolean isDetectionCancelled() {
        return mCommand.equalsIgnoreCase(CMD_CANCEL_DETECTION);
    }

    public boolean isTimeout() {
        // True only for a failure whose code is exactly "TimeOut", so "timeout" is not a timeout;
        // a failure with a null code has no answer here.
        return mCommand.equalsIgnoreCase(CMD_DETECTION_FAIL) && mDetectionCode.equals(ERROR_TIMEOUT);
    }
}
