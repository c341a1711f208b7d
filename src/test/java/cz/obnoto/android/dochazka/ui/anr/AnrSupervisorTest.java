/*
 * Starts MainActivity and never idles its main looper, so the main thread counts as blocked. It
 * then waits for the ANR supervisor's dump in Downloads and checks its content and the device
 * calls made. It also checks that monitoring goes on once the looper runs again and that stopping
 * the activity ends the monitoring thread. monitorOf reads that thread by reflection from the
 * anrSupervisor and threadRef fields.
 */
package cz.obnoto.android.dochazka.ui.anr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AnrSupervisorTest {
    /**
     * The main looper of a Robolectric test runs only when the test lets it, so not idling it
     * blocks the main thread. The supervisor waits its 60 s start delay, then 10 s for the main thread.
     */
    @Test(timeout = 150000)
    public void aBlockedMainThreadIsDumpedAndMonitoringGoesOn() throws Exception {
        // Marks external storage mounted and creates the Downloads folder, so the dump has
        // somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "anr-app.txt");
        dump.getParentFile().mkdirs();
        // Keeps the controller so the activity can be paused and stopped at the end.
        ActivityController<MainActivity> controller = AppHarness.startController();
        Thread monitor = monitorOf(controller.get());
        assertTrue("monitoring starts with the activity", monitor.isAlive());

        // No bound of its own; the 150 s test timeout covers the 60 s delay plus the 10 s wait.
        while (!dump.exists()) {
            Thread.sleep(500);
        }
        // Gives the writer time to finish after the file first appears.
        Thread.sleep(500);
        String text = new String(Files.readAllBytes(dump.toPath()));
        assertTrue(text, text.startsWith("ANR info ") && text.contains("Process map:") && text.contains("=============== Process list"));
        assertTrue(AppHarness.deviceCalls().contains("top -n 1"));
        assertFalse("not a known kiosk model: no reboot", AppHarness.deviceCalls().contains("reboot"));

        // Runs the main looper, sleeps 6 s and runs it again, so the main thread answers the
        // supervisor.
        AppHarness.idle(6000);
        assertTrue("monitoring goes on once the main thread recovers", monitor.isAlive());
        controller.pause().stop();
        // Waits up to 5 s for the thread to end after stop.
        monitor.join(5000);
        assertFalse("stopping the activity stops monitoring", monitor.isAlive());
    }

    private static Thread monitorOf(MainActivity activity) throws Exception {
        Field supervisorField = MainActivity.class.getDeclaredField("anrSupervisor");
        supervisorField.setAccessible(true);
        Field threadField = AnrSupervisor.class.getDeclaredField("threadRef");
        threadField.setAccessible(true);
        return (Thread) ((AtomicReference<?>) threadField.get(supervisorField.get(activity))).get();
    }
}
