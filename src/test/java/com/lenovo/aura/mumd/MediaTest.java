/*
 * Exercises the media side of the app on the simulated phone of PhoneHost. It covers the choice of
 * public photo folders on the privacy screen and its reload after a restart, the metadata and
 * change messages the table receives, and the HTTP file and streaming server on port 8345. It also
 * covers Config's zone handling and the 250-item packet split. setUp places a camera photo, a
 * photo in a folder named Private and a song, and brings the table's network into range. The flows
 * then pass the guide, untick Private and wait for the connection, so only Private stays out of
 * the public zone.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.GridView;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaLibraryInfo;
import com.lenovo.aura.mumd.sdk.mumdmessage.MediaLibraryMessageProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AtTheTable {
	/**
	 * Files placed by setUp. Tests compare paths and parent folders against them, and some delete
	 * them so that the media library changes.
	 */
	private File photo, secret, song;

	@Before
	public void setUp() throws Exception {
		// addMedia also sends the media change notices, so each file can reach the app's media
		// library.
		photo = host.addMedia("DCIM/Camera/beach.jpg", PhoneHost.jpeg(64, 48));
		secret = host.addMedia("Pictures/Private/secret.jpg", PhoneHost.jpeg(64, 48));
		song = host.addMedia("Music/song.mp3", new byte[4000]);
		// Only this SSID appears in the scan results. atTable also adds the accelerometer and the
		// two cameras.
		host.atTable(PhoneHost.TABLE_SSID);
	}


	/** Passes the guide, unticks the Private photo folder on the first privacy screen and begins. */
	private MainActivity chooseFoldersAndConnect() {
		host.launch();
		host.act("page guid_viewpager 2");
		host.act("click guid_begin_btn");
		GridView photos = photoFolders();
		// A grid item click changes that folder's tick. Only the row named Private is clicked, so
		// the camera folder keeps its default state.
		for (int i = 0; i < photos.getChildCount(); i++) {
			TextView name = photos.getChildAt(i).findViewById(R.id.setprivace_filename);
			if (name.getText().toString().equals("Private")) {
				photos.performItemClick(photos.getChildAt(i), i, 0);
			}
		}
		host.act("click setprivacy_begintousecontainer");
		// connected loops for up to 30 seconds until the scan-face button is enabled and the HTTP
		// server runs; otherwise it throws with a dump of the screen and the app's threads.
		return host.connected((MainActivity) host.top());
	}

	/** The privacy screen once its scan shows the two photo folders. */
	private GridView photoFolders() {
		// The grid fills after a background scan, so the looper runs until the privacy screen is
		// on top with exactly two folder rows, Camera and Private, for at most 10 seconds.
		assertTrue(host.runUntil(() -> host.top() instanceof SetPrivacyActivity
				&& ((GridView) host.top().findViewById(R.id.picture)).getChildCount() == 2, 10000));
		return host.top().findViewById(R.id.picture);
	}

	@Test
	public void privacyChoiceIsSavedAndLoadedAfterARestart() throws Exception {
		chooseFoldersAndConnect();
		host.close();

		// A new PhoneHost over the same storage folder keeps the files but resets the Config and
		// MediaFileManager singletons. The zone read below can therefore come only from what was
		// stored.
		host = new PhoneHost(host.storage).atTable(PhoneHost.TABLE_SSID);
		// Only the service is created; no screen is launched before the zone is read.
		host.startService();
		// Type 0 must hold just the camera folder, because Private was unticked. Type 1 must hold
		// just the song's folder.
		assertEquals(new HashSet<>(Arrays.asList(photo.getParent())), Config.getInstance().getPublicZone(0));
		assertEquals(new HashSet<>(Arrays.asList(song.getParent())), Config.getInstance().getPublicZone(1));
		assertFalse(Config.getInstance().isFirstSetPrivacy());
	}

	@Test
	public void theTableGetsTheMetadataOfPublicFilesAndTheirChanges() throws Exception {
		chooseFoldersAndConnect();
		// The table's query is answered first with a count message and then with the list. The
		// list must name both public files and not the one in Private.
		table.command("query");
		assertTrue(host.await(table, "metadatacount").contains("Count=\"2\""));
		String list = host.await(table, "metadatalist");
		assertTrue(list, list.contains("Path<" + photo.getPath() + ">") && list.contains("Path<" + song.getPath() + ">"));
		assertFalse(list.contains("secret.jpg"));

		// A new file in a public folder must bring an add update. The file added next in Private
		// must not show up in the update that reports the removal of beach.jpg.
		host.addMedia("DCIM/Camera/sunset.jpg", new byte[100]);
		assertTrue(host.await(table, "mediaupdate").contains("Action=\"add\""));
		host.addMedia("Pictures/Private/other.jpg", new byte[100]);
		photo.delete();
		// Deleting a file sends no notice of its own, so the change notice is sent here.
		host.mediaChanged();
		String removed = host.await(table, "mediaupdate");
		assertTrue(removed, removed.contains("Action=\"remove\"") && removed.contains("beach.jpg"));
		assertFalse(removed.contains("other.jpg"));
	}

	@Test
	public void theSavedChoiceShowsInSettingsAndAChangeReachesTheTable() throws Exception {
		chooseFoldersAndConnect();
		File other = host.addMedia("Pictures/Private/other.jpg", PhoneHost.jpeg(64, 48));
		secret.delete();
		host.mediaChanged();
		// MediaFileManager keeps files of every folder, private ones included. Polling until it
		// has other.jpg and has dropped secret.jpg makes sure both changes are known before
		// settings opens.
		assertTrue(host.runUntil(() -> {
			List<MediaFileInfo> all = MediaFileManager.getInstance().getMediaFileInfos();
			return all.stream().anyMatch(f -> f.getPath().equals(other.getPath()))
					&& all.stream().noneMatch(f -> f.getPath().equals(secret.getPath()));
		}, 10000));
		host.act("click main_setting");
		host.act("click settings_setprivacycontainer");
		GridView photos = photoFolders();
		for (int i = 0; i < photos.getChildCount(); i++) {
			CheckImageView check = photos.getChildAt(i).findViewById(R.id.setprivace_checked);
			String name = ((TextView) photos.getChildAt(i).findViewById(R.id.setprivace_filename)).getText().toString();
			// Each tick must match the saved choice: every folder ticked except Private. Clicking
			// Private then makes it public.
			assertEquals(name, !name.equals("Private"), check.isChecked());
			if (name.equals("Private")) {
				photos.performItemClick(photos.getChildAt(i), i, 0);
			}
		}
		// Pressing OK with Private now public must send an add for other.jpg. secret.jpg was
		// deleted earlier, so it must not be offered.
		host.act("click setprivacy_ok");
		String update = host.await(table, "mediaupdate");
		assertTrue(update, update.contains("Action=\"add\"") && update.contains("other.jpg"));
		assertFalse("a deleted file is not offered", update.contains("secret.jpg"));
	}

	/**
	 * Builds a POST to the phone's /file endpoint whose body is a Download element with the ID,
	 * type and thumbnail flag, and the path in CDATA. The response is only read when the caller
	 * first asks for its code or body.
	 */
	private static HttpURLConnection post(String type, long id, String path, boolean thumbnail) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8345/file").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("<Download ID=\"" + id + "\" Type=\"" + type + "\" IsThumbnail=\"" + thumbnail
				+ "\"><![CDATA[" + path + "]]></Download>").getBytes("UTF-8"));
		return c;
	}

	@Test
	public void publicFilesAreServedOverHttpAndPrivateOnesRefused() throws Exception {
		chooseFoldersAndConnect();
		// Expected answers: 200 with the whole file, and 200 with a JPEG for a thumbnail. A file
		// in Private gets 401, under the facescan type as well. A missing name inside a public
		// folder gets 404.
		HttpURLConnection file = post("photo", -1, photo.getPath(), false);
		assertEquals(200, file.getResponseCode());
		assertEquals(photo.length(), file.getInputStream().readAllBytes().length);
		HttpURLConnection thumbnail = post("photo", -1, photo.getPath(), true);
		assertEquals(200, thumbnail.getResponseCode());
		assertTrue(thumbnail.getContentType().startsWith("image/jpeg"));
		assertEquals(401, post("photo", -1, secret.getPath(), false).getResponseCode());
		assertEquals("face photos come from the photo folder only", 401,
				post("facescan", -1, secret.getPath(), false).getResponseCode());
		assertEquals(404, post("photo", -1, photo.getParent() + "/gone.jpg", false).getResponseCode());

		// The streaming route is the type, an id, then the file's absolute path. Asking for bytes
		// 1000 to 1999 of the 4000-byte song must give 206, that Content-Range, and exactly 1000
		// bytes.
		HttpURLConnection stream = (HttpURLConnection) new URL("http://127.0.0.1:8345/streaming/music/1"
				+ song.getPath()).openConnection();
		stream.setRequestProperty("Range", "bytes=1000-1999");
		assertEquals(206, stream.getResponseCode());
		assertEquals("bytes 1000-1999/4000", stream.getHeaderField("Content-Range"));
		assertEquals(1000, stream.getInputStream().readAllBytes().length);
		// On the streaming route a private file is answered 404, where /file gives 401.
		HttpURLConnection hidden = (HttpURLConnection) new URL("http://127.0.0.1:8345/streaming/photo/-1"
				+ secret.getPath()).openConnection();
		assertEquals(404, hidden.getResponseCode());

		// another address than the table's (.1 of the phone's network) is refused
		try (Socket other = new Socket()) {
			other.bind(new InetSocketAddress("127.0.0.3", 0));
			other.connect(new InetSocketAddress("127.0.0.2", 8345));
			other.getOutputStream().write(("GET /streaming/music/1" + song.getPath()
					+ " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			// readAllBytes returns once the server closes the connection, and the status line is
			// the text before the first CRLF.
			String status = new String(other.getInputStream().readAllBytes(), "UTF-8").split("\r\n")[0];
			assertTrue(status, status.contains(" 401 "));
		}
	}

	@Test
	public void zoneChangesAreWorkedOutPerTypeAndPacketsHold250Items() {
		// Config is driven directly, without any screen. setContext comes first, and the stored
		// rows are later read back from mdmi_config.db through the same app.
		Config config = Config.getInstance();
		config.setContext(host.app);
		Map<Integer, List<String>> zone = new HashMap<>();
		zone.put(0, Arrays.asList("/sd/A", "/sd/B"));
		config.setPublicZone(zone);
		// Setting type 0 again replaces A and B with B and C rather than adding to them.
		zone.put(0, Arrays.asList("/sd/B", "/sd/C"));
		config.setPublicZone(zone);
		assertEquals(new HashSet<>(Arrays.asList("/sd/B", "/sd/C")), config.getPublicZone(0));
		// isPublic ignores case ("/SD/c" matches "/sd/C"). It only accepts files under a folder of
		// the same type, and it rejects a folder that was removed from the zone.
		assertTrue(config.isPublic(0, "/SD/c/x.jpg"));
		assertFalse(config.isPublic(0, "/sd/A/x.jpg"));
		assertFalse(config.isPublic(1, "/sd/B/x.mp3"));

		List<String> photoDirs = new ArrayList<>();
		for (int i = 0; i < 120; i++) {
			photoDirs.add("/sd/P" + i);
		}
		// 120 photo folders, an empty music list and one video folder must store 121 rows. The
		// empty type adds none, and the long list is not cut.
		zone.put(0, photoDirs);
		zone.put(1, new ArrayList<>());
		zone.put(2, Arrays.asList("/sd/V"));
		config.setPublicZone(zone);
		try (Cursor rows = host.app.openOrCreateDatabase("mdmi_config.db", 0, null)
				.rawQuery("select count(*) from mdmi_tb_privacy", null)) {
			rows.moveToFirst();
			assertEquals("every public folder is stored", 121, rows.getInt(0));
		}

		List<MediaFileInfo> files = new ArrayList<>();
		// With 251 items and 250 per packet, the first packet holds 250 and the second holds the
		// remaining 1.
		for (int i = 0; i < 251; i++) {
			files.add(new MediaFileInfo(1, i, "/sd/Music/" + i + ".mp3", 10));
		}
		String[] packets = new MediaLibraryMessageProcessor().pack(new MediaLibraryInfo(files));
		assertEquals(2, packets.length);
		assertTrue(packets[0].contains("Count=\"250\"") && packets[1].contains("Count=\"1\""));
	}
}
