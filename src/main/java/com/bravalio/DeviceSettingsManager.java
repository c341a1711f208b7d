/*
 * Cordova plugin that reads and changes the device's global time settings and clock by building
 * shell-style commands run through CameraPreview.executeCommand. execute dispatches each
 * JavaScript action to a private method that does its work on the Cordova thread pool and answers
 * through the callback context, so the action returns before its result is known. getSettingValue
 * and setSettingValue wrap the "settings get/put global" commands and are shared by the
 * automatic-time and NTP server actions. setDeviceDateTime turns a parsed time into a "date"
 * command followed by a TIME_SET broadcast.
 */
package com.bravalio;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceSettingsManager extends CordovaPlugin {

    private static final String TAG = "DeviceSettingsManager";

    private static final String ACTION_IS_SYNCHRONIZE_TIME_USING_NTP_SERVER = "isSynchronizeTimeUsingNTPServer";
    private static final String ACTION_SET_SYNCHRONIZE_TIME_USING_NTP_SERVER = "setSynchronizeTimeUsingNTPServer";
    private static final String ACTION_SET_NTP_SERVER = "setNtpServer";
    private static final String ACTION_SET_DEVICE_DATE_TIME = "setDeviceDateTime";

    /**
     * Returns false only for unknown actions. A JSONException is rethrown to Cordova; any other
     * exception during dispatch is logged and sent to the error callback, and the call still
     * counts as handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if (ACTION_IS_SYNCHRONIZE_TIME_USING_NTP_SERVER.equals(action)) {
                isSynchronizeTimeUsingNTPServer(callbackContext);
            } else if (ACTION_SET_SYNCHRONIZE_TIME_USING_NTP_SERVER.equals(action)) {
                setSynchronizeTimeUsingNTPServer(args, callbackContext);
            } else if (ACTION_SET_NTP_SERVER.equals(action)) {
                setNtpServer(args, callbackContext);
            } else if (ACTION_SET_DEVICE_DATE_TIME.equals(action)) {
                setDeviceDateTime(args, callbackContext);
            } else return false;
        } catch (Exception e) {
            if (e instanceof JSONException) throw (JSONException) e;
            Log.e(TAG, "Failed to execute action: " + action, e);
            CameraPreview.invokeErrorCallback(e, callbackContext);
        }
        return true;
    }

    private void isSynchronizeTimeUsingNTPServer(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Automatic time counts as on only when the setting reads exactly "1"; a
                    // missing setting reports false.
                    boolean isSync = "1".equals(getSettingValue("auto_time"));
                    Log.d(TAG, "isSynchronizeTimeUsingNTPServer: " + isSync);
                    CameraPreview.invokeSuccessCallback(String.valueOf(isSync), callbackContext);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set setting value", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void setSynchronizeTimeUsingNTPServer(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isSync = args.getBoolean(0);
                    Log.d(TAG, "setSynchronizeTimeUsingNTPServer: " + isSync);
                    // The setting is always written as "0" first. For true it then goes to 1, so
                    // it changes value even when it was already 1, the same off/on sequence
                    // setNtpServer performs when automatic time is on.
                    setSettingValue("auto_time", "0");
                    if (isSync)
                        setSettingValue("auto_time", "1");
                    CameraPreview.invokeSuccessCallback("ok", callbackContext);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set setting value", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void setNtpServer(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String ntpServerName = args.getString(0);
                    Log.d(TAG, "setNtpServer: " + ntpServerName);
                    // Nothing is written when the requested name equals the stored one; the method
                    // then only repeats the auto_time off/on step and reports the current value.
                    String existingServerName = getSettingValue("ntp_server");
                    if (ntpServerName != null && !ntpServerName.equals(existingServerName)) {
                        // Only letters, digits, dot, underscore, colon and hyphen are accepted. A
                        // name with a space or semicolon is rejected before it can become part of
                        // the settings command.
                        if (!ntpServerName.matches("[A-Za-z0-9._:-]+")) {
                            throw new IllegalArgumentException("Invalid NTP server name: " + ntpServerName);
                        }
                        // The server must answer a time request within 3000 ms before it is
                        // stored, so an unreachable name leaves the setting unchanged.
                        SntpClient ntpClient = new SntpClient();
                        if (!ntpClient.requestTime(ntpServerName, 3000)) {
                            throw new Exception("Failed to get time from NTP server");
                        }
                        setSettingValue("ntp_server", ntpServerName);
                        // Reads the value back because the put command's output is not checked; a
                        // mismatch is reported as an error.
                        existingServerName = getSettingValue("ntp_server");
                        if (!ntpServerName.equals(existingServerName)) {
                            throw new Exception("Failed to switch NTP server. Value of setting 'ntp_server' did not change: required '" + ntpServerName + "' but is '" + existingServerName + "'");
                        }
                    }

                    // Runs whether or not the server changed; if automatic time was off, it stays
                    // off.
                    boolean isSync = "1".equals(getSettingValue("auto_time"));
                    if (isSync) {
                        setSettingValue("auto_time", "0");
                        setSettingValue("auto_time", "1");
                    }
                    CameraPreview.invokeSuccessCallback(existingServerName, callbackContext);
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to set setting value", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void setDeviceDateTime(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceDateTimeStr = args.getString(0);
                    Log.d(TAG, "setDeviceDateTime: " + deviceDateTimeStr);
                    // Input must be a two-digit day, month and four-digit year separated by
                    // hyphens, then a dot, then 24-hour time with seconds; anything else throws
                    // and goes to the error callback.
                    LocalDateTime dateTime = DateTimeFormat.forPattern("dd-MM-yyyy.HH:mm:ss").parseLocalDateTime(deviceDateTimeStr);
                    setDeviceDateTime(dateTime);
                    CameraPreview.invokeSuccessCallback("Device time set", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }


    /**
     * Returns null for no output, for an empty string, or for the text null in any letter case, so
     * callers can compare with "1" or a server name without special cases.
     */
    public static String getSettingValue(String name) throws Exception {
        String result = CameraPreview.executeCommand("settings get global " + name);
        if (result == null || result.length() == 0 || result.equalsIgnoreCase("null")) result = null;
        return result;
    }

    public static void setSettingValue(String name, String value) throws Exception {
        // The value is appended unquoted after a single space, so a value containing spaces would
        // not arrive as one argument.
        CameraPreview.executeCommand("settings put global " + name + " " + value);
    }

    public static void setDeviceDateTime(LocalDateTime deviceDateTime) throws Exception {
        // Joda's toDate interprets the local time in the JVM's default time zone.
        Date deviceDateTimeDate = deviceDateTime.toDate();
        // Reorders the fields into month, day, hour, minute, two-digit year, then seconds after a
        // dot, the form the date command is given here.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyy.ss");
        CameraPreview.executeCommand("date " + format.format(deviceDateTimeDate));
        // Sends the system TIME_SET intent after the clock is set, so receivers of that broadcast
        // learn of the change.
        CameraPreview.executeCommand("am broadcast -a android.intent.action.TIME_SET");
    }
}
