/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have:
 * it answers image, audio and video queries from the real files on the emulated external storage,
 * keeping each file's id for as long as it exists. The start example and the tests register it;
 * a file the media scanner is asked to scan is announced to observers by the phone host.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "wav", "ogg", "aac", "amr", "flac");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
	private final Map<String, Long> mIds = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> segments = uri.getPathSegments();
		String kind = segments.size() > 1 ? segments.get(1) : "";
		List<String> extensions = kind.equals("images") ? IMAGES : kind.equals("audio") ? AUDIO
				: kind.equals("video") ? VIDEO : null;
		if (extensions == null || segments.size() < 3 || !segments.get(2).equals("media")) {
			return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		}
		List<File> files = new ArrayList<>();
		collect(Environment.getExternalStorageDirectory(), extensions, files);
		if (order != null && order.toLowerCase(Locale.ROOT).startsWith("date_modified desc")) {
			files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		}
		String[] columns = projection != null ? projection : new String[] { "_id", "_data", "_size",
				"date_modified" };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (File f : files) {
			long id = id(f);
			// Only a trailing id and the "_data=?" selection are honoured and any other selection
			// is ignored, unlike Android's media provider, which applies the selection to its
			// rows.
			if (segments.size() > 3 && Long.parseLong(segments.get(3)) != id
					|| "_data=?".equals(selection) && !f.getAbsolutePath().equals(args[0])) {
				continue;
			}
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = value(columns[i], f, id);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private Object value(String column, File f, long id) {
		switch (column) {
		case "_id":
			return id;
		case "_data":
			return f.getAbsolutePath();
		case "_size":
			return f.length();
		case "date_modified":
		case "date_added":
			return f.lastModified() / 1000;
		case "datetaken":
			return f.lastModified();
		case "orientation":
			// Always 0 here, whereas Android's media provider reports the stored rotation of an
			// image.
			return 0;
		case "width":
		case "height":
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			return column.equals("width") ? options.outWidth : options.outHeight;
		case "album":
			return f.getParentFile().getName();
		case "artist":
			return "<unknown>";
		default:
			return null;
		}
	}

	private long id(File f) {
		Long id = mIds.get(f.getAbsolutePath());
		if (id == null) {
			id = (long) mIds.size() + 1;
			mIds.put(f.getAbsolutePath(), id);
		}
		return id;
	}

	private static void collect(File dir, List<String> extensions, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = child.getName();
			if (child.isDirectory()) {
				collect(child, extensions, files);
			} else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
				files.add(child);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always null, whereas Android's media provider answers a MIME type for its media URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Adds nothing and returns null, whereas Android's media provider inserts a row and
		// returns its URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Removes nothing and reports 0 rows, as update below does too, unlike Android's media
		// provider.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
