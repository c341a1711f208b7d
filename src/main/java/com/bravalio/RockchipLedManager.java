/*
 * Exposes LED control to JavaScript as a Cordova plugin: execute routes each action name to a
 * handler, and each handler runs on Cordova's thread pool, writes one or more echo commands aimed
 * at the led_con_h platform device through CameraPreview.executeCommand, and reports the outcome
 * through CameraPreview's success or error callback. Colors are fixed in the SupportedColor enum,
 * which maps the id JavaScript sends to a hex value shown to callers and to a code written to the
 * device. Intensity is set by repeated writes with fixed pauses, so a setIntensity call takes time
 * that grows with the requested level.
 */
package com.bravalio;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RockchipLedManager extends CordovaPlugin {
    public static final String TAG = "RockchipLedManager";

    private static final String ACTION_GET_SUPPORTED_COLORS = "getSupportedColors";
    private static final String ACTION_TURN_ON = "turnOn";
    private static final String ACTION_TURN_OFF = "turnOff";
    private static final String ACTION_SET_COLOR = "setColor";
    private static final String ACTION_SET_INTENSITY = "setIntensity";


    private static final int ASSUMED_MINIMUM_INTENSITY = 0;

    /**
     * getSupportedColors returns id and hexValue in declaration order, while code is only ever
     * placed into the echo command built by setColor.
     */
    private enum SupportedColor {
        RED("red", "#FF0000", "0x04"),
        GREEN("green", "#00FF00", "0x05"),
        BLUE("blue", "#0000FF", "0x06"),
        WHITE("white", "#FFFFFF", "0x07"),
        ORANGE_1("orange1", "#FF8F00", "0x08"),
        ORANGE_2("orange2", "#FFC900", "0x0c"),
        YELLOW("yellow", "#FFFF00", "0x10"),
        LIME("lime","#D8FF00", "0x14"),
        TURQUOISE_1("turquoise1", "#00FFD8", "0x09"),
        TURQUOISE_2("turquoise2", "#00FFE0", "0x0d"),
        LIGHT_BLUE_1("lightblue1", "#00FBFF", "0x11"),
        LIGHT_BLUE_2("lightblue2", "#00E0FF", "0x15"),
        BLUE_2("blue2", "#0087FF", "0x0a"),
        PURPLE("purple", "#9379D2", "0x0e"),
        VIOLET("violet", "#CC84DC", "0x12"),
        PINK("pink", "#F0AEFF", "0x16");

        private final String id;
        private final String hexValue;
        private final String code;

        SupportedColor(String id, String hexValue, String code) {
            this.id = id;
            this.hexValue = hexValue;
            this.code = code;
        }

        public String getId() {
            return id;
        }

        public String getHexValue() {
            return hexValue;
        }

        public String getCode() {
            return code;
        }

        /**
         * Linear, case-sensitive scan over all values; an id with no match, including null, throws
         * IllegalArgumentException, which setColor passes to the error callback.
         */
        public static SupportedColor recognize(String id) {
            for (SupportedColor color : SupportedColor.values()) {
                if (color.getId().equals(id)) {
                    return color;
                }
            }

            throw new IllegalArgumentException("No color for id " + id + " was found");
        }
    }

    /**
     * Returns false only for an unknown action, so Cordova treats it as invalid; for known actions
     * the work is queued and true comes back before the command has run, with the result sent
     * later from the pool thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if (ACTION_GET_SUPPORTED_COLORS.equals(action)) {
                getSupportedColors(args, callbackContext);
            } else if (ACTION_TURN_ON.equals(action)) {
                turnOn(args, callbackContext);
            } else if (ACTION_TURN_OFF.equals(action)) {
                turnOff(args, callbackContext);
            } else if (ACTION_SET_COLOR.equals(action)) {
                setColor(args, callbackContext);
            } else if (ACTION_SET_INTENSITY.equals(action)) {
                setIntensity(args, callbackContext);
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            // JSONException is rethrown to Cordova as the signature declares; any other exception
            // goes to the error callback, and true is returned because the action itself was
            // recognized.
            if (e instanceof JSONException) {
                throw (JSONException) e;
            }

            Log.e(TAG, "Error while executing JS command");
            CameraPreview.invokeErrorCallback(e, callbackContext);
            return true;
        }
    }

    public void getSupportedColors(final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "EXECUTE: getAvailableColors");

        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray result = new JSONArray();
                    for (SupportedColor color: SupportedColor.values()) {
                        JSONObject colorJSON = new JSONObject();

                        colorJSON.put("id", color.getId());
                        colorJSON.put("hexValue", color.getHexValue());

                        result.put(colorJSON);
                    }

                    CameraPreview.invokeSuccessCallback(result, callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    public void turnOn(final JSONArray args, final CallbackContext callbackContext){

        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same 0x03 command that setIntensity sends first; success is reported only if
                    // executeCommand returns without throwing.
                    CameraPreview.executeCommand("echo w 0x03 > ./sys/devices/platform/led_con_h/zigbee_reset", false, true);

                    Log.d(TAG, "EXECUTE: turn ON");
                    CameraPreview.invokeSuccessCallback("ok", callbackContext);

                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    public void turnOff(final JSONArray args, final CallbackContext callbackContext){
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraPreview.executeCommand("echo w 0x02 > ./sys/devices/platform/led_con_h/zigbee_reset",false, true);

                    Log.d(TAG, "EXECUTE: turn OFF");
                    CameraPreview.invokeSuccessCallback("ok", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    public void setColor(final JSONArray args, final CallbackContext callbackContext){
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or non-string first argument throws JSONException here, and the
                    // catch below sends it to the error callback rather than to Cordova, since
                    // this runs off the execute thread.
                    SupportedColor color = SupportedColor.recognize(args.getString(0));
                    CameraPreview.executeCommand("echo w " + color.getCode() + " > ./sys/devices/platform/led_con_h/zigbee_reset", false, true);

                    Log.d(TAG, "EXECUTE: setColor " + color.name());

                    CameraPreview.invokeSuccessCallback("ok", callbackContext);

                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    public void setIntensity(final JSONArray args, final CallbackContext callbackContext){
        Log.d(TAG, "EXECUTE: setIntesity");


        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getInt throws if args has no first element or it is not numeric, which ends
                    // in the error callback.
                    int intensity = args.getInt(0);

                    CameraPreview.executeCommand("echo w 0x03 > ./sys/devices/platform/led_con_h/zigbee_reset",false, true);

                    Thread.sleep(300);

                    // Zero sends 0x01 100 times, 50 ms apart, about 5.3 s with the first pause; a
                    // positive n sends 0x00 n times after an extra 50 ms, so n = 3 sleeps 300 + 50
                    // + 3 × 50 = 500 ms; a negative value runs no loop and leaves only the 0x03
                    // command.
                    if (intensity == 0) {
                        for (int i = 0; i < 100; i++) {
                            Thread.sleep(50);
                            CameraPreview.executeCommand("echo w 0x01 > ./sys/devices/platform/led_con_h/zigbee_reset", false, true);
                        }
                    } else {
                        Thread.sleep(50);
                        for (int i = 0; i < intensity; i++) {
                            Thread.sleep(50);
                            CameraPreview.executeCommand("echo w 0x00 > ./sys/devices/platform/led_con_h/zigbee_reset", false, true);
                        }
                    }

                    // Reached only after every write finished; an interrupted sleep or failed
                    // write jumps to the error callback, with earlier writes already applied.
                    CameraPreview.invokeSuccessCallback("ok", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

}
