/*
 * Target of the background notification: inflates its layout and finishes at once, so nothing
 * stays on screen.
 */
package com.lenovo.aura.mumd;

import android.app.Activity;
import android.os.Bundle;

public class NotifacationActity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifacation_actity);
		finish();
	}
}
