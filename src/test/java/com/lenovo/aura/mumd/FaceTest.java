/*
 * Robolectric tests of face scanning and face merging against a connected table. Every test starts
 * connected to PhoneHost.TABLE_SSID. The phone's side runs through PhoneHost clicks plus surface,
 * focus and frame calls, and the table's replies are sent as facescan, photomerge and
 * shakecompleted commands. The checks cover the XML sent, the HTTP fetches of the photo, the
 * dialogs and toasts shown, and whether each screen closes.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class FaceTest extends AtTheTable {

	@Before
	public void setUp() throws Exception {
		host.atTable(PhoneHost.TABLE_SSID);
		host.connect();
	}



	private String photoDialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_photo_content)).getText()
				.toString();
	}

	private ScanFaceActivity scan() throws Exception {
		// The order matters: the surface must exist before the shutter click, and focus comes
		// before the frame that completes the shot.
		host.act("click main_ScanFace");
		host.surfaceReady();
		host.act("click mButton_scan_takePhoto");
		host.focus();
		host.frame(120, 0b0110);
		return (ScanFaceActivity) host.top();
	}

	@Test
	public void aScannedFaceReachesTheTableAndItsSuccessClosesTheScreen() throws Exception {
		ScanFaceActivity screen = scan();
		String start = host.await(table, "Command=\"ScanStart\"");
		assertNotNull(start);
		assertTrue(start.contains("Path<" + Config.getInstance().getPhotoPath()));
		assertTrue(host.await(table, "fetched").contains("HTTP 200"));
		table.command("facescan recognizesucceed");
		assertTrue(host.runUntil(screen::isDestroyed, 5000));
		assertEquals(host.app.getString(R.string.face_scan_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShotDueBeforeTheCameraOpensIsTakenOnceItDoes() throws Exception {
		host.act("click main_ScanFace");
		// The clock runs 6 s before the surface exists, so a shot comes due while the camera is
		// not yet open. Focus and ScanStart after the surface show that the shot still goes ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		host.act("surface");
		assertTrue(host.act("focus"));
		assertNotNull(host.await(table, "Command=\"ScanStart\""));
	}

	/**
	 * The scan opens on camera 1, and each switch toggles between 0 and 1. A success with another
	 * TaskID leaves the screen open, a retry needs a new focus and frame and sends ScanStart
	 * again, and a failure shows a dialog whose OK closes the screen.
	 */
	@Test
	public void switchingCamerasARetryAFailureAndAnotherTaskAreHandled() throws Exception {
		ScanFaceActivity screen = scan();
		assertNotNull(host.await(table, "Command=\"ScanStart\""));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		host.act("click mButton_scan_switch");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		host.act("click mButton_scan_switch");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		table.command("raw <Transaction Type=\"facescan\"><FaceScan Command=\"recognizesucceed\" TaskID=\"other\"/>"
				+ "</Transaction>");
		// Waits long enough for the foreign reply to be handled, so isFinishing would show if it
		// had been taken for this task.
		host.run(300);
		assertFalse(screen.isFinishing());

		table.command("facescan recognizeretry");
		host.run(200);
		host.focus();
		host.frame(120, 0b0110);
		assertNotNull(host.await(table, "Command=\"ScanStart\""));

		table.command("facescan recognizefailed");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(host.app.getString(R.string.face_scan_fail), photoDialogText());
		host.act("click app_dialog_photo_ok");
		assertTrue(host.runUntil(screen::isDestroyed, 5000));
	}

	private FaceMergeActivity openMerge() throws Exception {
		// Merging needs a second user, and the short run lets the enabled button take effect
		// before it is clicked.
		table.command("userchange 2");
		host.run(300);
		host.act("click main_FaceMerage");
		assertNotNull(host.await(table, "Command=\"MergeRequest\""));
		return (FaceMergeActivity) host.top();
	}

	/**
	 * While the table reports processing, the main merge button's label ends in "s)". Accept 30
	 * enables the shutter and shows the countdown. The taken photo is chosen, rotated, confirmed,
	 * announced as Available and fetched. The merged picture then arrives, and the right button
	 * keeps it.
	 */
	@Test
	public void aMergePhotoIsTakenConfirmedAndTheMergedPictureKept() throws Exception {
		table.command("photomerge mergeprocessing");
		assertTrue(host.runUntil(() -> ((TextView) host.top().findViewById(R.id.main_FaceMerage)).getText()
				.toString().endsWith("s)"), 5000));
		FaceMergeActivity merge = openMerge();
		host.surfaceReady();
		table.command("photomerge mergeaccept 30");
		assertTrue(host.runUntil(() -> merge.findViewById(R.id.mButton_merage_paizhao).isEnabled(), 5000));
		assertEquals(View.VISIBLE, merge.findViewById(R.id.mView_merge_count_down).getVisibility());

		host.act("click mButton_merage_paizhao");
		host.focus();
		assertEquals(View.VISIBLE, merge.findViewById(R.id.mView_merge_choose_photo).getVisibility());
		host.act("click mButton_merge_rotation");
		host.act("click mButton_merge_confirm");
		String available = host.await(table, "Command=\"Available\"");
		assertTrue(available, available.contains(Config.getInstance().getPhotoPath()));
		assertTrue(host.await(table, "fetched").contains("HTTP 200"));

		// A real JPEG file plays the table's merged result, and its path travels in the
		// mergesucceed command.
		File merged = Files.createTempFile("merged", ".jpg").toFile();
		Files.write(merged.toPath(), PhoneHost.jpeg(640, 480));
		// A shakecompleted before mergesucceed brings up the dialog that the merged image is later
		// shown in.
		table.command("shakecompleted");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
		table.command("photomerge mergesucceed " + merged);
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog()
				.findViewById(R.id.app_dialog_photo_image).isShown(), 10000));
		assertFalse("a touch outside doesn't drop the merged photo",
				shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());
		host.act("click app_dialog_photo_button_right");
		// Keeping copies the picture into the download path under its own file name and registers
		// that copy with the media scanner.
		File kept = new File(Config.getInstance().getDownloadPath(), merged.getName());
		assertTrue(kept.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(kept.getAbsolutePath()));
	}

	@Test
	public void aRejectedMergeShowsWhyAndATimeOutQuitsOnce() throws Exception {
		// A fulluser rejection shows the full-table text, closes on OK and sends MergeQuit. A
		// second merge accepted with 2 runs out after 2.5 s and shows the timeout text.
		FaceMergeActivity merge = openMerge();
		table.command("photomerge mergereject fulluser");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(host.app.getString(R.string.face_merge_user_full), photoDialogText());
		host.act("click app_dialog_photo_ok");
		assertTrue(host.runUntil(merge::isDestroyed, 5000));
		assertNotNull(host.await(table, "Command=\"MergeQuit\""));

		FaceMergeActivity second = openMerge();
		table.command("photomerge mergeaccept 2");
		assertTrue(host.runUntil(() -> second.findViewById(R.id.mButton_merage_paizhao).isEnabled(), 5000));
		host.run(2500);
		assertEquals(host.app.getString(R.string.face_merge_time_out), photoDialogText());
		// The timeout sends MergeQuit when the timeout text appears, before OK is pressed.
		assertNotNull(host.await(table, "Command=\"MergeQuit\""));
		host.act("click app_dialog_photo_ok");
		assertTrue(host.runUntil(second::isDestroyed, 5000));
		host.run(300);
		// Closing the dialog after the timeout must not send a second MergeQuit within the next
		// 200.
		assertNull(table.next("MergeQuit", 200));
	}
}
