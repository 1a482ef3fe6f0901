/*
 * Called on the Handler's thread when the embedded HTTP server fails to start.
 */
package com.lenovo.aura.mumd.sdk.http;

public interface IHTTPListener {
	void onHTTPServerStartError();
}
