/*
 * Classifies files by extension into numeric media codes and MIME types, and loads album art,
 * thumbnails and image sizes through Android media APIs. The static initializer fills two tables
 * once: upper-case extension to code plus MIME, and MIME back to code. Audio, image and video are
 * told apart only by three disjoint code ranges. getMediaType converts a path into
 * MediaFileManager categories, which MediaFileFilter compares against. The thumbnail, artwork and
 * compress helpers keep no state; each opens and closes its own streams or descriptors.
 */
package com.lenovo.aura.mumd.sdk.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video.Thumbnails;

import com.lenovo.aura.mumd.sdk.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class MediaHelper {
	/**
	 * Registered entries returned by getFileType are the same objects held in sFileTypeMap, so
	 * writing to these public fields changes later lookups of that extension.
	 */
	public static class MediaFileType {

		public int fileType;
		public String mimeType;

		MediaFileType(int fileType, String mimeType) {
			this.fileType = fileType;
			this.mimeType = mimeType;
		}
	}

	/**
	 * -1 lies below every range, so all three isXxxFileType checks return false for it.
	 */
	public static final int FILE_TYPE_UNKNOWN = -1;

	// start image file type
	public static final int FILE_TYPE_JPEG = 728;
	public static final int FILE_TYPE_GIF = 729;
	public static final int FILE_TYPE_PNG = 730;
	public static final int FILE_TYPE_BMP = 731;
	public static final int FILE_TYPE_WBMP = 732;
	public static final int FILE_TYPE_CGM = 733;

	public static final int FILE_TYPE_G3 = 734;
	public static final int FILE_TYPE_IEF = 735;
	public static final int FILE_TYPE_JPE = 736;
	public static final int FILE_TYPE_KTX = 737;
	public static final int FILE_TYPE_BTIF = 738;
	public static final int FILE_TYPE_SVG = 739;
	public static final int FILE_TYPE_SVGZ = 740;
	public static final int FILE_TYPE_TIFF = 741;
	public static final int FILE_TYPE_TIF = 742;
	public static final int FILE_TYPE_PSD = 743;
	public static final int FILE_TYPE_UVI = 744;
	public static final int FILE_TYPE_UVVI = 745;
	public static final int FILE_TYPE_UVG = 746;
	public static final int FILE_TYPE_UVVG = 747;
	public static final int FILE_TYPE_SUB = 748;
	public static final int FILE_TYPE_DJVU = 749;
	public static final int FILE_TYPE_DJV = 750;
	public static final int FILE_TYPE_DWG = 751;
	public static final int FILE_TYPE_DXF = 752;
	public static final int FILE_TYPE_FBS = 753;
	public static final int FILE_TYPE_FPX = 754;
	public static final int FILE_TYPE_FST = 755;
	public static final int FILE_TYPE_MMR = 756;
	public static final int FILE_TYPE_RLC = 757;
	public static final int FILE_TYPE_MDI = 758;
	public static final int FILE_TYPE_NPX = 759;
	public static final int FILE_TYPE_XIF = 760;
	public static final int FILE_TYPE_WEBP = 761;
	public static final int FILE_TYPE_RAS = 762;
	public static final int FILE_TYPE_CMX = 763;
	public static final int FILE_TYPE_FH = 764;
	public static final int FILE_TYPE_FHC = 765;
	public static final int FILE_TYPE_FH4 = 766;
	public static final int FILE_TYPE_FH5 = 767;
	public static final int FILE_TYPE_FH7 = 768;
	public static final int FILE_TYPE_ICO = 769;
	public static final int FILE_TYPE_PCX = 770;
	public static final int FILE_TYPE_PIC = 771;
	public static final int FILE_TYPE_PCT = 772;
	public static final int FILE_TYPE_PNM = 773;
	public static final int FILE_TYPE_PBM = 774;
	public static final int FILE_TYPE_PGM = 775;
	public static final int FILE_TYPE_PPM = 776;
	public static final int FILE_TYPE_RGB = 777;
	public static final int FILE_TYPE_XBM = 778;
	public static final int FILE_TYPE_XPM = 779;
	/**
	 * XWD closes the image range 728 to 780; a new image code has to fall inside it or
	 * LAST_IMAGE_FILE_TYPE has to move.
	 */
	public static final int FILE_TYPE_XWD = 780;

	// end image file type

	// start audio file type
	public static final int FILE_TYPE_MP3 = 683;
	public static final int FILE_TYPE_M4A = 684;
	public static final int FILE_TYPE_WAV = 685;
	public static final int FILE_TYPE_AMR = 686;
	public static final int FILE_TYPE_AWB = 687;
	public static final int FILE_TYPE_WMA = 688;
	public static final int FILE_TYPE_OGG = 689;
	public static final int FILE_TYPE_AAC = 690;

	public static final int FILE_TYPE_MKA = 691;
	public static final int FILE_TYPE_MID = 692;
	public static final int FILE_TYPE_SMF = 693;
	public static final int FILE_TYPE_IMY = 694;
	public static final int FILE_TYPE_ADP = 695;

	public static final int FILE_TYPE_DRA = 710;
	public static final int FILE_TYPE_DTS = 711;
	public static final int FILE_TYPE_DTSHD = 712;

	public static final int FILE_TYPE_EOL = 709;
	public static final int FILE_TYPE_LVP = 713;
	public static final int FILE_TYPE_PYA = 714;
	public static final int FILE_TYPE_ECELP4800 = 715;
	public static final int FILE_TYPE_ECELP7470 = 716;
	public static final int FILE_TYPE_ECELP9600 = 717;
	public static final int FILE_TYPE_RIP = 718;

	public static final int FILE_TYPE_M2A = 704;
	public static final int FILE_TYPE_M3A = 705;
	public static final int FILE_TYPE_MP2A = 703;
	public static final int FILE_TYPE_MPGA = 701;
	public static final int FILE_TYPE_MP2 = 702;
	public static final int FILE_TYPE_MP4A = 700;
	public static final int FILE_TYPE_SPX = 706;
	public static final int FILE_TYPE_UVA = 707;
	public static final int FILE_TYPE_UVVA = 708;

	public static final int FILE_TYPE_AU = 696;
	public static final int FILE_TYPE_KAR = 698;
	public static final int FILE_TYPE_RMI = 699;
	public static final int FILE_TYPE_SND = 697;

	public static final int FILE_TYPE_AIFF = 721;
	public static final int FILE_TYPE_AIF = 720;
	public static final int FILE_TYPE_WEBA = 719;
	public static final int FILE_TYPE_AIFC = 722;

	public static final int FILE_TYPE_RAM = 724;
	public static final int FILE_TYPE_WAX = 723;
	public static final int FILE_TYPE_RMP = 726;
	public static final int FILE_TYPE_RA = 725;

	/**
	 * Classification uses inclusive ranges: audio 683..726, image 728..780, video 848..898. No
	 * constant uses 727 or 781..847, so those values classify as nothing.
	 */
	private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
	private static final int LAST_IMAGE_FILE_TYPE = FILE_TYPE_XWD;

	private static final int FIRST_AUDIO_FILE_TYPE = FILE_TYPE_MP3;
	/**
	 * Audio codes are declared out of numeric order; RMP (726) is the largest value, which is why
	 * it ends the range rather than the last-declared constant.
	 */
	private static final int LAST_AUDIO_FILE_TYPE = FILE_TYPE_RMP;
	// end audio file type

	// start video file type
	public static final int FILE_TYPE_MP4 = 848;
	public static final int FILE_TYPE_M4V = 849;

	public static final int FILE_TYPE_MOV = 872;
	public static final int FILE_TYPE_MPG4 = 865;
	public static final int FILE_TYPE_MPG = 866;
	public static final int FILE_TYPE_MP2TS = 855;

	public static final int FILE_TYPE_3GPP = 850;
	public static final int FILE_TYPE_3GPP2 = 851;

	public static final int FILE_TYPE_QT = 871;
	public static final int FILE_TYPE_MPE = 867;
	public static final int FILE_TYPE_MJ2 = 862;
	public static final int FILE_TYPE_MJP2 = 863;
	public static final int FILE_TYPE_MP4V = 864;

	public static final int FILE_TYPE_H261 = 856;
	public static final int FILE_TYPE_H263 = 857;
	public static final int FILE_TYPE_H264 = 858;
	public static final int FILE_TYPE_JPGV = 859;
	public static final int FILE_TYPE_JPM = 860;
	public static final int FILE_TYPE_JPGM = 861;
	public static final int FILE_TYPE_OGV = 870;
	public static final int FILE_TYPE_M2V = 869;
	public static final int FILE_TYPE_M1V = 868;
	public static final int FILE_TYPE_FLI = 891;
	public static final int FILE_TYPE_FLV = 892;
	public static final int FILE_TYPE_WM = 894;
	public static final int FILE_TYPE_WMV = 852;
	public static final int FILE_TYPE_ASF = 853;
	public static final int FILE_TYPE_MKV = 854;
	public static final int FILE_TYPE_WMX = 895;
	public static final int FILE_TYPE_WVX = 896;

	public static final int FILE_TYPE_AVI = 897;
	public static final int FILE_TYPE_MOVIE = 898;
	public static final int FILE_TYPE_UVU = 887;
	public static final int FILE_TYPE_UVVU = 888;
	public static final int FILE_TYPE_UVH = 873;
	public static final int FILE_TYPE_UVM = 875;
	public static final int FILE_TYPE_UVP = 877;
	public static final int FILE_TYPE_UVS = 879;
	public static final int FILE_TYPE_UVV = 881;
	public static final int FILE_TYPE_UVVH = 874;
	public static final int FILE_TYPE_UVVM = 876;
	public static final int FILE_TYPE_UVVP = 878;
	public static final int FILE_TYPE_UVVS = 880;
	public static final int FILE_TYPE_UVVV = 882;
	public static final int FILE_TYPE_MXU = 884;
	public static final int FILE_TYPE_M4U = 885;
	public static final int FILE_TYPE_F4V = 890;
	public static final int FILE_TYPE_FVT = 883;
	public static final int FILE_TYPE_PYV = 886;
	public static final int FILE_TYPE_VIV = 889;
	public static final int FILE_TYPE_ASX = 893;
	private static final int FIRST_VIDEO_FILE_TYPE = FILE_TYPE_MP4;
	/**
	 * MOVIE (898) is the highest video code and MP4 (848) the lowest, whatever order the constants
	 * appear in.
	 */
	private static final int LAST_VIDEO_FILE_TYPE = FILE_TYPE_MOVIE;
	// end video file type

	public static final String sFileExtensions;

	/**
	 * Keys are upper-case extensions without the dot, because getFileType upper-cases before
	 * lookup. This map and sMimeTypeMap are initialized before the static block below only because
	 * they appear earlier in the source; if the block were moved above them, addFileType would hit
	 * null maps.
	 */
	private static HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

	/**
	 * When several extensions share a MIME type, the last addFileType call wins: "image/tiff" maps
	 * to TIF (742), and "video/mpeg" maps to MPE (867).
	 */
	private static HashMap<String, Integer> sMimeTypeMap = new HashMap<String, Integer>();

	/**
	 * Writes both tables; registering an extension or MIME type again replaces the earlier entry.
	 */
	static void addFileType(String extension, int fileType, String mimeType) {
		sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
		sMimeTypeMap.put(mimeType, Integer.valueOf(fileType));

	}

	public static boolean isAudioFileType(int fileType) {
		return ((fileType >= FIRST_AUDIO_FILE_TYPE)
				&& (fileType <= LAST_AUDIO_FILE_TYPE));
	}

	public static boolean isVideoFileType(int fileType) {
		return ((fileType >= FIRST_VIDEO_FILE_TYPE)
				&& (fileType <= LAST_VIDEO_FILE_TYPE));
	}

	public static boolean isImageFileType(int fileType) {
		return ((fileType >= FIRST_IMAGE_FILE_TYPE)
				&& (fileType <= LAST_IMAGE_FILE_TYPE));
	}

	/**
	 * Returns the MediaFileManager media types that getThumbnailFromFile and MediaFileFilter
	 * expect, MEDIA_TYPE_OTHER for anything else, including a null path. The ranges are disjoint,
	 * so the order of the checks does not affect the result.
	 */
	public static int getMediaType(String path) {
		MediaFileType mfType = getFileType(path);
		if (isAudioFileType(mfType.fileType)) {
			return MediaFileManager.MEDIA_TYPE_MUSIC;
		} else if (isImageFileType(mfType.fileType)) {
			return MediaFileManager.MEDIA_TYPE_PHOTO;
		} else if (isVideoFileType(mfType.fileType)) {
			return MediaFileManager.MEDIA_TYPE_VIDEO;
		} else {
			return MediaFileManager.MEDIA_TYPE_OTHER;
		}
	}

	/**
	 * Returns null for unknown extensions instead of the placeholder text getFileType stores in
	 * mimeType.
	 */
	public static String getMIMEType(String path) {
		MediaFileType mfType = getFileType(path);
		if (mfType.fileType != FILE_TYPE_UNKNOWN) {
			return mfType.mimeType;
		} else {
			return null;
		}
	}

	/**
	 * Takes everything after the last dot, upper-cases it and looks it up. "/sdcard/Song.mp3"
	 * gives "MP3", code 683, "audio/mpeg". A null path or one with no dot gives UNKNOWN with an
	 * empty mimeType. "/a.b/readme" gives extension "B/README", which is not found. "name." gives
	 * an empty extension, also unknown.
	 */
	public static MediaFileType getFileType(String path) {
		MediaFileType type;
		int lastDot = -1;
		if (path != null) {
			lastDot = path.lastIndexOf(".");
		}

		if (lastDot < 0) {
			type = new MediaFileType(FILE_TYPE_UNKNOWN, "");
		} else {
			String extension = path.substring(lastDot + 1).toUpperCase();
			type = sFileTypeMap.get(extension);
			if (type == null) {
				// For an unregistered extension, the upper-cased extension text is stored as the
				// mimeType; getMIMEType hides it by checking the code.
				type = new MediaFileType(FILE_TYPE_UNKNOWN, extension);
			}
		}
		return type;
	}

	/**
	 * Returns 0, not FILE_TYPE_UNKNOWN, for a null or unregistered MIME type; 0 is outside all
	 * three ranges, so it still classifies as nothing.
	 */
	public static int getFileTypeForMimeType(String mimeType) {
		Integer value = sMimeTypeMap.get(mimeType);
		return (value == null ? 0 : value.intValue());
	}

	static {

		// Audio file types
		addFileType("MP3", FILE_TYPE_MP3, "audio/mpeg");
		addFileType("WAV", FILE_TYPE_WAV, "audio/x-wav");

		addFileType("WMA", FILE_TYPE_WMA, "audio/x-ms-wma");

		addFileType("AAC", FILE_TYPE_AAC, "audio/aac");
		addFileType("M4A", FILE_TYPE_M4A, "audio/mp4");

		// Image file types

		addFileType("JPG", FILE_TYPE_JPEG, "image/jpeg");
		// JPG and JPEG share one code and one MIME type, so both classify as photos.
		addFileType("JPEG", FILE_TYPE_JPEG, "image/jpeg");

		addFileType("GIF", FILE_TYPE_GIF, "image/gif");
		addFileType("PNG", FILE_TYPE_PNG, "image/png");
		addFileType("BMP", FILE_TYPE_BMP, "image/x-ms-bmp");

		addFileType("TIFF", FILE_TYPE_TIFF, "image/tiff");
		addFileType("TIF", FILE_TYPE_TIF, "image/tiff");

		// Video file types
		addFileType("AVI", FILE_TYPE_AVI, "video/x-msvideo");
		addFileType("WMV", FILE_TYPE_WMV, "video/x-ms-wmv");

		addFileType("ASF", FILE_TYPE_ASF, "video/x-ms-asf");

		// MPEG is registered with the MP4 code (848), so it classifies as video. Its MIME lookup
		// in reverse, however, yields MPE's code.
		addFileType("MPEG", FILE_TYPE_MP4, "video/mpeg");
		addFileType("MPG", FILE_TYPE_MPG, "video/mpeg");
		addFileType("MPE", FILE_TYPE_MPE, "video/mpeg");
		addFileType("TS", FILE_TYPE_MP2TS, "video/mp2ts");
		addFileType("MP4", FILE_TYPE_MP4, "video/mp4");
		addFileType("MKV", FILE_TYPE_MKV, "video/x-matroska");

		addFileType("3GP", FILE_TYPE_3GPP, "video/3gpp");
		addFileType("3GPP2", FILE_TYPE_3GPP2, "video/3gpp2");

		// 3GP and 3GPP both map to FILE_TYPE_3GPP; 3GPP2 has its own code.
		addFileType("3GPP", FILE_TYPE_3GPP, "video/3gpp");

		// Joins every registered extension with commas, with no dots, such as "MP3,WAV,...". The
		// order follows HashMap iteration, so callers must not rely on it.
		StringBuilder builder = new StringBuilder();
		Iterator<String> iterator = sFileTypeMap.keySet().iterator();
		while (iterator.hasNext()) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(iterator.next());
		}
		sFileExtensions = builder.toString();

	}

	// ------------------get thumbnail
	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");

	/**
	 * Tries the album art content URI as a stream first and falls back to getArtworkFromFile.
	 * Without a valid album id, only the per-song lookup is tried. Exceptions other than
	 * FileNotFoundException are not caught here.
	 */
	public static Bitmap getArtwork(Context context, long song_id, long album_id) {
		Bitmap bm = null;
		// A negative album id skips the album URI entirely; with a negative song id as well, the
		// result is null without any lookup.
		if (album_id < 0) {
			if (song_id >= 0) {
				bm = getArtworkFromFile(context, song_id, -1);
				if (bm != null) {
					return bm;
				}
			}
			return null;
		}
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				// If the stream opens but cannot be decoded, decodeStream returns null, and that
				// null is returned without trying the fallback.
				return BitmapFactory.decodeStream(in, null, null);
			} catch (FileNotFoundException ex) {
				// No album art thumbnail exists; fall back to reading it
				// through a file descriptor.
				bm = getArtworkFromFile(context, song_id, album_id);
				if (bm != null) {
					// A bitmap with no known config is copied as RGB_565. If that copy fails, null
					// is returned instead of the original.
					if (bm.getConfig() == null) {
						bm = bm.copy(Bitmap.Config.RGB_565, false);
						if (bm == null) {
							return null;
						}
					}
				}
			} finally {
				// The stream is closed on every path out of the try, and close errors are ignored.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
					// ignored
				}
			}
		}
		return bm;
	}

	private static Bitmap getArtworkFromFile(Context context, long songid,
			long albumid) {
		Bitmap bm = null;

		// At least one id must be non-negative; otherwise a warning is logged and null returned.
		if (albumid < 0 && songid < 0) {
			Logger.w(MediaFileManager.class,
					"Must specify an album or a song id");
			return null;
		}
		try {
			// With no album id, the URI is built from the song id plus an albumart path segment.
			// Otherwise the album id is appended to sArtworkUri.
			if (albumid < 0) {
				Uri uri = Uri
						.parse("content://media/external/audio/media/"
								+ songid + "/albumart");
				ParcelFileDescriptor pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fd);
					pfd.close();
				}
			} else {
				Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
				ParcelFileDescriptor pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fd);
					pfd.close();
				}
			}
		} catch (FileNotFoundException ex) {
			Logger.w(MediaFileManager.getInstance(),
					"failed to get artwork. the file is not found", ex);
		} catch (IOException ex) {
			// An IOException here comes from close after decoding, so a bitmap already decoded is
			// still returned.
			Logger.w(MediaFileManager.getInstance(), "failed to close artwork", ex);
		}
		return bm;
	}

	/**
	 * Writes the bitmap as JPEG at quality 85, whatever the extension of savePath, overwriting any
	 * existing file. Returns false for null or empty inputs and on any failure.
	 */
	public static boolean compressBMPToFile(Bitmap bitmap, String savePath) {
		if (bitmap == null || savePath == null || savePath.length() == 0) {
			return false;
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(savePath);
			// If compress returns false, control falls through to return false; the file has
			// already been created and is left in place.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
					fileOutputStream)) {
				fileOutputStream.flush();
				// The finally block still closes the stream; a close failure is only logged, and
				// true is still returned.
				return true;
			}
		} catch (FileNotFoundException e) {
			Logger.e(MediaHelper.class, "failed to compress Bitmap to file.", e);
		} catch (IOException e) {
			Logger.e(MediaHelper.class, "failed to compress Bitmap to file.", e);
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Logger.e(MediaHelper.class, "failed to close stream", e);
				}
			}
		}
		return false;
	}

	/**
	 * Dispatches on a MediaFileManager media type: photos are downsampled, music uses embedded
	 * cover art, and video uses a micro-kind frame. Any other type yields null, and so does any
	 * exception.
	 */
	public static Bitmap getThumbnailFromFile(int type, String fileString) {
		Bitmap thumb = null;
		try {
			switch (type) {
			case MediaFileManager.MEDIA_TYPE_PHOTO:
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				// get size of source image
				BitmapFactory.decodeFile(fileString, options);
				// BitmapFactory reports -1 when it cannot read the bounds, so an undecodable photo
				// returns null before the second decode.
				if (options.outWidth != -1 && options.outHeight != -1) {
					if (options.outWidth < 512 && options.outHeight < 384) {
						options.inSampleSize = 1;
					} else {
						// Integer division, so this branch is taken only when the width is at
						// least twice the height. For 2000x900, 2000/900=2, and the width is
						// fitted to 512, giving sample size 4. For 1000x600 the ratio is 1, so the
						// height is fitted to 384, giving 2.
						if (options.outWidth / options.outHeight > 1) {
							options.inSampleSize = calculateSampleSize(
									options.outWidth, 512);
						} else {
							options.inSampleSize = calculateSampleSize(
									options.outHeight, 384);
						}
					}
				} else {
					return null;
				}

				// Second pass decodes real pixels at the chosen inSampleSize, using the same
				// options object.
				options.inJustDecodeBounds = false;

				thumb = BitmapFactory.decodeFile(fileString, options);
				return thumb;
			// The embedded picture is decoded as-is, without downsampling; a missing or empty
			// picture leaves thumb null.
			case MediaFileManager.MEDIA_TYPE_MUSIC:
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(fileString);
					byte[] data = retriever.getEmbeddedPicture();
					if (data != null && data.length > 0) {
						thumb = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} finally {
					// Released even when setDataSource throws; that exception then reaches the
					// outer catch.
					retriever.release();
				}
				break;
			case MediaFileManager.MEDIA_TYPE_VIDEO:
				thumb = ThumbnailUtils.createVideoThumbnail(fileString,
						Thumbnails.MICRO_KIND);
				break;
			}
		} catch (Exception e) {
			Logger.e(MediaHelper.class, "failed to create thumbnail from file",
					e);
			return null;
		}
		return thumb;

	}

	/**
	 * Reads only the bounds. An unreadable file gives Point(-1, -1) rather than null; null is
	 * returned only if decodeFile throws.
	 */
	public static Point getSizeFromImageFile(String fileString) {
		Point result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// get size of source image
		try {
			BitmapFactory.decodeFile(fileString, options);
			result = new Point(options.outWidth, options.outHeight);
		} catch (Exception e) {
			Logger.e(MediaHelper.class,
					"failed to get size from file", e);
		}

		return result;
	}

	/**
	 * Halves the size until it is no more than fitSize and returns 2 to the power of the halvings.
	 * For 2000 and 512: 2000, then 1000, then 500, two halvings, so 4. A size already within the
	 * limit gives 1.
	 */
	private static int calculateSampleSize(int imgSize, int fitSize) {
		int cnt = 0;
		while (imgSize > fitSize) {
			imgSize = imgSize >> 1;
			cnt++;
		}
		return 1 << cnt;
	}

	/**
	 * Compares getMediaType of each file's absolute path with the MediaFileManager type given at
	 * construction. Every registered extension falls in one of the three ranges, so
	 * MEDIA_TYPE_OTHER matches files with unregistered or missing extensions.
	 */
	public static class MediaFileFilter implements FileFilter {
		private int mType;

		public MediaFileFilter(int type) {
			super();
			mType = type;
		}

		@Override
		public boolean accept(File pathname) {
			// Directories are always rejected, so listFiles with this filter returns no subfolders
			// and does not support walking a tree.
			if (!pathname.isDirectory()) {
				int type = MediaHelper.getMediaType(pathname.getAbsolutePath());
				if (mType == type) {
					return true;
				}
			}
			return false;
		}

	}
}
