/*
 * Lets JavaScript query and switch kiosk features: whether the app can become or already is device
 * owner, becoming device owner, and checking, starting and stopping screen pinning. execute picks
 * a handler by action name, and each handler only schedules its work on Cordova's thread pool, so
 * execute returns true before the result is known. The work is done by the KioskLogic instance
 * obtained for the current activity. Boolean answers are sent as bare OK results, while text
 * messages and errors are wrapped in JSON by the private callback helpers at the end of the class.
 */
package com.bravalio;

import android.util.Log;

import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kiosk extends CordovaPlugin {
    public static final String TAG = "Kiosk";

    private static final String ACTION_CAN_MAKE_APPLICATION_DEVICE_OWNER = "canMakeApplicationDeviceOwner";
    private static final String ACTION_IS_APPLICATION_DEVICE_OWNER = "isApplicationDeviceOwner";
    private static final String ACTION_MAKE_APPLICATION_DEVICE_OWNER = "makeApplicationDeviceOwner";
    private static final String ACTION_CAN_PIN_APPLICATION = "canPinApplication";
    private static final String ACTION_START_PINNED_MODE = "startPinnedMode";
    private static final String ACTION_STOP_PINNED_MODE = "stopPinnedMode";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false. Because handlers only schedule work, this catch sees only
        // failures while scheduling; it rethrows JSONException and reports anything else through
        // the callback.
        try {
            if (ACTION_CAN_MAKE_APPLICATION_DEVICE_OWNER.equals(action)) {
                canMakeApplicationDeviceOwner(args, callbackContext);
            } else if (ACTION_IS_APPLICATION_DEVICE_OWNER.equals(action)) {
                isApplicationDeviceOwner(args, callbackContext);
            } else if (ACTION_MAKE_APPLICATION_DEVICE_OWNER.equals(action)) {
                makeApplicationDeviceOwner(args, callbackContext);
            } else if (ACTION_CAN_PIN_APPLICATION.equals(action)) {
                canPinApplication(args, callbackContext);
            } else if (ACTION_START_PINNED_MODE.equals(action)) {
                startPinnedMode(args, callbackContext);
            } else if (ACTION_STOP_PINNED_MODE.equals(action)) {
                stopPinnedMode(args, callbackContext);
            } else {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            if (e instanceof JSONException)
            {
                throw (JSONException)e;
            }

            Log.e(TAG, "Error while executing JS command");
            invokeErrorCallback(e, callbackContext);
            return true;
        }
    }

    private void canMakeApplicationDeviceOwner(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The boolean goes back as a bare value rather than a JSON object, so
                    // JavaScript receives true or false directly.
                    boolean isKioskSupportedOnThisDevice = KioskLogic.getInstance(cordova.getActivity()).isKioskSupportedOnThisDevice();
                    invokeSuccessCallback(new PluginResult(PluginResult.Status.OK, isKioskSupportedOnThisDevice), callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void isApplicationDeviceOwner(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isApplicationDeviceOwner = KioskLogic.getInstance(cordova.getActivity()).isApplicationDeviceOwner();
                    invokeSuccessCallback(new PluginResult(PluginResult.Status.OK, isApplicationDeviceOwner), callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void makeApplicationDeviceOwner(JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity's preparation step must run first; if it throws, becoming
                    // device owner is skipped and the error is reported instead.
                    MainActivity.performPreMakeDeviceOwnerActions(cordova.getActivity());
                    KioskLogic.getInstance(cordova.getActivity()).makeApplicationDeviceOwner();
                    invokeSuccessCallback("App is now device owner", callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void canPinApplication(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "Can pin application");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean canPinApplication = KioskLogic.getInstance(cordova.getActivity()).canPinApplication();
                    invokeSuccessCallback(new PluginResult(PluginResult.Status.OK, canPinApplication), callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void startPinnedMode(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "Can pin application");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    KioskLogic.getInstance(cordova.getActivity()).startPinnedMode();
                    invokeSuccessCallback("App is pinned", callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void stopPinnedMode(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "stopPinnedMode");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    KioskLogic.getInstance(cordova.getActivity()).stopPinnedMode();
                    invokeSuccessCallback("App is unpinned", callbackContext);
                } catch (Exception e) {
                    invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void invokeSuccessCallback(String message, CallbackContext callbackContext)
    {
        // Wraps the text as {"success": message}; if building the JSON fails, an ERROR result
        // carrying the plain message is sent instead.
        JSONObject out = new JSONObject();
        PluginResult pluginResult;
        try {
            out.put("success", message);
            pluginResult = new PluginResult(PluginResult.Status.OK, out);
        }
        catch (Exception e)
        {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        }

        invokeSuccessCallback(pluginResult, callbackContext);
    }

    private void invokeSuccessCallback(PluginResult pluginResult, CallbackContext callbackContext)
    {
        // A null callback is skipped silently, so no result is sent.
        if (callbackContext != null)
        {
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Flattens the cause chain into one string. Each throwable gives "message at
     * Class.method(File:line);" for every frame, and the parts are joined by "; caused by: ". For
     * example, A caused by B gives "msgA at …; caused by: msgB at …".
     */
    private void invokeErrorCallback(Throwable error, CallbackContext callbackContext)
    {
        try {
            String errorMessage = error.getMessage();
            String stackTrace = "";
            // Stops when the cause is null or the throwable is its own cause, which is how a
            // throwable with no separate cause can report itself.
            for(Throwable ex = error; ex != null && ex != ex.getCause(); ex = ex.getCause())
            {
                String stackTraceOfEx = ex.getMessage() + " at ";
                for(StackTraceElement el : ex.getStackTrace()) {
                    stackTraceOfEx += (el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ");");
                }
                stackTrace += stackTraceOfEx;
                if (ex.getCause() != null && ex.getCause() != ex) {
                    stackTrace += "; caused by: ";
                }
            }
            Log.e(TAG, "Invoked error callback", error);
            invokeErrorCallback(errorMessage, stackTrace, callbackContext);
        }
        catch (Exception e)
        {
            // If building the report fails, the error is only logged and the callback is never
            // answered.
            Log.e(TAG, "Error while invokeErrorCallback", error);
        }
    }

    private void invokeErrorCallback(String errorMessage, CallbackContext callbackContext)
    {
        // Passing a null stack trace leaves the "stack" key out of the error object.
        invokeErrorCallback(errorMessage, null, callbackContext);
    }

    private void invokeErrorCallback(String errorMessage, String stackTrace, CallbackContext callbackContext)
    {
        Log.e(TAG, errorMessage);
        if (callbackContext != null) {
            PluginResult pluginResult;

            JSONObject out = new JSONObject();
            try {
                // The same text goes under both "error" and "message" so callers can read either
                // key; if building the JSON fails, a plain "unknown error" string is sent instead.
                out.put("error", errorMessage);
                out.put("message", errorMessage);
                if (stackTrace != null) {
                    out.put("stack", stackTrace);
                }
                pluginResult = new PluginResult(PluginResult.Status.ERROR, out);
            }
            catch (Exception ex)
            {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "unknown error");
            }
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
