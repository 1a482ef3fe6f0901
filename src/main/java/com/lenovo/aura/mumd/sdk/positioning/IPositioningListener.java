/*
 * Receives DevicePositioner state changes with an info code.
 */
package com.lenovo.aura.mumd.sdk.positioning;

public interface IPositioningListener {
    void onStateChanged(int state, int info);

    void onPositioningError(int error);

}
