/*
 * Cordova plugin that receives a file from JavaScript in base64 chunks and writes the joined bytes
 * to a given path. saveFile keeps one FileData per upload ID in fileDataMap: it creates the entry
 * at chunk 0, appends every chunk, then writes and removes the entry at the last chunk. A
 * background thread started in pluginInitialize and interrupted in onDestroy checks every minute
 * and removes uploads idle for 30 seconds. The map is guarded by synchronizing on itself.
 */
package com.bravalio;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileManager extends CordovaPlugin {
    public static final String TAG = "FileManager";

	private static final String ACTION_SAVE_FILE = "saveFile";
    private final Map<String, FileData> fileDataMap = new HashMap<>();
	private Thread staleFileDataCleaningThread = null;

	private static class FileData{
		/**
		 * Milliseconds of inactivity after which the cleaner discards an upload.
		 */
		private static final int STALE_THRESHOLD = 30000;
		private final String id;
		/**
		 * Time of creation or of the last append or write; idle time is measured from here.
		 */
		private long timestamp;
		/**
		 * Set by the cleaner and checked by appendData and writeDataToFile, so a worker still
		 * holding a removed instance fails with IllegalStateException instead of continuing.
		 */
		private final AtomicBoolean stale = new AtomicBoolean(false);
		private ByteArrayOutputStream baos;

		public FileData(String id) {
			this.id = id;
			this.timestamp = System.currentTimeMillis();
		}

		public String getId() {
			return id;
		}

		/**
		 * Re-evaluates the flag on every call. Example: last activity at 10000 ms and a check at
		 * 40000 ms meet the 30000 ms threshold, so the instance becomes stale.
		 */
		public boolean ifStaleMarkAsSuch() {
			long currentTime = System.currentTimeMillis();
			stale.set(STALE_THRESHOLD <= currentTime-timestamp);
			return stale.get();
		}

		public void appendData(String base64Data) throws IOException {
			failIfStale();
			if (baos == null) {
				baos = new ByteArrayOutputStream();
			}
			// Each chunk is decoded on its own and appended in call order; the chunk index is not
			// used here, so chunks must arrive in sequence.
			byte[] chunkData = Base64.decode(base64Data, Base64.DEFAULT);
			baos.write(chunkData);
			timestamp = System.currentTimeMillis();
		}

		/**
		 * Needs at least one earlier appendData, since the buffer is created there; an existing
		 * file at the path is replaced.
		 */
		public void writeDataToFile(String targetFilePath) throws Exception {
			failIfStale();
			File file = new File(targetFilePath);
			byte[] fileData = baos.toByteArray();

			try (OutputStream out = new FileOutputStream(file)) {
				out.write(fileData);
				out.flush();
			}
			timestamp = System.currentTimeMillis();
		}

		private void failIfStale() throws IllegalStateException {
			if (stale.get()) {
				throw new IllegalStateException("This instance is stale");
			}
		}
	}

	/**
	 * Wakes once a minute, so an abandoned upload is removed between 30 and about 90 seconds after
	 * its last activity.
	 */
	private class StaleFileDataCleanerThread extends Thread {
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					sleep(60_000);
					synchronized (fileDataMap) {
						Set<String> staleIds = new HashSet<>();
						for (String id : fileDataMap.keySet()) {
							if (fileDataMap.get(id).ifStaleMarkAsSuch()) {
								staleIds.add(id);
							}
						}
						// IDs are collected first and removed afterwards, because removing entries
						// while iterating over keySet would break the iteration.
						for (String id : staleIds)
							fileDataMap.remove(id);
					}
				} catch (Throwable e) {
					if (!(e instanceof InterruptedException)) {
						Log.e(TAG, "Failed to clean stale FileData", e);
					} else {
						// Catching InterruptedException clears the interrupt flag, so it is set
						// again to end the loop.
						interrupt();
					}
				}
			}
		}
	}


    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        Log.d(TAG, "Initialize");
		staleFileDataCleaningThread = new StaleFileDataCleanerThread();
		staleFileDataCleaningThread.setPriority(Thread.MIN_PRIORITY);
		staleFileDataCleaningThread.start();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns false for unknown actions; errors other than JSONException are sent to the error
        // callback.
        try {
			Log.d(TAG, "EXECUTE: " + action);
            if (ACTION_SAVE_FILE.equals(action)) {
                saveFile(args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "JSONException while executing JS command", e);
            if (e instanceof JSONException) throw (JSONException) e;
            CameraPreview.invokeErrorCallback(e, callbackContext);
            return true;
        }
        return false;
    }

	private void saveFile(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String id = args.getString(0);
					String base64Data = args.getString(1);
					int chunkIdx = args.getInt(2);
					int noOfChunks = args.getInt(3);
					// Indexes run from 0 to noOfChunks-1; with 3 chunks, index 3 is rejected.
					if (chunkIdx >= noOfChunks) {
						throw new IllegalArgumentException("Invalid chunk index: " + chunkIdx + ". Expected at most: " + noOfChunks);
					}
					Log.d(TAG, "Received file data chunk: " + id + ", " + (chunkIdx+1) + "/" + noOfChunks);

					FileData fileData;
					synchronized (fileDataMap) {
						fileData = fileDataMap.get(id);
						// Chunk 0 must start a new upload, so reusing an ID still in the map
						// fails; every later chunk needs the entry that chunk 0 created.
						if (chunkIdx == 0) {
							if (fileData != null) {
								throw new Exception("Chunk index is 0, but FileData for ID: " + id + " already exists");
							}
							fileData = new FileData(id);
							fileDataMap.put(id, fileData);
						}
					}
					if (fileData == null) {
						throw new Exception("FileData for ID: " + id + " not found");
					}

					fileData.appendData(base64Data);
					// The target path, the fifth argument, is read only with the last chunk. The
					// entry is removed in finally, so a failed write cannot be retried under the
					// same ID.
					if (chunkIdx == noOfChunks - 1) {
						String targetFilePath = args.getString(4);
						try {
							fileData.writeDataToFile(targetFilePath);
						} finally {
							synchronized (fileDataMap) {
								fileDataMap.remove(fileData.getId());
							}
						}
					}
					// Each chunk gets its own success callback once it has been stored.
					CameraPreview.invokeSuccessCallback(callbackContext);
				} catch (Exception e) {
					CameraPreview.invokeErrorCallback(e, callbackContext);
				}
			}
		});
	}

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
		if (staleFileDataCleaningThread != null) {
			staleFileDataCleaningThread.interrupt();
			staleFileDataCleaningThread = null;
		}
    }
}
