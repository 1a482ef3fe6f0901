/*
 * Robolectric tests of the accelerometer-driven features: shake sharing, positioning the phone on
 * the table, and the moondial switch that makes the device agent visible. host.sense feeds x, y, z
 * readings, and the table's replies arrive as phonedetect, shakecompleted and visible commands.
 * The last test drives GSensorMonitor directly and checks its callback order. Each test sets the
 * SSID and connects only when it needs to.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class GestureTest extends AtTheTable {

	@Before
	public void setUp() throws Exception {
		host.atTable(PhoneHost.TABLE_SSID);
	}




	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_gesture_content)).getText()
				.toString();
	}

	private void shake(int samples) {
		for (int i = 0; i < samples; i++) {
			// Readings alternate between x = +20 and x = -20 while z stays at 9.8, so every sample
			// reverses the sideways push.
			host.sense(i % 2 == 0 ? 20 : -20, 0, 9.8f);
		}
	}

	@Test
	public void aShakeIsSharedWithTheTable() throws Exception {
		// Puts a picture in the camera folder before connecting.
		host.addMedia("DCIM/Camera/party.jpg", new byte[2000]);
		MainActivity main = host.connect();
		// One flat reading comes first, so the shake starts from a resting phone.
		host.sense(0, 0, 9.8f);
		shake(30);
		assertNotNull(host.await(table, "Command=\"shakestart\""));
		assertEquals(host.app.getString(R.string.shaking), dialogText());
		assertNotNull(host.await(table, "Command=\"shakedelta\""));
		// Two flat readings in a row end the shake and trigger shakestop.
		host.sense(0, 0, 9.8f);
		host.sense(0, 0, 9.8f);
		assertNotNull(host.await(table, "Command=\"shakestop\""));

		table.command("shakecompleted");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& dialogText().equals(host.app.getString(R.string.shake_completed)), 5000));
		// The completion dialog must close on its own within 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// After a completed shake the reset button is enabled, and using it sends shakereset and
		// turns it off again.
		assertTrue(main.findViewById(R.id.main_resetshakeaction).isEnabled());
		host.act("click main_resetshakeaction");
		assertNotNull(host.await(table, "Command=\"shakereset\""));
		assertFalse(main.findViewById(R.id.main_resetshakeaction).isEnabled());
	}

	/** Gestures turned on in Settings and the device agent hidden by the table. */
	private MainActivity gesturesOnAndAgentHidden() throws Exception {
		MainActivity main = host.connect();
		host.act("click main_setting");
		host.act("click settings_gestureswitcher_switcher");
		host.act("key back");
		table.command("visible false");
		// The moondial is enabled only once the table has reported the agent hidden.
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_moondial).isEnabled(), 5000));
		return main;
	}

	/**
	 * Two flat readings start positioning, which shows the positioning dialog. The DetectionCode
	 * from beginreset is echoed in endreset. After patternprepared, a frame of 0b1001 makes
	 * takeready report 0b1001 + 2 = 11. Success then makes the agent visible and closes the
	 * dialog.
	 */
	@Test
	public void aFlatPhoneIsPositionedAndTheDeviceAgentTurnsVisible() throws Exception {
		MainActivity main = gesturesOnAndAgentHidden();

		host.sense(0, 0, 9.8f);
		host.sense(0, 0, 9.8f);
		host.run(500);
		assertNotNull(host.await(table, "Command=\"init\""));
		assertEquals(host.app.getString(R.string.positioning_doing), dialogText());
		table.command("phonedetect beginreset 4711");
		assertTrue(host.await(table, "Command=\"endreset\"").contains("<DetectionCode>4711</DetectionCode>"));
		table.command("phonedetect patternprepared");
		host.run(200);
		host.frame(120, 0b1001);
		assertTrue(host.await(table, "Command=\"takeready\"").contains("<DetectionCode>" + (0b1001 + 2) + "</DetectionCode>"));
		table.command("phonedetect detectionsuccess");
		assertTrue(host.await(table, "isvisible").contains("Value=\"true\""));
		assertFalse(main.findViewById(R.id.main_moondial).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aTooLightTableCancelsPositioningAndLeavingTheAppReleasesTheCamera() throws Exception {
		MainActivity main = gesturesOnAndAgentHidden();
		// A battery level of 5 is broadcast first, so the low-battery toast is expected once
		// detection ends.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5));
		host.sense(0, 0, 9.8f);
		host.sense(0, 0, 9.8f);
		assertNotNull(host.await(table, "Command=\"init\""));
		table.command("phonedetect beginreset 4711");
		assertNotNull(host.await(table, "Command=\"endreset\""));
		table.command("phonedetect patternprepared");
		host.run(200);
		// Two frames of pattern 0, at 120 and then 230, are the input that makes the phone send
		// canceldetection and show the light error.
		host.frame(120, 0);
		host.frame(230, 0);
		assertNotNull(host.await(table, "Command=\"canceldetection\""));
		assertTrue(host.runUntil(() -> dialogText().equals(host.app.getString(R.string.error_light_image)), 5000));
		assertEquals(host.app.getString(R.string.low_battery_cant_detect_phone), ShadowToast.getTextOfLatestToast());

		host.act("key home");
		host.run(1500);
		// After home and 1.5 s, the shared camera view no longer holds a camera.
		assertNull(((App) host.app).getCameraView().getCamera());
	}

	/**
	 * Clicking the moondial while the agent is hidden sends isvisible true, and the button turns
	 * off.
	 */
	@Test
	public void moondialAndTheTableSettingSwitchTheDeviceAgent() throws Exception {
		MainActivity main = host.connect();
		table.command("visible false");
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_moondial).isEnabled(), 5000));
		host.act("click main_moondial");
		assertTrue(host.await(table, "isvisible").contains("Value=\"true\""));
		assertFalse(main.findViewById(R.id.main_moondial).isEnabled());
	}

	@Test
	public void screenOffStopsTheSensorAndTheShake() throws Exception {
		host.connect();
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		// Screen off must end any shake with shakestop and remove every sensor listener. Screen on
		// registers the listener again.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run(100);
		assertNotNull(host.await(table, "Command=\"shakestop\""));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.run(100);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void theSensorTellsFlatTiltMovingAndShakeApart() {
		StringBuilder heard = new StringBuilder();
		// The monitor is built on its own, without a connection, so only its callbacks are
		// observed.
		GSensorMonitor monitor = new GSensorMonitor(host.app, 0.4, 0.4, 0.4, 5);
		monitor.setListener(new GSensorMonitor.Listener() {
			public void onKeepingHorizontal() { heard.append("flat "); }
			public void onNotKeepingHorizontal() { heard.append("notflat "); }
			public void onUpdateShakeRate(int rate) { heard.append("rate "); }
			public void onShakeStarted() { heard.append("shake "); }
			public void onShakeStopped() { heard.append("stop "); }
		});
		monitor.setGSensorEnabled(true);
		host.run(20); // the looper's clock catches up with the setup first
		host.sense(0, 0, 9.8f);
		host.sense(0, 0, 9.8f);
		host.run(500);
		// The tilted readings (x 5, z 8.4) follow two flat ones and a 500 ms run, so flat has been
		// reported before the tilt.
		host.sense(5, 0, 8.4f);
		host.sense(5, 0, 8.4f);
		host.run(200);
		shake(30);
		// The flat readings after the shake produce stop and no second flat.
		host.sense(0, 0, 9.8f);
		host.sense(0, 0, 9.8f);
		monitor.setGSensorEnabled(false);
		// Any run of rate callbacks is folded into one, and a doubled notflat is folded as well,
		// so only the order of the distinct events is checked.
		assertEquals("flat notflat shake rate stop ", heard.toString().replaceAll("(rate )+", "rate ")
				.replace("notflat notflat ", "notflat "));
	}
}
