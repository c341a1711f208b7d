/*
 * Exercises the DeviceSettingsManager plugin on a started app: switching NTP synchronisation,
 * choosing an NTP server only after it answers an SNTP query, and setting the clock with a root
 * date command. setUp writes a known ntp_server value through CameraPreview.executeCommand, so the
 * refusal test can check that failed attempts leave it unchanged. Loopback UDP sockets play the
 * server: one answers a single request, the other never reads.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsManagerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.start();
        CameraPreview.executeCommand("settings put global ntp_server pool.example");
    }

    private PluginResult call(String action, Object... args) throws Exception {
        // Sends one action with the given arguments as a JSON array and returns its first result.
        return AppHarness.exec(activity, "DeviceSettingsManager", action, new JSONArray(args)).next();
    }

    @Test
    public void switchesTimeSynchronizationOnAndOff() throws Exception {
        assertEquals("{\"success\":\"ok\"}", call("setSynchronizeTimeUsingNTPServer", true).getMessage());
        assertEquals("{\"success\":\"true\"}", call("isSynchronizeTimeUsingNTPServer").getMessage());
        call("setSynchronizeTimeUsingNTPServer", false);
        assertEquals("{\"success\":\"false\"}", call("isSynchronizeTimeUsingNTPServer").getMessage());
    }

    @Test
    public void setsAnNtpServerThatAnswers() throws Exception {
        // Port 0 takes any free port; the socket listens before setNtpServer sends its query, so
        // the request is queued even if the responder has not reached receive yet.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> answerOneSntpRequest(server));
            responder.start();
            String host = "127.0.0.1:" + server.getLocalPort();
            assertEquals("{\"success\":\"" + host + "\"}", call("setNtpServer", host).getMessage());
            assertEquals(host, DeviceSettingsManager.getSettingValue("ntp_server"));
            // Waits until the single reply has been sent before the socket is closed.
            responder.join();
        }
    }

    @Test
    public void refusesABadNameAndAServerThatDoesNotAnswer() throws Exception {
        // The semicolon makes the name invalid, so the call fails with ERROR status before any
        // query.
        PluginResult badName = call("setNtpServer", "pool.example; reboot");
        assertEquals(PluginResult.Status.ERROR.ordinal(), badName.getStatus());
        assertEquals("Invalid NTP server name: pool.example; reboot", new JSONObject(badName.getMessage()).getString("message"));

        int silentPort;
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            silentPort = silent.getLocalPort();
            // This socket is bound but never read, so the query gets no answer and the call fails.
            PluginResult noAnswer = call("setNtpServer", "127.0.0.1:" + silentPort);
            assertEquals("Failed to get time from NTP server", new JSONObject(noAnswer.getMessage()).getString("message"));
        }
        // Neither refused call changed the value written in setUp.
        assertEquals("pool.example", DeviceSettingsManager.getSettingValue("ntp_server"));
    }

    @Test
    public void setsTheDeviceDateTimeWithRootDate() throws Exception {
        assertEquals("{\"success\":\"Device time set\"}", call("setDeviceDateTime", "17-12-2026.10:20:30").getMessage());
        // The day-month-year.hour:minute:second argument becomes month, day, hour, minute, year
        // and then .seconds for date, followed by a TIME_SET broadcast.
        assertTrue(AppHarness.deviceCalls().contains("date 1217102026.30"));
        assertTrue(AppHarness.deviceCalls().contains("am broadcast -a android.intent.action.TIME_SET"));
    }

    /** A one-shot SNTP server: mode 4, stratum 1, originate = the client's transmit time. */
    private static void answerOneSntpRequest(DatagramSocket server) {
        try {
            DatagramPacket request = new DatagramPacket(new byte[48], 48);
            server.receive(request);
            byte[] answer = new byte[48];
            // The first byte packs leap indicator 0, version 3 and mode 4 as bits 00 011 100; byte
            // 1 is the stratum.
            answer[0] = 0x1c;
            answer[1] = 1;
            // The client's transmit timestamp (bytes 40 to 47) goes into the originate field
            // (bytes 24 to 31), so the client can pair this reply with its request.
            System.arraycopy(request.getData(), 40, answer, 24, 8);
            // Shifts Unix seconds to NTP seconds, whose count starts 2208988800 seconds earlier.
            long seconds = System.currentTimeMillis() / 1000 + 2208988800L;
            for (int i = 0; i < 4; i++) {
                // Writes the seconds big-endian into bytes 40 to 43, the whole-second part of the
                // transmit timestamp; i=0 puts the lowest byte at 43, and the fraction stays zero.
                answer[43 - i] = (byte) (seconds >> (8 * i));
            }
            server.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
        } catch (Exception e) {
            // Any failure here is raised as an AssertionError inside the responder thread.
            throw new AssertionError(e);
        }
    }
}
