/*
 * Downloads the files of a FileCopyInfo from an HTTP endpoint into the configured download folder,
 * with one background AsyncTask per copy id. download() starts a RetrieveTask and records it in a
 * map keyed by id, so a repeated request for a running id is ignored and cancelDownload() can find
 * and cancel it. The task removes itself from the map in onPostExecute. Each item is fetched with
 * a POST carrying an XML descriptor and a Range header, and is written through a RandomAccessFile,
 * so a retry after an I/O error resumes at the bytes already stored. Progress and per-item results
 * reach the listener through publishProgress.
 */
package com.lenovo.aura.mumd.sdk.http;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class FileDownloader {
	/**
	 * Used both as the read buffer size and as the reporting threshold: the listener hears about
	 * progress only after at least this many bytes have gone unreported, plus once for any
	 * remainder when an item ends.
	 */
	private static final int NOTIFY_SIZE = 10 * 1024 * 100; // 1024000
	/**
	 * An item is tried at most RETRY_TIMES + 1 times, that is four times, and only IOExceptions
	 * use up a try.
	 */
	private static final int RETRY_TIMES = 3;

	private IDownloadListener mListener;
	/**
	 * Holds only tasks that have not finished; an entry leaves the map through cancelDownload or
	 * the task's onPostExecute.
	 */
	private HashMap<String, RetrieveTask> mHashMapRetrieveTask = new HashMap<String, RetrieveTask>();

	public void download(FileCopyInfo info) {
		// Requests that are not download commands, or whose id already has a live task, are
		// dropped without any callback.
		if (!info.isDownloadCommand()
				|| mHashMapRetrieveTask.get(info.getId()) != null) {
			return;
		}

		RetrieveTask task = new RetrieveTask(info);
		// THREAD_POOL_EXECUTOR lets downloads for different ids run in parallel instead of queuing
		// on AsyncTask's serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mHashMapRetrieveTask.put(info.getId(), task);
	}

	public void cancelDownload(String id) {
		RetrieveTask task = mHashMapRetrieveTask.get(id);
		if (task != null) {
			// cancel(true) interrupts the worker and sets the flag that the item loop and read
			// loop check; the task itself deletes the partly written file.
			task.cancel(true);
			mHashMapRetrieveTask.remove(id);
			Logger.i(this, "download task " + id + " is cancelled");
		}
	}

	public void setListener(IDownloadListener listener) {
		mListener = listener;
	}

	private class RetrieveTask extends AsyncTask<Integer, Object, Integer> {

		private FileCopyInfo mInfo;

		RetrieveTask(FileCopyInfo info) {
			mInfo = info;
		}

		/**
		 * Walks the items in order and sends each one exactly one four-element completion report,
		 * whatever its outcome, plus two-element progress reports while its bytes arrive.
		 */
		protected Integer doInBackground(Integer... arg0) {
			List<FileCopyItem> items = mInfo.getFileItems();
			int unreportedSize = 0;
			for (FileCopyItem item : items) {
				if (this.isCancelled()) {
					break;
				}

				int retrieveSize = 0;
				int errorCode = HttpErrorCode.Success;

				mInfo.setCurrentCopyingItem(item);

				File retrieveFile = null;
				boolean isFileExist = false;
				// total is the write offset and the Range start, and it grows across retries. If a
				// first try stores 3,000,000 bytes and then fails, the retry asks for
				// "bytes=3000000-" and continues writing at offset 3,000,000.
				long total = 0;
				boolean bDone = false;
				InputStream input = null;
				HttpURLConnection connection = null;
				RandomAccessFile output = null;
				byte[] buffer;
				int count;
				// retryCount only grows on I/O errors
				for (int retryCount = 0; (!bDone)
						&& (retryCount <= RETRY_TIMES);) {
					try {
						URL url = new URL(item.getSourceURL());
						connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						// The descriptor travels in the request body, and the receiving servlet
						// serves files only from POST.
						connection.setRequestMethod("POST");
						connection.setUseCaches(false);
						connection.setRequestProperty("Connection",
								"Keep-Alive");
						connection.setRequestProperty("Range", String
								.format("bytes=%d-", total));
						connection.connect();

						DataOutputStream out = new DataOutputStream(
								connection.getOutputStream());
						// Sends the item's ID, its media type as a string and its remote path
						// inside CDATA; IsThumbnail="false" asks for the full file rather than a
						// preview.
						String xmlSource = String
								.format("<Download ID=\"%s\" Type=\"%s\" IsThumbnail=\"false\"><![CDATA[%s]]></Download>",
										item.getFileInfo().getID(),
										MediaFileManager
												.mediaTypeToString(item
														.getFileInfo()
														.getMediaType()),
										item.getFileInfo().getPath());
						out.write(xmlSource.getBytes());
						out.flush();
						out.close();
						// 206 is accepted because every request carries a Range header; a plain
						// 200 is accepted as well.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
								|| connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

							// Content-Length is compared with the free external storage. A missing
							// header makes Long.valueOf throw, and the generic catch below reports
							// that as Failed.
							long size = Long.valueOf(connection
									.getHeaderField("Content-Length"));
							Logger.i(this, "start download " + xmlSource);
							if (size < getAvailableSDCardSize()) {
								boolean firstOpen = retrieveFile == null;
								// The local name is the last segment of the remote path after
								// either kind of slash, placed under the configured download
								// folder.
								retrieveFile = new File(
										Config.getInstance()
												.getDownloadPath()
												+ "/"
												+ getFileNameFromPath(item
														.getFileInfo()
														.getPath()));
								if (!retrieveFile.getParentFile().exists()) {
									retrieveFile.getParentFile().mkdirs();
								}
								// a retry finds the file its earlier try made
								isFileExist = firstOpen ? retrieveFile.exists() : isFileExist;
								output = new RandomAccessFile(
										retrieveFile.getAbsolutePath(),
										"rwd");
								// On the first try total is 0, so an existing file with the same
								// name is emptied; on a retry the file is cut back to the bytes
								// counted so far. Mode "rwd" writes the content synchronously to
								// the device.
								output.setLength(total);
								output.seek(total);

								input = connection.getInputStream();
								buffer = new byte[NOTIFY_SIZE];
								count = 0;

								// Cancellation is checked before each read, so a cancel stops the
								// transfer within one buffer.
								while (this.isCancelled() == false
										&& (count = input.read(buffer)) != -1) {
									total += count;
									retrieveSize += count;
									unreportedSize += count;
									output.write(buffer, 0, count);

									if (unreportedSize >= NOTIFY_SIZE) {
										publishProgress(retrieveSize,
												unreportedSize);
										unreportedSize = 0;
									}
								}
								output.close();

								// Only a completed, uncancelled item is registered with
								// MediaFileManager, and only when the file did not exist before
								// and the copy is not a photo merge.
								if (this.isCancelled() == false) {
									if (unreportedSize > 0) {
										publishProgress(retrieveSize,
												unreportedSize);
									}
									if(!isFileExist && !mInfo.isPhotoMerge){
										MediaFileManager.getInstance().addDownloadedFile(retrieveFile);
									}
								}else if (retrieveFile != null) {
									retrieveFile.delete();
								}

							} else {
								Logger.i(this, "not enough space");
								errorCode = HttpErrorCode.NotEnoughSpace;
							}
							// Clears the counter so that bytes from this item are never counted
							// toward the next item's threshold.
							unreportedSize = 0;

						} else {
							if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
								errorCode = HttpErrorCode.NotFound;
							} else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								errorCode = HttpErrorCode.Unauthorized;
							} else {
								errorCode = HttpErrorCode.Failed;
							}
						}
						// Any HTTP answer, good or bad, ends the loop; only an IOException leads
						// to another try.
						bDone = true;
					} catch (IOException e) {
						retryCount++;
						if (retryCount > RETRY_TIMES) {
							Logger.w(this, "download failed. "
									+ e.getMessage(), e);
							errorCode = HttpErrorCode.IOError;
							bDone = true;
						} else {
							Logger.w(this, "download failed. try again. ", e);
						}
					} catch (Exception e) {
						Logger.w(this, "download failed" + e.getMessage(), e);
						errorCode = HttpErrorCode.Failed;
						bDone = true;
					} finally {
						// This runs after every try. During a retry errorCode is still Success, so
						// the partial file survives for the resume. A file that existed before
						// this item started is never deleted here.
						if ((errorCode != HttpErrorCode.Success)
								&& (retrieveFile != null) && !isFileExist) {
							retrieveFile.delete();
						}
						if (output != null) {
							try {
								output.close();
							} catch (IOException e) {
								Logger.w(this, "failed to close output file.", e);
							}
						}
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								Logger.w(this, "failed to close input stream.", e);
							}
						}

						if (connection != null) {
							connection.disconnect();
						}
					}
				}

				// The four-argument form marks a completion report. retrieveFile is still null if
				// no 2xx response arrived.
				publishProgress(0, 0, errorCode, retrieveFile);
			}
			return 0;
		}

		protected void onProgressUpdate(Object... progress) {
			if (mListener != null) {
				// The array length tells the two kinds of report apart: two values carry progress,
				// and four values carry an item's result.
				if (progress.length == 2) {
					mListener.onDownloadProgress(mInfo, (Integer) progress[0],
							(Integer) progress[1]);
				} else if (progress.length == 4) {
					mListener.onDownloadCompleted(mInfo, (Integer) progress[2],
							(File) progress[3]);
				}
			}
		}

		protected void onPostExecute(Integer result) {
			// Freeing the id allows the same copy to be requested again.
			mHashMapRetrieveTask.remove(mInfo.getId());
		}

		/**
		 * Returns null when the path has no separator or ends with one. For example,
		 * "C:\\x\\y.jpg" gives "y.jpg", while "a/b/" gives null.
		 */
		private String getFileNameFromPath(String path) {
			String fileName = null;
			int spos = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));

			if (spos != -1 && spos < (path.length() - 1)) {
				fileName = path.substring(spos + 1);
			}

			return fileName;
		}

		/**
		 * Free bytes equal available blocks times block size. Both values are stored in longs
		 * before multiplying, so large volumes do not overflow int.
		 */
		private long getAvailableSDCardSize() {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		}
	}
}
