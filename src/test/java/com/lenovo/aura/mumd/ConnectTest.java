/*
 * Robolectric tests of how the phone finds, joins and keeps its link to a table. Each test names
 * the visible table SSIDs with atTable, drives the app through PhoneHost, and checks two things:
 * the XML commands the TableServer receives and what the screens and the foreground notification
 * show. Table commands such as drop, userchange and the registerResult and heartBeat fields stage
 * the table's side.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;


@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AtTheTable {



	/** The table's name is the SSID's second part; its key is the third, keyed with the name. */
	private static String ssid(String name, String password) {
		String symbols = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			// Each key character is shifted by the matching name character, with the name repeated
			// as needed, modulo the 62 symbols. For Table1 and mdmi2014 the first step is m (12)
			// plus T (55), which is 67 % 62 = 5, giving f. Every character of both strings must be
			// one of the symbols.
			int sum = symbols.indexOf(password.charAt(i)) + symbols.indexOf(name.charAt(i % name.length()));
			code.append(symbols.charAt(sum % symbols.length()));
		}
		// Wraps the name and code in the SSID form the phone scans for. The joins test checks that
		// the phone gets the key back, because the joined network's preSharedKey is the plain key.
		return "mdmi_" + name + "_" + code + "_ad";
	}



	private String text(int id) {
		// Reads from whichever activity is on top, so the screen under test must already be in
		// front.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private String dialogText(int id) {
		// Reads the dialog through its decor view, for dialogs whose content id does not resolve
		// through the dialog itself.
		return ((TextView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id)).getText()
				.toString();
	}

	/**
	 * Covers one table end to end: the register message fields, the saved Wi-Fi key, the status
	 * text, the enabled merge button, and the notification title.
	 */
	@Test
	public void joinsTheTableRegistersAndShowsConnected() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		// The ampersand in the model name checks that the register XML escapes it as &amp;.
		ShadowBuild.setModel("Tom & Jerry");
		MainActivity main = host.connect();

		String register = host.await(table, "Command=\"register\"");
		assertTrue(register, register.contains("<MAC>02:00:00:00:00:10</MAC>") && register.contains("<IP>127.0.0.2</IP>")
				&& register.contains("<HttpPort>8345</HttpPort>") && register.contains("<Name>Tom &amp; Jerry</Name>"));
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Only one network has been configured at this point, so index 0 is the table's.
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"mdmi2014\"", joined.preSharedKey);
		assertEquals("Connected to Table1", text(R.id.main_connection_target));
		assertTrue(main.findViewById(R.id.main_FaceMerage).isEnabled());
		Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals("Connected to Table1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/**
	 * With two table SSIDs, the phone asks the user to choose, and the network it joins is the one
	 * picked in the list.
	 */
	@Test
	public void severalTablesAreOfferedAndTheChosenOneIsJoined() throws Exception {
		host.atTable(ssid("Alpha", "pass1"), ssid("Beta", "pass2"));
		host.passFirstRun();
		assertTrue(host.runUntil(() -> host.top() instanceof SelectApActivity, 40000));
		ListView list = host.top().findViewById(R.id.list);
		// Gives the list time to lay out, since getChildCount counts only rows that have been
		// created.
		host.run(100);
		assertEquals(2, list.getChildCount());
		assertEquals("Beta", ((TextView) list.getChildAt(1).findViewById(R.id.ap_bssid)).getText().toString());
		Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals(host.app.getString(R.string.multi_ap_found_select), n.extras.getCharSequence(Notification.EXTRA_TITLE));

		// Position 1 is Beta, matching the row checked above, and the click has to come before OK
		// so a choice is set.
		list.performItemClick(list.getChildAt(1), 1, 0);
		host.act("click bt_selAP_OK");
		assertTrue(host.runUntil(() -> host.top().findViewById(R.id.main_ScanFace).isEnabled(), 15000));
		assertEquals("Connected to Beta", text(R.id.main_connection_target));
	}

	/**
	 * Cancelling the choice returns to MainActivity with the reconnect button. Pressing that
	 * button starts the search and the choice again.
	 */
	@Test
	public void cancellingTheChoiceOffersReconnect() throws Exception {
		host.atTable(ssid("Alpha", "pass1"), ssid("Beta", "pass2"));
		host.passFirstRun();
		assertTrue(host.runUntil(() -> host.top() instanceof SelectApActivity, 40000));
		host.act("click bt_selAP_CANCLE");
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity
				&& host.top().findViewById(R.id.main_connectionstatus_reconnection).isShown(), 5000));
		host.act("click main_connectionstatus_reconnection");
		assertTrue(host.runUntil(() -> host.top() instanceof SelectApActivity, 40000));
	}

	@Test
	public void failuresShowTheirTips() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		// With joins false, the join never gets an address, so the phone reaches its join timeout.
		host.joins = false;
		MainActivity main = host.passFirstRun();
		// The phone waits 40 s for an address before it gives up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_error_tip).isShown(), 5000));
		host.act("click main_error_tip");
		CharSequence error = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorcontent1)).getText();
		assertTrue(error.toString().startsWith("Could not join"));
		// The tip text holds exactly one inline image.
		assertEquals(1, ((Spanned) error).getSpans(0, error.length(), ImageSpan.class).length);
		host.act("click ok");

		// An empty search result is fed straight in to get the not-found tip without another scan.
		main.onAPSearchCompleted(new ArrayList<>());
		host.act("click main_error_tip");
		assertEquals(host.app.getString(R.string.ap_not_found), dialogText(R.id.app_dialog_gesture_content));
	}

	/**
	 * A table that answers register with fail leaves the phone unregistered, with reconnect
	 * offered and face scan disabled. Once the table is closed, a reconnect that cannot connect
	 * shows the TCP error tip.
	 */
	@Test
	public void unreachableOrRefusingTableGivesTheTcpTip() throws Exception {
		table.registerResult = "fail";
		host.atTable(ssid("Table1", "mdmi2014"));
		MainActivity main = host.passFirstRun();
		assertNotNull(host.await(table, "Command=\"register\""));
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_connectionstatus_reconnection).isShown(), 5000));
		assertFalse(main.findViewById(R.id.main_ScanFace).isEnabled());

		table.close();
		host.act("click main_connectionstatus_reconnection");
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_error_tip).isShown(), 20000));
		host.act("click main_error_tip");
		assertEquals(host.app.getString(R.string.tcp_connection_error), dialogText(R.id.app_dialog_gesture_content));
	}

	/**
	 * Without heartbeats for 16 s, the phone shows the warning toast. After the table drops the
	 * line, the phone sends reconnect and becomes usable again.
	 */
	@Test
	public void silentTableWarnsAndDroppedLineReconnects() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		host.connect();
		table.heartBeat = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.no_heart_beat_warning)));

		table.command("drop");
		assertNotNull(host.await(table, "Command=\"reconnect\""));
		assertTrue(host.runUntil(() -> host.top().findViewById(R.id.main_ScanFace).isEnabled(), 5000));
	}

	/**
	 * After the Wi-Fi is lost, the status reads connecting within 4 s. The phone then joins again
	 * and gets an address, and face scan is enabled again.
	 */
	@Test
	public void aLostWifiIsJoinedAgain() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		MainActivity main = host.connect();
		host.loseWifi();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(host.app.getString(R.string.connecting), text(R.id.main_connectionstatus_content));
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		assertTrue(host.runUntil(() -> wifi.getConnectionInfo().getIpAddress() != 0, 10000));
		assertTrue(main.findViewById(R.id.main_ScanFace).isEnabled());
	}

	/**
	 * With one user at the table, the merge button explains why it cannot start and turns itself
	 * off. A userchange to 2 users enables it again.
	 */
	@Test
	public void faceMergeWaitsForASecondUser() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		MainActivity main = host.connect();
		host.act("click main_FaceMerage");
		assertEquals(host.app.getString(R.string.face_merge_one_user), dialogText(R.id.app_dialog_photo_content));
		assertFalse(main.findViewById(R.id.main_FaceMerage).isEnabled());
		table.command("userchange 2");
		assertTrue(host.runUntil(() -> main.findViewById(R.id.main_FaceMerage).isEnabled(), 5000));
	}

	@Test
	public void quitUnregistersAndEndsTheApp() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		host.connect();
		// The send thread is taken before quitting, because afterwards the service and its
		// controller are gone.
		Thread sender = ReflectionHelpers.getField(ReflectionHelpers.getField(
				host.service.get().getController(), "mSocketClient"), "mSendTask");
		host.act("key menu");
		host.act("click app_quit");
		host.act("click bt_quit_ok");
		assertNotNull(host.await(table, "Command=\"unregister\""));
		// Quitting must close every activity and the service, not just send unregister.
		assertTrue(host.runUntil(() -> host.top() == null && host.service == null, 10000));
		// join waits up to 2 s, so a send thread still alive after quitting fails the assertion
		// that follows.
		sender.join(2000);
		assertFalse("the send thread ends with the app", sender.isAlive());
	}

	/**
	 * Going to the background changes the notification text, and coming back restores it. Tapping
	 * the notification returns to the same MainActivity, and a locale change recreates it.
	 */
	@Test
	public void homeKeyLocaleChangeAndNotificationTap() throws Exception {
		host.atTable(ssid("Table1", "mdmi2014"));
		MainActivity main = host.connect();
		host.act("key home");
		Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals(host.app.getString(R.string.to_backend), n.extras.getCharSequence(Notification.EXTRA_TEXT));
		host.returnToApp();
		n = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals(host.app.getString(R.string.start_identify_gesture_and_share), n.extras.getCharSequence(
				Notification.EXTRA_TEXT));

		// The saved content intent is started by hand. The assertion then requires it to bring the
		// existing MainActivity forward rather than start a second one.
		main.startActivity(shadowOf(n.contentIntent).getSavedIntent());
		host.step();
		assertTrue(host.top() == main);

		Configuration config = new Configuration(host.app.getResources().getConfiguration());
		config.setLocale(Locale.FRENCH);
		host.app.onConfigurationChanged(config);
		host.step();
		// After a configuration change to French, the old MainActivity is destroyed and a new
		// MainActivity takes its place on top.
		assertTrue(main.isDestroyed());
		assertTrue(host.top() instanceof MainActivity);
	}
}
