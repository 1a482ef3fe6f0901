/*
 * Runs the app's screens, its service and simulated hardware under Robolectric, so the app can be
 * driven like a user would. Progress goes through step(): it idles the main looper, joins a
 * network the app enabled, launches activities the app started, destroys finished ones, passes
 * their results to the new top and resumes it. run() and runUntil() repeat step() with real sleeps
 * so background threads get time, and move the looper clock by that same time. act() turns a
 * one-line command into a user or hardware action. Build a host, call atTable, then launch or
 * connect, and close it before another host reuses the storage.
 */
package com.lenovo.aura.mumd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does what the phone's system does for the app: the simulated device (Wi-Fi at the table, cameras,
 * running tasks), the bound service, and the activity stack that launches, resumes and finishes
 * the app's screens. Where Robolectric's shadows fall short of a phone, the shadows below (named in
 * robolectric.properties) and the host make up the difference.
 */
public class PhoneHost {
	/** SystemClock.sleep waits as on a phone; the host moves the main looper's clock with real time. */
	@Implements(value = android.os.SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends org.robolectric.shadows.ShadowPausedSystemClock {
		/**
		 * Goes to the host's Thread.sleep wrapper, which keeps the interrupt flag instead of
		 * throwing.
		 */
		@Implementation
		protected static void sleep(long millis) {
			PhoneHost.sleep(millis);
		}
	}

	/**
	 * Android's own TabHost: the indicators stand in the tab widget, a tapped tab becomes current
	 * and only its content shows.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A preview frame compresses to a real JPEG of its luma, as on a phone. */
	@Implements(android.graphics.YuvImage.class)
	public static class RealYuvImage {
		/**
		 * The image being compressed. Its data is read as luma bytes first, with getWidth() bytes
		 * per row.
		 */
		@org.robolectric.annotation.RealObject
		private android.graphics.YuvImage mImage;

		@Implementation
		protected boolean compressToJpeg(android.graphics.Rect rect, int quality, java.io.OutputStream out)
				throws java.io.IOException {
			// Only the luma plane is used, and quality is not used. Each pixel of rect is the byte
			// at row top + y and column left + x, masked to 0..255. For an image 640 wide and a
			// rect at left 10, top 20, pixel (0,0) reads byte 20*640+10 = 12810. The result is
			// ImageIO's answer, false when it has no jpg writer.
			java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(rect.width(), rect.height(),
					java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < rect.height(); y++) {
				for (int x = 0; x < rect.width(); x++) {
					gray.getRaster().setSample(x, y, 0,
							mImage.getYuvData()[(rect.top + y) * mImage.getWidth() + rect.left + x] & 0xff);
				}
			}
			return javax.imageio.ImageIO.write(gray, "jpg", out);
		}
	}

	/**
	 * The SSID handed to atTable so that it appears in the scan results.
	 */
	public static final String TABLE_SSID = "mdmi_Table1_k3Xp9_ad";

	/**
	 * Robolectric's application. All system services, broadcasts and resources are reached through
	 * it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity controllers, top first: push, pop and peek all work at the head.
	 */
	public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Null until startService. It is null again after close, or after step destroys a service that
	 * stopped itself when no screen was left.
	 */
	public ServiceController<MDMIService> service;
	/**
	 * The one controller that is resumed. It is null while the app is in the background or between
	 * screens, and screen() shows that as the home screen.
	 */
	private ActivityController<? extends Activity> mResumed;

	/** Whether the phone's Wi-Fi joins the table network that the app enables. */
	public boolean joins = true;
	/**
	 * SSID of the joined network as stored in its configuration, quotes included.
	 * joinEnabledNetwork joins each network once, and loseWifi clears this.
	 */
	private String mJoined;

	/**
	 * The phone's shared storage, the host's EXTERNAL_STORAGE: not a cache folder, which the media
	 * library would leave out.
	 */
	public final File storage;
	/**
	 * How many paths MediaScannerConnection has recorded so far. step sends a change notice
	 * whenever the count grows.
	 */
	private int mScanned;
	/** What the app's background threads threw; on a phone, each would have ended the app. */
	private static final List<String> sCrashes = Collections.synchronizedList(new ArrayList<>());
	/** The real time up to which the main looper's clock has been moved. */
	private long mClockMovedTo = System.currentTimeMillis();
	/** What the camera sees: the brightness and bright cells of its preview frames. */
	private int mBrightness = 120;
	/**
	 * Bit mask over a 4x4 grid: bit 0 is the top-left cell, counting row by row. Set cells are 40
	 * brighter.
	 */
	private int mBrightCells;

	/**
	 * A fresh app process on a phone whose storage and media store are given: the app's singletons
	 * start anew, as they do when Android starts it.
	 */
	public PhoneHost() throws Exception {
		// Uses EXTERNAL_STORAGE if it is set, otherwise target/sdcard under the working directory.
		// The folder is emptied, so a host built this way starts with no files.
		this(emptied(new File(java.util.Objects.requireNonNullElse(System.getenv("EXTERNAL_STORAGE"), "target/sdcard"))));
	}

	/**
	 * Deletes everything under dir, dir itself included. Walking the sorted paths in reverse order
	 * puts children before their folders, so each folder is already empty when its turn comes. The
	 * constructor recreates dir.
	 */
	private static File emptied(File dir) throws Exception {
		if (dir.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(dir.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		return dir;
	}

	/**
	 * Keeps whatever the storage holds, so a restarted app finds the files a previous host left.
	 */
	public PhoneHost(File storage) throws Exception {
		this.storage = storage;
		storage.mkdirs();
		// Registers 1,048,576 blocks for the storage path, 524,288 of them free and available.
		org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// Serves the media authority, which MediaStore URIs use, from MediaStoreProvider.
		Robolectric.setupContentProvider(mediastore.MediaStoreProvider.class, "media");
		// A picture decodes only from real picture data, as on a phone.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Clears singletons a previous host left in the same JVM. The crash list is static, so it
		// is cleared for each host as well.
		newProcess();
		sCrashes.clear();
		// Failures on other threads are recorded instead of ending the run, and appThreads lists
		// them when a wait fails.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			sCrashes.add(thread.getName() + ": " + e);
			e.printStackTrace();
		});
		// No activity exists yet, so the running-task list names the home screen.
		onTop(null);
	}

	/** The app's singletons start anew, as they do in a new process. */
	private static void newProcess() throws Exception {
		// Sets each class's private static sInstance to null by reflection. getDeclaredField
		// throws if either class has no field with that name.
		for (Class<?> c : new Class<?>[] { com.lenovo.aura.mumd.sdk.Config.class,
				com.lenovo.aura.mumd.sdk.media.MediaFileManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Table access points in range of the phone, and the phone's cameras. */
	public PhoneHost atTable(String... ssids) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A phone's framework classes come initialized from Android's zygote: the app's Wi-Fi thread
		// doesn't initialize them itself.
		new android.net.wifi.WifiConfiguration();
		List<ScanResult> scan = new ArrayList<>();
		for (int i = 0; i < ssids.length; i++) {
			// Each SSID gets a BSSID ending in its index, a signal of -40 dBm minus the index, and
			// a frequency 25 MHz above the previous one. Index 1 gets -41 and 2437.
			scan.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK]", -40 - i,
					2412 + 25 * i));
		}
		shadowOf(wifi).setScanResults(scan);
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(
				Context.SENSOR_SERVICE);
		// The accelerometer is added only once, so calling atTable again adds no second one.
		if (sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(
					android.hardware.Sensor.TYPE_ACCELEROMETER));
		}
		// Camera 0 faces back, mounted at 90 degrees; camera 1 faces front, at 270.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		return this;
	}

	/** Creates the app's service so that binding to it hands over its binder. */
	public MDMIService startService() {
		// The service is created but gets no start command. Its binder is registered so that the
		// app's bindService reaches this instance.
		service = Robolectric.buildService(MDMIService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MDMIService.class),
				service.get().onBind(new Intent(app, MDMIService.class)));
		return service.get();
	}

	/** Launches the app's launcher activity as the home screen does. */
	public Activity launch() {
		// The service is created first when it is missing.
		if (service == null) {
			startService();
		}
		// The same intent the launcher uses: the package's launcher activity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(intent);
		// step runs what the new activity queued, and launches any activity it started right away.
		step();
		return top();
	}

	/** Passes the guide and the first privacy screen as a new user does; returns the main screen. */
	public MainActivity passFirstRun() {
		launch();
		act("page guid_viewpager 2");
		act("click guid_begin_btn");
		// The privacy screen follows a background step, so the looper runs for up to 5 seconds
		// until it is on top.
		runUntil(() -> top() instanceof SetPrivacyActivity, 5000);
		act("click setprivacy_begintousecontainer");
		// The whole stack is searched, not only the top, since other screens may lie over the main
		// one. Returns null when none is there.
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() instanceof MainActivity) {
				return (MainActivity) c.get();
			}
		}
		return null;
	}

	/** Passes the first run and waits until the main screen is connected to the table. */
	public MainActivity connect() {
		return connected(passFirstRun());
	}

	/** Waits until the main screen is connected to the table and the phone serves files. */
	public MainActivity connected(MainActivity main) {
		// After 30 seconds the error message carries the screen dump and the app's threads.
		if (!runUntil(() -> main.findViewById(R.id.main_ScanFace).isEnabled()
				&& service.get().getController().isHTTPServerRunning(), 30000)) {
			throw new AssertionError("not connected: " + screen() + appThreads());
		}
		return main;
	}

	/** Runs the phone until the table gets a line with the given text; null if none came. */
	public String await(table.TableServer table, String text) {
		// A one-element array lets the lambda keep the line it found.
		String[] line = new String[1];
		runUntil(() -> {
			try {
				// Each poll asks the table for its next line containing the text. runUntil runs
				// the looper between polls for at most 20 seconds, and line[0] stays null if none
				// came.
				return (line[0] = table.next(text, 1)) != null;
			} catch (InterruptedException e) {
				// The lambda cannot throw a checked exception, so an interrupt is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}, 20000);
		return line[0];
	}

	/** Ends the app's process: its activities, then its service, whose HTTP port is then free. */
	public void close() {
		// The resumed screen is paused and stopped first; then the activities are destroyed from
		// the top down.
		pauseResumed();
		while (!stack.isEmpty()) {
			stack.pop().destroy();
		}
		onTop(null);
		if (service != null) {
			service.destroy();
			service = null;
		}
		// The process is gone: what its main thread still had queued never runs.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
			// A successful connect is closed at once by the try block; a refused one ends the
			// wait.
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8345)) {
			} catch (java.io.IOException e) {
				return;
			}
		}
	}

	/** What the app's background threads threw and where they are, for a failure message. */
	private static String appThreads() {
		// Collects recorded crashes first, then a short stack for each live thread.
		StringBuilder sb = new StringBuilder();
		for (String crash : sCrashes) {
			sb.append("\n  crashed: ").append(crash);
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Only threads with the app's package prefix somewhere in their stack are listed, and
			// not the main thread. Each shows its first 8 frames outside java.lang.invoke,
			// innermost first, joined by " < ".
			if (java.util.Arrays.toString(e.getValue()).contains("com.lenovo")
					&& !e.getKey().getName().contains("Main Thread")) {
				sb.append("\n  thread ").append(e.getKey().getName()).append(": ").append(java.util.Arrays
						.stream(e.getValue()).filter(f -> !f.getClassName().startsWith("java.lang.invoke")).limit(8)
						.map(String::valueOf).collect(java.util.stream.Collectors.joining(" < ")));
			}
		}
		return sb.toString();
	}

	/**
	 * The controller at the head of the stack is the top; null when the stack is empty.
	 */
	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs the main looper for about the given real time, keeping its clock in step. */
	public void run(long millis) {
		// A do-while, so even run(0) does one step, one sleep and one clock move. The final step
		// handles whatever that move made due.
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			sleep(20);
			long now = System.currentTimeMillis();
			// The looper clock moves by exactly the real time since the last move, and
			// mClockMovedTo is shared by all runs, so no time counts twice. If 23 ms passed,
			// idleFor gets 23 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mClockMovedTo));
			mClockMovedTo = now;
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs the main looper until the condition holds, for at most the given real time. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each 20 ms run, so one that already holds returns at
		// once without running the looper. The deadline is checked only between runs, so a false
		// result can come up to one run late.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	/**
	 * Joins the table network the app enabled, as the phone's Wi-Fi does: the phone gets 127.0.0.2,
	 * so the table is 127.0.0.1.
	 */
	private void joinEnabledNetwork() throws Exception {
		// Takes the network the app last enabled from the Wi-Fi shadow, along with its saved
		// configuration.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
		android.net.wifi.WifiConfiguration config = last == null ? null : shadowOf(wifi).getWifiConfiguration(last.first);
		// Acts only when there is a configuration for that network and it differs from the joined
		// one. With joins false, the phone never connects.
		if (joins && config != null && !config.SSID.equals(mJoined)) {
			mJoined = config.SSID;
			WifiInfo info = ShadowWifiInfo.newInstance();
			// Configuration SSIDs carry quotes, and the connection info takes the bare name.
			shadowOf(info).setSSID(config.SSID.replace("\"", ""));
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
			shadowOf(info).setMacAddress("02:00:00:00:00:10");
			shadowOf(wifi).setConnectionInfo(info);
		}
	}

	/** One accelerometer sample, in m/s² on the phone's x, y and z axes, then a little time. */
	public void sense(float x, float y, float z) {
		// The sample goes to every listener registered on the shadow sensor manager.
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(
				Context.SENSOR_SERVICE);
		android.hardware.Sensor accelerometer = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
				accelerometer, new float[] { x, y, z }).build());
		// 40 ms of looper time after each sample lets the listener and whatever it posted run.
		run(40);
	}

	/**
	 * The camera view's surface comes up, as the window system reports it to the holder's callbacks;
	 * false when the app has no camera view.
	 */
	public boolean surfaceReady() {
		// Returns false when App holds no camera view.
		CameraView view = ((App) app).getCameraView();
		if (view == null) {
			return false;
		}
		// Iterates over a copy, so a callback that changes the list while it runs does not disturb
		// the loop. A 720 x 1280 surface is reported.
		for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder()
				.getCallbacks())) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), android.graphics.PixelFormat.RGBX_8888, 720, 1280);
		}
		step();
		return true;
	}

	/** The app's open camera; null when none is open. */
	private Camera camera() {
		// The camera comes from the camera view that App holds.
		CameraView view = ((App) app).getCameraView();
		return view == null ? null : view.getCamera();
	}

	/**
	 * The camera finishes the focusing the app asked for; false when it asked for none. A picture it
	 * then takes comes to the app as a real JPEG of the picture size; the simulated camera's own
	 * empty one decodes to nothing. A callback for the next preview frame gets what the camera sees.
	 */
	public boolean focus() throws Exception {
		CameraView view = ((App) app).getCameraView();
		Camera camera = camera();
		// Reads the shadow's private autoFocusCallback field: null means no autofocus request is
		// waiting.
		if (camera == null || ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback") == null) {
			return false;
		}
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A camera view with a non-null mHandler gets a real JPEG at the parameters' picture size
		// through its jpeg callback. Otherwise a camera that is previewing gets one frame of the
		// current scene.
		if (ReflectionHelpers.getField(view, "mHandler") != null) {
			Camera.Size size = camera.getParameters().getPictureSize();
			view.jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
		} else if (shadowOf(camera).isPreviewing()) {
			frame(mBrightness, mBrightCells);
		}
		step();
		return true;
	}

	/** A real JPEG picture of the given size. */
	public static byte[] jpeg(int width, int height) throws Exception {
		// Every pixel is black, since a new image starts zeroed, and the JPEG decodes at the given
		// size.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * What the camera sees from now on, and one preview frame of it: every luma byte is the given
	 * brightness, plus 40 in the bright cells of a 4x4 grid. False when no camera is open.
	 */
	public boolean frame(int brightness, int brightCells) {
		// Returns false when no camera is open; otherwise the scene is stored for later focus()
		// calls.
		Camera camera = camera();
		if (camera == null) {
			return false;
		}
		mBrightness = brightness;
		mBrightCells = brightCells;
		// NV21 holds width*height luma bytes followed by half as many chroma bytes, so 640x480
		// needs 460800 bytes. The chroma part stays zero.
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++) {
			// The cell is the column quarter plus 4 times the row quarter. At 640x480, x=500 and
			// y=300 give 2000/640 = 3 and 1200/480*4 = 8, so cell 11, bright when bit 11 of
			// brightCells is set.
			int cell = (i % size.width) * 4 / size.width + (i / size.width) * 4 / size.height * 4;
			nv21[i] = (byte) ((brightCells >> cell & 1) == 1 ? brightness + 40 : brightness);
		}
		// Read before the frame is delivered, so that afterwards it shows whether the app replaced
		// the callback while handling the frame.
		Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		shadowOf(camera).invokePreviewCallback(nv21);
		if (callback == ((App) app).getCameraView().preview
				&& callback == ReflectionHelpers.getField(shadowOf(camera), "previewCallback")) {
			// The scan's callback is set as a one-shot callback: it hears one frame only.
			camera.setPreviewCallback(null);
		}
		return true;
	}

	/** Puts a media file on the phone's storage, as a camera or a download does, and scans it. */
	public File addMedia(String path, byte[] content) throws Exception {
		// path is relative to the storage folder. Missing parent folders are made, and an existing
		// file is overwritten.
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), content);
		mediaChanged();
		return file;
	}

	/** The media scanner's change notice, for every scan the app or the phone asked for. */
	public void mediaChanged() {
		// The notice goes to the images, audio and video collections whatever the file's type, so
		// an observer of any one of them hears every change.
		app.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
	}

	/** The phone drops off the table's Wi-Fi, as when the table's access point restarts. */
	public void loseWifi() {
		// The blank connection info carries no address, and clearing mJoined makes wifi() report
		// no connection and lets the next enabled network be joined again.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		mJoined = null;
		android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
				false, android.net.NetworkInfo.State.DISCONNECTED);
		// The broadcast carries a disconnected Wi-Fi NetworkInfo in EXTRA_NETWORK_INFO.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				info));
	}

	/** Starts the activities the app asked for and drops the ones that finished. */
	public void step() {
		// The shadow records the paths the app asked MediaScannerConnection to scan. Any growth
		// since the last step is sent on as one set of change notices.
		java.util.Set<String> scanned = org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths();
		if (scanned.size() > mScanned) {
			mScanned = scanned.size();
			mediaChanged();
		}
		// This first idle runs what other threads posted, so the activities they started and the
		// finishes they asked for are seen below.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// Checked every step, so the phone joins soon after the app enables a network.
			joinEnabledNetwork();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Intent next;
		// Each launch's setup may start more activities, and this loop takes those in order as
		// well.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			launch(next);
		}
		boolean changed = false;
		// Iterates over a copy because the stack changes inside the loop.
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				boolean wasTop = c == stack.peek();
				stack.remove(c);
				(c == mResumed ? c.pause().stop() : c).destroy();
				mResumed = c == mResumed ? null : mResumed;
				changed |= wasTop;
				Activity caller = top();
				// Only a finished top passes its result on, to the new top, with the finished
				// activity's own intent as the request.
				if (wasTop && caller != null && shadowOf(c.get()).getResultIntent() != null) {
					shadowOf(caller).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
			}
		}
		// Only when the top changed and nothing is resumed does the new top restart and resume.
		if (changed && !stack.isEmpty() && mResumed == null) {
			mResumed = stack.peek().restart().resume();
			onTop(top());
		}
		if (stack.isEmpty()) {
			onTop(null);
		}
		// With no screen left, a service that called stopSelf is destroyed; while screens exist it
		// stays.
		if (stack.isEmpty() && service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// This second idle runs what the lifecycle calls above posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity named by the intent's component and puts it on the stack. It throws
	 * unchecked if the class does not exist.
	 */
	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent()
					.getClassName());
			for (ActivityController<? extends Activity> c : stack) {
				// MainActivity is the only class that is reused: starting it again finishes the
				// screens above the existing one and resumes it. Every other class always gets a
				// new instance on top.
				if (c.get().getClass() == cls && cls == MainActivity.class && !c.get().isFinishing()) {
					pauseResumed();
					// The activities above are finished and destroyed one by one, top first.
					while (stack.peek() != c) {
						stack.peek().get().finish();
						stack.pop().destroy();
					}
					mResumed = c.restart().resume();
					onTop(c.get());
					return;
				}
			}
			pauseResumed();
			// The controller is pushed and named in the task list before setup, so create, start
			// and resume already see it as the top.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.push(c);
			onTop(c.get());
			mResumed = c.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user comes back to the app from the home screen. */
	public void returnToApp() {
		// Needs a non-empty stack, which act("launch") checks first. restart brings the stopped
		// top through onRestart, onStart and onResume.
		mResumed = stack.peek().restart().resume();
		onTop(top());
		step();
	}

	/**
	 * Every move to another screen goes through here, so at most one controller is ever resumed.
	 */
	private void pauseResumed() {
		if (mResumed != null) {
			mResumed.pause().stop();
			mResumed = null;
		}
	}

	/** The running-task list names the activity on top, as the app checks it; else the home screen. */
	public void onTop(Activity activity) {
		// A single task whose top and base are the same component. The home screen is given a
		// fixed launcher component.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity == null ? new ComponentName("com.android.launcher", "Home")
				: new ComponentName(app, activity.getClass());
		task.baseActivity = task.topActivity;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/**
	 * What the screen shows now: the Wi-Fi line of the status bar, the top activity, its visible
	 * texts, a pop-up, a dialog, the last toast, the notification.
	 */
	public String screen() {
		// Starts with the Wi-Fi line, then names the top activity, or the home screen when one
		// exists but none is resumed.
		StringBuilder sb = new StringBuilder(wifi()).append("\n");
		Activity top = top();
		if (top != null && mResumed == null) {
			sb.append("[home screen; the app is in the background]");
		} else {
			sb.append("[").append(top == null ? "no activity" : top.getClass().getSimpleName()).append("]");
		}
		// The activity's texts are listed only while it is resumed; a showing pop-up or dialog is
		// listed either way.
		if (top != null && mResumed != null) {
			texts(top.getWindow().getDecorView(), sb);
		}
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			sb.append("\n  pop-up:");
			texts(popup.getContentView(), sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		// The latest toast is listed even if it would long since have faded.
		if (ShadowToast.getLatestToast() != null) {
			sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		android.app.Notification n = notification();
		if (n != null) {
			sb.append("\n  notification: ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		}
		return sb.toString();
	}

	/**
	 * The service's last foreground notification; null without a service or when it never ran in
	 * the foreground.
	 */
	private android.app.Notification notification() {
		return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
	}

	/**
	 * The status bar's Wi-Fi line: the network joined and the phone's address, and a static
	 * address that the app put on that network's configuration.
	 */
	private String wifi() {
		// Reports no connection until joinEnabledNetwork has joined and the info holds an address.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (mJoined == null || info.getIpAddress() == 0) {
			return "wifi: not connected";
		}
		StringBuilder sb = new StringBuilder("wifi: ").append(info.getSSID().replace("\"", "")).append(", ")
				.append(android.text.format.Formatter.formatIpAddress(info.getIpAddress()));
		for (android.net.wifi.WifiConfiguration config : wifi.getConfiguredNetworks()) {
			// Only the joined network's configuration is checked for a static address.
			android.net.StaticIpConfiguration fixed = config.SSID.equals(mJoined)
					? config.getIpConfiguration().getStaticIpConfiguration() : null;
			if (fixed != null && fixed.getIpAddress() != null) {
				sb.append(" (static address set by the app: ")
						.append(fixed.getIpAddress().getAddress().getHostAddress()).append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * What the phone's hardware does: shake N, flat, tilt, screen on|off, battery LEVEL, surface,
	 * focus, frame BRIGHTNESS [CELLS], media PATH (a new photo on the storage). Null for no
	 * hardware action, false when there is nothing to do it on.
	 */
	private Boolean device(String[] w) throws Exception {
		// Dispatches on the first word; later words are read as numbers or a path where a case
		// needs them.
		switch (w[0]) {
		case "shake":
			for (int i = 0; i < Integer.parseInt(w[1]); i++) {
				// The samples alternate +20 and -20 m/s² on x, with gravity on z. "shake 3" sends
				// +20, -20, +20 and then the tilt pair.
				sense(i % 2 == 0 ? 20 : -20, 0, 9.8f);
			}
			// The hand stops: the accelerometer goes on reporting the phone at rest in it.
			return device(new String[] { "tilt" });
		case "flat":
		case "tilt":
			// Each posture is sent twice. Flat puts all 9.8 on z. Tilt puts 5 on x and 8.4 on z,
			// about 9.78 in all.
			sense(w[0].equals("flat") ? 0 : 5, 0, w[0].equals("flat") ? 9.8f : 8.4f);
			sense(w[0].equals("flat") ? 0 : 5, 0, w[0].equals("flat") ? 9.8f : 8.4f);
			return true;
		case "screen":
			app.sendBroadcast(new Intent(w[1].equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
			return true;
		case "battery":
			// Only the level extra is put in the broadcast.
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", Integer.parseInt(w[1])));
			return true;
		case "surface":
			return surfaceReady();
		case "focus":
			return focus();
		case "frame":
			// Cells default to 0, which gives an even frame.
			return frame(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0);
		case "media":
			// Puts a 64 x 48 black JPEG at the given storage path.
			addMedia(w[1], jpeg(64, 48));
			return true;
		default:
			// Null tells act to treat the words as a view action.
			return null;
		}
	}

	/**
	 * Does one user action: click TEXT|ID, page ID N, type ID TEXT, key back|menu|home, launch (the
	 * launcher icon), notification (a tap on the app's notification), locale LANG (the phone's
	 * language changes), or a hardware action. False when there is nothing to do it on.
	 */
	public boolean act(String action) {
		// Splits into at most three words, so the third keeps the rest of the line and "type ID
		// TEXT" keeps the spaces in TEXT.
		String[] w = action.split("\\s+", 3);
		Activity top = top();
		// Keys need an activity. With none, the command falls through to view(), which acts only
		// on a showing pop-up or dialog.
		if (w[0].equals("key") && top != null) {
			if (w[1].equals("home")) {
				// Home sends the close-dialogs broadcast with reason homekey, pauses and stops the
				// resumed screen, and names the home screen on top. The stack stays as it is.
				app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
				pauseResumed();
				onTop(null);
			} else if (w[1].equals("menu")) {
				// Menu calls onMenuOpened directly, with no menu object.
				top.onMenuOpened(android.view.Window.FEATURE_OPTIONS_PANEL, null);
			} else {
				// Back is a down and up pair on the top activity. If it finishes, the following
				// step removes it and resumes the one below.
				top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
						android.view.KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
						android.view.KeyEvent.KEYCODE_BACK));
			}
			step();
			return true;
		}
		try {
			if (w[0].equals("launch")) {
				// The launcher brings the app's task to the front, or starts the app anew.
				if (top == null) {
					if (service == null) {
						newProcess();
					}
					launch();
				} else if (mResumed == null) {
					returnToApp();
				}
				return true;
			} else if (w[0].equals("notification")) {
				android.app.Notification n = notification();
				if (n == null || n.contentIntent == null) {
					return false;
				}
				// Sends the notification's PendingIntent; an activity it starts is launched by the
				// step below.
				n.contentIntent.send();
			} else if (w[0].equals("locale") && w.length > 1) {
				// Adds the language qualifier and tells the application about the new
				// configuration; activities are not recreated here.
				RuntimeEnvironment.setQualifiers("+" + w[1]);
				app.onConfigurationChanged(app.getResources().getConfiguration());
			} else {
				Boolean done = device(w);
				if (done == null) {
					// Anything else is a click, page or type on a view, and view() does its own
					// step.
					return view(action, top);
				} else if (!done) {
					return false;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		step();
		return true;
	}

	/**
	 * Acts on the view named (a click's name is the rest of the line): on a showing pop-up or
	 * dialog first, as they lie over the screen.
	 */
	private boolean view(String action, Activity top) {
		// Splits the same way as act: at most three words.
		String[] w = action.split("\\s+", 3);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Searches only one root: the showing pop-up, else the showing dialog, else the top
		// activity's window.
		View root = popup != null && popup.isShowing() ? popup.getContentView()
				: dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: top == null ? null : top.getWindow().getDecorView();
		// For a click the name is everything after the first word, so "click Begin to use" looks
		// for "Begin to use". For page and type it is the second word.
		View view = root == null || w.length < 2 ? null : find(root, w[0].equals("click") ? action.split("\\s+", 2)[1] : w[1]);
		if (view == null) {
			return false;
		} else if (w[0].equals("click")) {
			tap(view);
		} else if (w[0].equals("page")) {
			((android.support.v4.view.ViewPager) view).setCurrentItem(Integer.parseInt(w[2]));
		} else if (w[0].equals("type")) {
			((TextView) view).setText(w.length > 2 ? w[2] : "");
		}
		step();
		return true;
	}

	/**
	 * A touch on the view goes to it or to its nearest clickable parent, which ignores it while
	 * disabled; on a row of a list or grid it is that list's item click.
	 */
	private static void tap(View view) {
		// Walks up from the view. The first clickable view takes the click, and nothing happens if
		// it is disabled. A view that is not clickable but sits directly in an AdapterView becomes
		// that list's item click with its position and id. With neither, the tap does nothing.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				if (v.isEnabled()) {
					v.performClick();
				}
				return;
			} else if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
	}

	/** The visible view whose id name or text is the given one. */
	public View find(View view, String name) {
		// Depth-first with children in order, and the first match wins. An invisible view hides
		// its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Views without a positive id can only match by their text.
		if (view.getId() > 0 && name.equals(idName(view))
				|| view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Gives an empty name instead of an exception when an id has no resource entry.
	 */
	private String idName(View view) {
		try {
			return app.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Adds each visible, non-empty TextView's text on its own line, marked when disabled,
	 * depth-first. Buttons count, being TextViews.
	 */
	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("\n  ").append(view.isEnabled() ? "" : "(disabled) ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Keeps the interrupt flag set so callers can still see it; the wait may then end early.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
