/*
 * A device-admin receiver with no overrides, so it keeps DeviceAdminReceiver's default behaviour.
 */
package cz.obnoto.android.dochazka.ui;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {

}
