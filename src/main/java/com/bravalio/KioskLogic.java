package com.bravalio;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import cz.obnoto.android.dochazka.ui.AdminReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Kiosk mode through DevicePolicyManager: the app as device owner (set with root through dpm)
 * pins itself with lock task mode, without asking the user.
 */
public class KioskLogic {
    private static KioskLogic instance;

    private volatile Activity activity;

    private KioskLogic(Activity activity) {
        this.activity = activity;
    }

    /**
     * One instance per app; it works on the activity it was last given.
     */
    public static synchronized KioskLogic getInstance(Activity activity) {
        if (instance == null) {
            instance = new KioskLogic(activity);
        } else if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Device owner and lock task mode need Lollipop and the device admin feature.
     */
    public boolean isKioskSupportedOnThisDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
    }

    public boolean isApplicationDeviceOwner() {
        return getDevicePolicyManager().isDeviceOwnerApp(activity.getPackageName());
    }

    /**
     * Makes the app's AdminReceiver the device owner with root's dpm.
     */
    public void makeApplicationDeviceOwner() throws Exception {
        if (!isApplicationDeviceOwner()) {
            CameraPreview.executeCommand("dpm set-device-owner " + getAdminComponent().flattenToShortString());
        }
    }

    /**
     * Only the device owner can pin the app without the user's confirmation.
     */
    public boolean canPinApplication() {
        return isKioskSupportedOnThisDevice() && isApplicationDeviceOwner();
    }

    public void startPinnedMode() throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isApplicationDeviceOwner()) {
                    getDevicePolicyManager().setLockTaskPackages(getAdminComponent(), new String[]{activity.getPackageName()});
                }
                activity.startLockTask();
            }
        });
    }

    public void stopPinnedMode() throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.stopLockTask();
            }
        });
    }

    private DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName getAdminComponent() {
        return new ComponentName(activity, AdminReceiver.class);
    }

    /**
     * Runs the work on the UI thread and waits for it, so its failure reaches the caller.
     */
    private void runOnUiThread(final Runnable work) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
            return;
        }
        final RuntimeException[] failure = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new Exception("Timed out waiting for the UI thread");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
