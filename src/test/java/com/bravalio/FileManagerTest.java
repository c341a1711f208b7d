/*
 * Tests the FileManager plugin's chunked upload through saveFile, whose arguments are an upload
 * id, a Base64 chunk, its index, the chunk count and the target path. Chunks of one id build up
 * the target file in index order. Reflection reaches into the plugin's fileDataMap and its
 * staleFileDataCleaningThread to check that an upload still receiving chunks is not dropped and
 * that destroying the activity ends the cleaner.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private static String chunk(String text) {
        // Base64.DEFAULT may end the text with a line break, which saveFile has to decode.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void assemblesTheChunksIntoTheTargetFile() throws Exception {
        MainActivity activity = AppHarness.start();
        File target = new File(activity.getCacheDir(), "upload.txt");
        String[] parts = {"Hello, ", "kiosk", "!"};
        for (int i = 0; i < parts.length; i++) {
            PluginResult result = AppHarness.exec(activity, "FileManager", "saveFile",
                    new JSONArray(new Object[]{"f1", chunk(parts[i]), i, parts.length, target.getPath()})).next();
            // Every chunk, not only the last, answers with OK status.
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        }
        assertEquals("Hello, kiosk!", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void anUploadWhoseChunksKeepArrivingIsNotStale() throws Exception {
        MainActivity activity = AppHarness.start();
        File target = new File(activity.getCacheDir(), "slow.txt");
        save(activity, "a", 0, target);
        // f4's record exists once chunk 0 is saved; it holds the timestamp that the stale check
        // reads.
        Object upload = ((Map<?, ?>) ReflectionHelpers.getField(AppHarness.plugin(activity, "FileManager"), "fileDataMap")).get("f4");
        ReflectionHelpers.setField(upload, "timestamp", System.currentTimeMillis() - 31_000); // the first chunk came 31 s ago
        // This chunk arrives after the timestamp was aged, so the stale check that follows should
        // see the upload as active; chunk 2 only completes "abc" if it was not marked stale.
        save(activity, "b", 1, target);
        ReflectionHelpers.callInstanceMethod(upload, "ifStaleMarkAsSuch"); // the cleaner's check
        save(activity, "c", 2, target);
        assertEquals("abc", new String(Files.readAllBytes(target.toPath())));
    }

    private static void save(MainActivity activity, String text, int index, File target) throws Exception {
        PluginResult result = AppHarness.exec(activity, "FileManager", "saveFile",
                new JSONArray(new Object[]{"f4", chunk(text), index, 3, target.getPath()})).next();
        // The plugin's message is the failure text, so a refused chunk shows its reason.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void destroyEndsTheStaleUploadCleaner() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.startController();
        Thread cleaner = ReflectionHelpers.getField(AppHarness.plugin(controller.get(), "FileManager"), "staleFileDataCleaningThread");
        // Destroy is reached through pause and stop, following the activity lifecycle.
        controller.pause().stop().destroy();
        // Waits at most 5 s for the cleaner thread to end.
        cleaner.join(5000);
        assertFalse(cleaner.isAlive());
    }

    @Test
    public void refusesAChunkIndexOutOfRangeAndAnUnknownUpload() throws Exception {
        MainActivity activity = AppHarness.start();
        PluginResult outOfRange = AppHarness.exec(activity, "FileManager", "saveFile",
                new JSONArray(new Object[]{"f2", chunk("x"), 2, 2})).next();
        assertEquals("Invalid chunk index: 2. Expected at most: 2", new JSONObject(outOfRange.getMessage()).getString("message"));

        PluginResult unknown = AppHarness.exec(activity, "FileManager", "saveFile",
                new JSONArray(new Object[]{"f3", chunk("x"), 1, 2})).next();
        assertEquals("FileData for ID: f3 not found", new JSONObject(unknown.getMessage()).getString("message"));
    }
}
