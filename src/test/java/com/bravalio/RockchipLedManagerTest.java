/*
 * Checks RockchipLedManager, which writes codes such as "w 0x03" into an LED node through a shell
 * echo. The node path is relative to the working directory. setUp creates the node's parent
 * folders there before starting the app, and tearDown removes the whole sys tree through
 * CameraPreview.executeCommand. Each test calls an action with JSON arguments and reads the node
 * back.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The LED node is the stand-in file ./sys/devices/platform/led_con_h/zigbee_reset under the shell's directory. */
@RunWith(RobolectricTestRunner.class)
public class RockchipLedManagerTest {
    /**
     * This relative path resolves against the JVM's working directory, the same place the shell
     * command writes "./sys/..." into.
     */
    private final File node = new File("sys/devices/platform/led_con_h/zigbee_reset");
    private MainActivity activity;

    @Before
    public void setUp() {
        // Creates only the folders; the node file appears on the first echo into it.
        node.getParentFile().mkdirs();
        activity = AppHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the tree made in setUp, so the next test starts with no node left from this one.
        CameraPreview.executeCommand("rm -rf sys", false, true);
    }

    /**
     * Returns the first result of the action, called with the arguments given as a JSON array.
     */
    private PluginResult call(String action, Object... args) throws Exception {
        return AppHarness.exec(activity, "RockchipLedManager", action, new JSONArray(args)).next();
    }

    private String nodeValue() throws Exception {
        // trim drops the newline that echo writes after the code.
        return new String(Files.readAllBytes(node.toPath())).trim();
    }

    @Test
    public void listsTheColorsWithoutTheirCodes() throws Exception {
        JSONArray colors = new JSONArray(call("getSupportedColors").getMessage());
        // There are 16 colors, and each object carries only id and hexValue; the first is red.
        assertEquals(16, colors.length());
        assertEquals("{\"id\":\"red\",\"hexValue\":\"#FF0000\"}", colors.getJSONObject(0).toString());
    }

    @Test
    public void writesTheCodesToTheLedNode() throws Exception {
        // Each action overwrites the node. turnOn writes 0x03, setColor "blue2" writes 0x0a,
        // turnOff writes 0x02 and setIntensity 2 writes 0x00.
        assertEquals("{\"success\":\"ok\"}", call("turnOn").getMessage());
        assertEquals("w 0x03", nodeValue());
        call("setColor", "blue2");
        assertEquals("w 0x0a", nodeValue());
        call("turnOff");
        assertEquals("w 0x02", nodeValue());
        call("setIntensity", 2);
        assertEquals("w 0x00", nodeValue());
    }

    @Test
    public void anUnknownColorIsAnErrorAndWritesNothing() throws Exception {
        // turnOff first leaves "w 0x02" in the node, so the test can check that the failing call
        // leaves it unchanged.
        call("turnOff");
        // "red" is a listed id, but "Red" is not found, so the lookup keeps letter case.
        PluginResult result = call("setColor", "Red");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject error = new JSONObject(result.getMessage());
        assertEquals("No color for id Red was found", error.getString("error"));
        // Both error and message carry the same text.
        assertEquals(error.getString("error"), error.getString("message"));
        assertEquals("w 0x02", nodeValue());
    }

    @Test
    public void aDeviceWithoutTheLedNodeAnswersTheShellsFailure() throws Exception {
        // Deletes the node's folders before the call, so the echo redirect fails and its exit code
        // comes back in the error message.
        CameraPreview.executeCommand("rm -rf sys", false, true);
        PluginResult result = call("turnOn");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        String message = new JSONObject(result.getMessage()).getString("message");
        assertTrue(message, message.startsWith("Command 'echo w 0x03 > ./sys/devices/platform/led_con_h/zigbee_reset' failed with exit code"));
    }
}
