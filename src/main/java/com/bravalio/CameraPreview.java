package com.bravalio;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cordova plugin that scans QR codes from the camera preview, and the static helpers every plugin
 * uses: the root shell, silent installs and the JavaScript callbacks.
 */
public class CameraPreview extends CordovaPlugin {
    private static final String TAG = "CameraPreview";

    private static final String ACTION_START_QR_SCANNING = "startQrScanning";
    private static final String ACTION_STOP_QR_SCANNING = "stopQrScanning";

    private Camera camera;
    private volatile boolean qrScanningOn = false;

    /**
     * Errors that carry a code id for JavaScript, sent as "code" beside the message.
     */
    public interface HasCode {
        String getCode();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (ACTION_START_QR_SCANNING.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        startQrScanning(callbackContext);
                    } catch (Exception e) {
                        invokeErrorCallback(e, callbackContext);
                    }
                }
            });
        } else if (ACTION_STOP_QR_SCANNING.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopQrScanning();
                        invokeSuccessCallback("QR scanning stopped", callbackContext);
                    } catch (Exception e) {
                        invokeErrorCallback(e, callbackContext);
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the camera and arms the one-shot preview callback; every code decoded from the preview
     * reaches the callback, which is kept, until scanning is stopped.
     */
    private synchronized void startQrScanning(final CallbackContext callbackContext) throws Exception {
        stopQrScanning();
        camera = Camera.open();
        camera.setPreviewTexture(new SurfaceTexture(0));
        qrScanningOn = true;
        camera.setOneShotPreviewCallback(new ObnotoOneShotPreviewCallback(cordova.getActivity(), new QrCodeScannedListener() {
            @Override
            public void codeScanned(String code) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, code);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public boolean isQrScanningStillOn() {
                return qrScanningOn;
            }
        }));
        camera.startPreview();
    }

    private synchronized void stopQrScanning() {
        qrScanningOn = false;
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        stopQrScanning();
        super.onDestroy();
    }

    /**
     * Runs the command as root through su and returns its trimmed standard output. Throws when su
     * is missing or refused, or when the command exits non-zero.
     */
    public static String executeCommand(String command) throws Exception {
        return executeCommand(command, true, true);
    }

    /**
     * Runs the command in a shell, as root through su or as the app itself. Without waiting, the
     * command is started and an empty output is returned.
     */
    public static String executeCommand(String command, boolean asRoot, boolean waitForResult) throws Exception {
        Process process = new ProcessBuilder(asRoot ? "su" : "sh").start();
        OutputStream stdin = process.getOutputStream();
        stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.close();
        if (!waitForResult) {
            return "";
        }
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        final InputStream errorStream = process.getErrorStream();
        Thread errorReader = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(errorStream, stderr);
            }
        });
        errorReader.start();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        copy(process.getInputStream(), stdout);
        int exitCode = process.waitFor();
        errorReader.join();
        if (exitCode != 0) {
            throw new Exception("Command '" + command + "' failed with exit code " + exitCode + ": " + stderr.toString("UTF-8").trim());
        }
        return stdout.toString("UTF-8").trim();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while reading command output", e);
        }
    }

    /**
     * Installs the APK as root with pm, without asking the user, on a thread of its own.
     */
    public static UpdateInstallation installUpdateSilently(final String apkPath, final String packageName, Activity activity) {
        final UpdateInstallation installation = new UpdateInstallation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "installUpdateSilently: installing " + packageName + " from " + apkPath);
                    executeCommand("pm install -r -d \"" + apkPath + "\"");
                } catch (Exception e) {
                    Log.e(TAG, "installUpdateSilently: failed to install " + packageName, e);
                } finally {
                    installation.finished.countDown();
                }
            }
        }).start();
        return installation;
    }

    public static class UpdateInstallation {
        private final CountDownLatch finished = new CountDownLatch(1);

        /**
         * Blocks until the installation ends or the time is up; true when it ended.
         */
        public boolean waitUntilInstallationFinishes(long timeout, TimeUnit unit) throws InterruptedException {
            return finished.await(timeout, unit);
        }
    }

    public static void invokeSuccessCallback(CallbackContext callbackContext) {
        invokeSuccessCallback(new PluginResult(PluginResult.Status.OK), callbackContext);
    }

    /**
     * Sends {"success": message} with status OK. If building the JSON fails, the bare message is
     * sent with status ERROR instead.
     */
    public static void invokeSuccessCallback(String message, CallbackContext callbackContext) {
        JSONObject out = new JSONObject();
        PluginResult pluginResult;
        try {
            out.put("success", message);
            pluginResult = new PluginResult(PluginResult.Status.OK, out);
        } catch (Exception e) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        }
        invokeSuccessCallback(pluginResult, callbackContext);
    }

    public static void invokeSuccessCallback(JSONObject result, CallbackContext callbackContext) {
        invokeSuccessCallback(new PluginResult(PluginResult.Status.OK, result), callbackContext);
    }

    public static void invokeSuccessCallback(JSONArray result, CallbackContext callbackContext) {
        invokeSuccessCallback(new PluginResult(PluginResult.Status.OK, result), callbackContext);
    }

    private static void invokeSuccessCallback(PluginResult pluginResult, CallbackContext callbackContext) {
        if (callbackContext != null) {
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    public static void invokeErrorCallback(Throwable error, CallbackContext callbackContext) {
        invokeErrorCallback(error, false, callbackContext);
    }

    public static void invokeErrorCallback(Throwable error, boolean keepCallback, CallbackContext callbackContext) {
        sendError(error != null ? error.getMessage() : null, error, keepCallback, callbackContext);
    }

    public static void invokeErrorCallback(String errorMessage, CallbackContext callbackContext) {
        sendError(errorMessage, null, false, callbackContext);
    }

    public static void invokeErrorCallback(String errorMessage, Throwable error, CallbackContext callbackContext) {
        sendError(errorMessage, error, false, callbackContext);
    }

    /**
     * Sends the error and keeps the callback, so a listener stays registered. A null context
     * does nothing.
     */
    public static void propagateErrorToJavaScript(String errorMessage, Throwable error, CallbackContext callbackContext) {
        sendError(errorMessage, error, true, callbackContext);
    }

    /**
     * Sends {"error", "message", "stack", "code"}: "error" and "message" carry the same text, "stack"
     * flattens the cause chain as "message at Class.method(File:line);" levels joined by
     * "; caused by: ", and "code" comes from the first HasCode in the chain. If building the JSON
     * fails, "unknown error" is sent instead.
     */
    private static void sendError(String errorMessage, Throwable error, boolean keepCallback, CallbackContext callbackContext) {
        Log.e(TAG, "Invoked error callback: " + errorMessage, error);
        if (callbackContext == null) {
            return;
        }
        PluginResult pluginResult;
        try {
            JSONObject out = new JSONObject();
            out.put("error", errorMessage);
            out.put("message", errorMessage);
            if (error != null) {
                String stackTrace = "";
                for (Throwable ex = error; ex != null && ex != ex.getCause(); ex = ex.getCause()) {
                    stackTrace += ex.getMessage() + " at ";
                    for (StackTraceElement el : ex.getStackTrace()) {
                        stackTrace += (el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ");");
                    }
                    if (ex.getCause() != null && ex.getCause() != ex) {
                        stackTrace += "; caused by: ";
                    }
                    if (ex instanceof HasCode && !out.has("code")) {
                        out.putOpt("code", ((HasCode) ex).getCode());
                    }
                }
                out.put("stack", stackTrace);
            }
            pluginResult = new PluginResult(PluginResult.Status.ERROR, out);
        } catch (Exception ex) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, "unknown error");
        }
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }
}
