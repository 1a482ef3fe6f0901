/*
 * Static Java wrappers around native image routines from the native_MDMIClient library, which is
 * loaded when the class initialises. The frame wrappers allocate a width*height int array per
 * call, hand it to native code with the frame and return the native result unchanged.
 */
package com.lenovo.aura.mumd.sdk.positioning;

import android.graphics.Point;

public class IdentifyAlgJNI {
    /**
     * Passed as the last argument of every GetCode call.
     */
    public static int t = 0;

    public native void JNIsendBuf(String id);

    public static void ResetMobileJNI() {
        ResetMobile();
    }
	
	
    public static int GetCodeJNI(byte[] buffer, int width, int height) {
        int result;
        // A 640x480 frame allocates 307200 ints on each call.
        int[] green_array = new int[width * height];
        result = GetCode(width, height, buffer, green_array, false, t);
        return result;
    }
	
    public static int TestEVJNI(byte[] buffer, int width, int height) {
        int result;
        int[] green_array = new int[width * height];
        result = TestEV(width, height, buffer, green_array);
        return result;
    }
	
	
    /**
     * Expects the native string as "x;y", so "12;34" becomes Point(12, 34).
     */
    public static Point DecodePositionJNI(int[] coordinate) {
        String position = DecodePosition(coordinate);
        String[] tmpBuf = position.split(";");
        int x = Integer.parseInt(tmpBuf[0]);
        int y = Integer.parseInt(tmpBuf[1]);
        return new Point(x, y);
    }

    public static native int GetCode(int width, int height, byte[] image, int[] colorArray,
                                     boolean is_dump, int t);

    public static native String DecodePosition(int[] coordinate);

    public static native void ResetMobile();
    
    public static native int TestEV(int width, int height, byte[] image, int[] red);

    static {
        // Loaded in a static initialiser, so a load failure surfaces on first use of the class.
        System.loadLibrary("native_MDMIClient");
    }
}
