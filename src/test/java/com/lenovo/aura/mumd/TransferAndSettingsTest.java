/*
 * Drives the app against the table server through the phone host. File copies sent by the table
 * are checked for content, progress, media scanning, whole replacement, error reporting and
 * cancellation. The settings screen is checked for the gesture switch, the manual IP segment and
 * the download folder, and for these surviving a restart of the service. Each test connects the
 * host itself and then issues table commands or UI actions, waiting on the table's received lines
 * for the phone's answers.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class TransferAndSettingsTest extends AtTheTable {

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the tests still call connect themselves, so a test can act on
		// the host before connecting.
		host.atTable(PhoneHost.TABLE_SSID);
	}




	@Test
	public void aCopyFromTheTableLandsInTheDownloadFolder() throws Exception {
		host.connect();
		File source = Files.createTempFile("holiday", ".jpg").toFile();
		// The odd 17-byte tail and the single non-zero byte at 12345 make a truncated or shifted
		// copy fail the byte comparison.
		byte[] bytes = new byte[3 * 1024 * 1024 + 17];
		bytes[12345] = 7;
		Files.write(source.toPath(), bytes);
		table.command("copy " + source);

		assertNotNull(host.await(table, "Command=\"copyprogress\""));
		assertNotNull(host.await(table, "Command=\"completed\""));
		File received = new File(Config.getInstance().getDownloadPath(), source.getName());
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
		// Robolectric records every path handed to the media scanner, so this proves the received
		// file was announced.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(received.getAbsolutePath()));

		// a shorter file of the same name replaces it whole
		File shorter = new File(Files.createTempDirectory("again").toFile(), source.getName());
		// Three bytes replace a file of over 3 MiB, so if the old file were written over without
		// being truncated, its remaining bytes would stay and the comparison would fail.
		Files.write(shorter.toPath(), new byte[] { 1, 2, 3 });
		table.command("copy " + shorter);
		assertNotNull(host.await(table, "Command=\"completed\""));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(received.toPath()));
	}

	@Test
	public void aMissingFileIsReportedAsCopyError() throws Exception {
		host.connect();
		table.command("copy " + host.storage + "/not-there.jpg");
		String error = host.await(table, "Command=\"copyerror\"");
		// The whole copyerror line is the assertion message, so a different error code shows
		// exactly what the phone sent.
		assertTrue(error, error.contains("ErrorCode=\"1\""));
		assertFalse(new File(Config.getInstance().getDownloadPath(), "not-there.jpg").exists());
	}

	@Test
	public void aCancelledCopyStopsAndLeavesNoPartialFile() throws Exception {
		host.connect();
		File source = Files.createTempFile("film", ".mp4").toFile();
		Files.write(source.toPath(), new byte[8 * 1024 * 1024]);
		// At 2 MiB a second the server writes 209715-byte chunks every 100 ms, so the 8 MiB file
		// takes about four seconds. This leaves time to cancel while the partial file exists.
		table.bytesPerSecond = 2 * 1024 * 1024;
		table.command("copy " + source + " video");
		String progress = host.await(table, "Command=\"copyprogress\"");
		File partial = new File(Config.getInstance().getDownloadPath(), source.getName());
		assertTrue(partial.exists());
		// Cuts the TaskID out of the progress line, so a line with TaskID="1" gives "1" and the
		// cancel names the running copy.
		table.command("cancel " + progress.replaceAll(".*TaskID=\"([^\"]*)\".*", "$1"));
		// Gives the phone 1.5 s to stop and remove the partial file before the checks that it is
		// gone and that no completed line turns up.
		host.run(1500);
		assertFalse(partial.exists());
		assertNull(table.next("Command=\"completed\"", 100));
	}

	@Test
	public void settingsKeepGestureManualIpAndDownloadFolderAcrossARestart() throws Exception {
		// The apostrophe and space in the folder name check that such a path is listed, chosen and
		// stored unchanged.
		File pictures = new File(host.storage, "Tom's Pictures");
		pictures.mkdirs();
		host.connect();
		host.act("click main_setting");
		SettingsActivity settings = (SettingsActivity) host.top();
		boolean gesture = Config.getInstance().isGestureEnabled();
		host.act("click settings_gestureswitcher_switcher");

		host.act("click et_ip_setting");
		host.run(300);
		PopupWindow popup = ReflectionHelpers.getField(settings, "mPopupWindow");
		ListView types = popup.getContentView().findViewById(R.id.lv_iptypes);
		// Chooses the IP type by position, expecting row 1 to be the manual type, the one that
		// shows ip_container.
		types.performItemClick(types.getChildAt(1), 1, 1);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ip_container).getVisibility());
		EditText lastSegment = settings.findViewById(R.id.et_ip);
		lastSegment.setText("");
		lastSegment.append("77");
		assertEquals("77", lastSegment.getText().toString());
		// 779 is over 254, so the 9 must be refused and the text must stay 77.
		lastSegment.append("9");
		assertEquals("the segment stays within 1-254", "77", lastSegment.getText().toString());

		host.act("click settings_docmanage_container");
		assertTrue(host.top() instanceof DownloadSettingActivity);
		ListView folders = host.top().findViewById(R.id.selectpath_pathlist);
		// Goes up two levels, expecting to reach the level where the new folder is listed as
		// "/Tom's Pictures".
		host.act("click selectpath_parentcontainer");
		host.act("click selectpath_parentcontainer");
		// Lets the list refresh before its rows are read.
		host.run(100);
		for (int i = 0; i < folders.getChildCount(); i++) {
			View row = folders.getChildAt(i);
			if (((TextView) row.findViewById(R.id.selectpath_path)).getText().toString().equals("/Tom's Pictures")) {
				row.findViewById(R.id.selectpath_selectstatus).performClick();
			}
		}
		host.act("click selectpath_ok");
		assertTrue(host.top() == settings);
		assertEquals(pictures.getPath(), ((TextView) settings.findViewById(R.id.settings_path_content)).getText()
				.toString());
		host.act("key back");

		host.close();
		// A new host on the same storage with only the service started must read the settings back
		// from what was saved, not from the closed activity.
		host = new PhoneHost(host.storage);
		host.startService();
		Config config = Config.getInstance();
		assertEquals(!gesture, config.isGestureEnabled());
		assertEquals(Config.IP_CONFIG_TYPE_MANUAL, config.getIPConfigType());
		assertEquals(77, config.getIPLastSegment());
		assertEquals(pictures.getPath(), config.getDownloadPath());
	}

	@Test
	public void anInvalidManualAddressIsNotSaved() throws Exception {
		host.connect();
		host.act("click main_setting");
		SettingsActivity settings = (SettingsActivity) host.top();
		EditText lastSegment = settings.findViewById(R.id.et_ip);
		lastSegment.setText("");
		lastSegment.append("1");
		// Leaving the screen with segment 1 must save nothing: the automatic type and the segment
		// 128 it had are expected to stay.
		host.act("key back");
		assertEquals(Config.IP_CONFIG_TYPE_AUTO, Config.getInstance().getIPConfigType());
		assertEquals(128, Config.getInstance().getIPLastSegment());
	}
}
