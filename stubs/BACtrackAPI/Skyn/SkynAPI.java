// Stand-in for the breathalyzer SDK's SkynAPI, the device API of the Skyn wearable (the SDK is
// not served). A plain stand-in speaking the framing described in DeviceAPI over the serial link
// in Services.SKYN_SERIAL, with these frames of its own:
//   requests 0x20 start pairing, 0x21 start sync, 0x22 fetch records, 0x23 discard fetched records;
//   notifications 0xA0 ready, 0xA1 status [Status ordinal], 0xA2 count [count (4 bytes), steps],
//   0xA3 record [timestamp ms (8 bytes), Event ordinal, duration s (4 bytes), data...],
//   0xA4 ack, 0xA5 finished.
// Every Skyn frame is also reported raw (onSkynBytes), by payload (onSkynPayload) and by code.
package BACtrackAPI.Skyn;

import BACtrackAPI.API.BACtrackCallbacks;
import BACtrackAPI.API.DeviceAPI;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.Arrays;

public class SkynAPI extends DeviceAPI {
    public SkynAPI(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_SKYN, Services.SKYN_SERIAL);
    }

    public void startPairing() {
        request(0x20);
    }

    public void startSync() {
        request(0x21);
    }

    public void fetchRecords() {
        request(0x22);
    }

    public void discardFetchedRecords() {
        request(0x23);
    }

    @Override
    protected void onFrame(int code, byte[] payload, byte[] frame) {
        if (code < 0xA0 || code > 0xA5) {
            super.onFrame(code, payload, frame);
            return;
        }
        mCallbacks.onSkynBytes(frame);
        mCallbacks.onSkynPayload(payload);
        mCallbacks.onSkynCode(code);
        switch (code) {
            case 0xA0:
                mCallbacks.onSkynReady();
                break;
            case 0xA1:
                if (payload.length == 1 && (payload[0] & 0xff) < SkynTypes.Status.values().length) {
                    mCallbacks.onSkynStatus(SkynTypes.Status.values()[payload[0] & 0xff]);
                }
                break;
            case 0xA2:
                if (payload.length == 5) {
                    mCallbacks.onSkynCount(unsignedLong(payload, 0, 4), payload[4] & 0xff);
                }
                break;
            case 0xA3:
                if (payload.length >= 13 && (payload[8] & 0xff) < SkynTypes.Event.values().length) {
                    long timestamp = unsignedLong(payload, 0, 8);
                    SkynTypes.Event event = SkynTypes.Event.values()[payload[8] & 0xff];
                    long duration = unsignedLong(payload, 9, 13);
                    byte[] data = Arrays.copyOfRange(payload, 13, payload.length);
                    mCallbacks.onSkynTimestamp(timestamp);
                    mCallbacks.onSkynEvent(event);
                    mCallbacks.onSkynDuration(duration);
                    mCallbacks.onSkynData(data);
                    mCallbacks.onSkynRecord(new SkynTypes.Record(timestamp, event, duration, data));
                }
                break;
            case 0xA4:
                mCallbacks.onSkynAck();
                break;
            default:
                mCallbacks.onSkynFinished();
        }
    }
}
