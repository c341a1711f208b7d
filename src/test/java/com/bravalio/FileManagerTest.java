package com.bravalio;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private static String chunk(String text) {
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
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        }
        assertEquals("Hello, kiosk!", new String(Files.readAllBytes(target.toPath())));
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
