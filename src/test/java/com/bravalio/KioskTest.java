/*
 * Drives the Kiosk plugin against Robolectric's DevicePolicyManager, PackageManager and
 * ActivityManager shadows. setUp starts the app, builds the AdminReceiver component and turns the
 * device-admin feature on; a test may turn it off again. Each action answers with its raw message,
 * either "true"/"false" or a JSON success object. Device ownership is set on the shadow directly,
 * because making the app owner is checked only as a recorded dpm shell command.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cz.obnoto.android.dochazka.ui.AdminReceiver;
import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private MainActivity activity;
    private ComponentName admin;
    /**
     * Its shadow holds the device owner, which the tests set by hand.
     */
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        activity = AppHarness.start();
        admin = new ComponentName(activity, AdminReceiver.class);
        dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With the feature on by default, the test that needs it off changes only this one
        // setting.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
    }

    /**
     * Calls the action with no arguments and returns the first result's message.
     */
    private String call(String action) throws Exception {
        return AppHarness.exec(activity, "Kiosk", action, new JSONArray()).next().getMessage();
    }

    @Test
    public void makesTheAppDeviceOwnerThroughRootDpmAndOnlyThenAllowsPinning() throws Exception {
        assertEquals("true", call("canMakeApplicationDeviceOwner"));
        assertEquals("false", call("isApplicationDeviceOwner"));
        assertEquals("false", call("canPinApplication"));

        // The action reports success, but the shadow gains an owner only at the setDeviceOwner
        // call below. Until then, the recorded "dpm set-device-owner" command is the only trace of
        // the action.
        assertEquals("{\"success\":\"App is now device owner\"}", call("makeApplicationDeviceOwner"));
        assertTrue(AppHarness.deviceCalls().contains("dpm set-device-owner cz.obnoto.android.dochazka.ui/.AdminReceiver"));

        // Ownership is set on the shadow here, and both owner checks turn true only after it.
        shadowOf(dpm).setDeviceOwner(admin);
        assertEquals("true", call("isApplicationDeviceOwner"));
        assertEquals("true", call("canPinApplication"));
    }

    @Test
    public void kioskNeedsTheDeviceAdminFeature() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, false);
        // The app is owner here, yet both answers stay false once the feature is missing.
        shadowOf(dpm).setDeviceOwner(admin);
        assertEquals("false", call("canMakeApplicationDeviceOwner"));
        assertEquals("false", call("canPinApplication"));
    }

    @Test
    public void pinsAndUnpinsAsDeviceOwner() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        assertEquals("{\"success\":\"App is pinned\"}", call("startPinnedMode"));
        // Pinning puts the activity into locked task mode and makes the app's package the only
        // lock task package.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertEquals(Arrays.asList(activity.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));

        assertEquals("{\"success\":\"App is unpinned\"}", call("stopPinnedMode"));
        // Unpinning returns the task mode to NONE.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }
}
