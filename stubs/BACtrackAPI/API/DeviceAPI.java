// Stand-in for the breathalyzer SDK's DeviceAPI, the base of its per-model device APIs (the SDK
// is not served; this is written from BACtrackAPI, its caller). The models' own protocols are not
// reproduced: every stand-in model speaks the one small framing below, this stand-in's own.
//
// Serial link: inside the service the model advertises (see Services), the app writes requests
// to characteristic SERIAL_TX and the device notifies on SERIAL_RX, enabled through its
// CLIENT_CONFIG descriptor. Connected is reported once notifications are set up.
//
// Frame (both ways; a notification may hold several frames back to back):
//   0xA5, code, n, payload (n bytes), check   where check = XOR of code, n and the payload bytes.
//   A frame with a wrong start byte, length or check ends the parsing of that notification.
// Requests (app -> device):
//   0x01 start countdown      0x02 read battery voltage   0x03 read serial number
//   0x04 read firmware        0x05 read use count         0x06 read units
//   0x07 write units [unit]   0x08 reset BAC timeout      0x09 read calibration results
//   0x0A read protection bit  0x0B read transmit power
//   0x0C LED [led 1|2, mode, value]: mode 0 off, 1 on, 2 pulse once, 3 pulse in a loop,
//        4 set intensity to value (0..255)
//   Skyn only (SkynAPI): 0x20 start pairing, 0x21 start sync, 0x22 fetch records,
//        0x23 discard fetched records
// Notifications (device -> app), each turned into the callback named:
//   0x81 countdown [seconds left]       BACtrackCountdown
//   0x82 start (blow now)               BACtrackStart
//   0x83 blow [percent 0..100]          BACtrackBlow(percent / 100)
//   0x84 analyzing                      BACtrackAnalyzing
//   0x85 result [hi, lo]                BACtrackResults((hi << 8 | lo) / 1000), e.g. 0x00 0x32 = 0.050
//   0x86 error [code]                   BACtrackError(code), e.g. 4 = low battery
//   0x87 battery voltage [raw byte]     BACtrackBatteryVoltage
//   0x88 battery level [percent]        BACtrackBatteryLevel
//   0x89 serial number [ASCII]          BACtrackSerial
//   0x8A firmware version [ASCII]       BACtrackFirmwareVersion
//   0x8B use count [hi, lo]             BACtrackUseCount
//   0x8C units [unit]                   BACtrackUnits; a unit is a BACtrackUnit ordinal
//   Skyn frames 0xA0..0xA5: see SkynAPI.
// Values are unsigned, multi-byte values big-endian.
package BACtrackAPI.API;

import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.BACtrackUnit;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public abstract class DeviceAPI {
    private static final String TAG = "DeviceAPI";
    private static final int START = 0xA5;

    protected final BACtrackCallbacks mCallbacks;
    private final CommandQueue mQueue;
    private final Command.Listener mListener;
    private final BluetoothGatt mGatt;
    private final BACTrackDeviceType mType;
    private final UUID mSerialService;
    private volatile boolean mClosed;

    protected DeviceAPI(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
                        BACtrackCallbacks callbacks, BACTrackDeviceType type, UUID serialService) {
        mQueue = queue;
        mListener = listener;
        mGatt = gatt;
        mCallbacks = callbacks;
        mType = type;
        mSerialService = serialService;
    }

    public UUID getSerialServiceUuid() {
        return mSerialService;
    }

    public UUID getSerialRxCharacteristicUuid() {
        return Services.SERIAL_RX;
    }

    public UUID getNotificationDescriptorUuid() {
        return Services.CLIENT_CONFIG;
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Service discovery ended with status " + status);
        }
    }

    public void onNotificationsReady() {
        mCallbacks.BACtrackConnected(mType);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (mClosed || value == null || !Services.SERIAL_RX.equals(characteristic.getUuid())) {
            return;
        }
        int at = 0;
        while (at < value.length) {
            if (value.length - at < 4 || (value[at] & 0xff) != START || value.length - at < 4 + (value[at + 2] & 0xff)) {
                Log.w(TAG, "Dropping a bad frame: " + Arrays.toString(value));
                return;
            }
            int n = value[at + 2] & 0xff;
            byte check = 0;
            for (int i = at + 1; i < at + 3 + n; i++) {
                check ^= value[i];
            }
            if (check != value[at + 3 + n]) {
                Log.w(TAG, "Dropping a frame with a wrong check: " + Arrays.toString(value));
                return;
            }
            onFrame(value[at + 1] & 0xff, Arrays.copyOfRange(value, at + 3, at + 3 + n),
                    Arrays.copyOfRange(value, at, at + 4 + n));
            at += 4 + n;
        }
    }

    /** The device has disconnected: later notifications are ignored. */
    public void cleanUp() {
        mClosed = true;
    }

    /** One notification frame; models with frames of their own override this. */
    protected void onFrame(int code, byte[] payload, byte[] frame) {
        switch (code) {
            case 0x81: mCallbacks.BACtrackCountdown(unsigned(payload)); break;
            case 0x82: mCallbacks.BACtrackStart(); break;
            case 0x83: mCallbacks.BACtrackBlow(unsigned(payload) / 100f); break;
            case 0x84: mCallbacks.BACtrackAnalyzing(); break;
            case 0x85: mCallbacks.BACtrackResults(unsigned(payload) / 1000f); break;
            case 0x86: mCallbacks.BACtrackError(unsigned(payload)); break;
            case 0x87: if (payload.length == 1) mCallbacks.BACtrackBatteryVoltage(payload[0]); break;
            case 0x88: mCallbacks.BACtrackBatteryLevel(unsigned(payload)); break;
            case 0x89: mCallbacks.BACtrackSerial(new String(payload, StandardCharsets.US_ASCII)); break;
            case 0x8A: mCallbacks.BACtrackFirmwareVersion(new String(payload, StandardCharsets.US_ASCII)); break;
            case 0x8B: mCallbacks.BACtrackUseCount(unsigned(payload)); break;
            case 0x8C:
                int unit = unsigned(payload);
                if (unit < BACtrackUnit.values().length) {
                    mCallbacks.BACtrackUnits(BACtrackUnit.values()[unit]);
                }
                break;
            default:
                Log.w(TAG, "Unknown notification 0x" + Integer.toHexString(code));
        }
    }

    protected static long unsignedLong(byte[] bytes, int from, int to) {
        long value = 0;
        for (int i = from; i < to; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    private static int unsigned(byte[] payload) {
        return (int) unsignedLong(payload, 0, Math.min(payload.length, 4));
    }

    public boolean startCountdown() {
        return request(0x01);
    }

    public boolean readBatteryVoltage() {
        return request(0x02);
    }

    public boolean readSerialNumber() {
        return request(0x03);
    }

    public boolean readFirmwareVersion() {
        return request(0x04);
    }

    public boolean readUseCount() {
        return request(0x05);
    }

    public boolean readUnits() {
        return request(0x06);
    }

    public boolean writeUnits(BACtrackUnit units) {
        return request(0x07, units.ordinal());
    }

    public boolean resetBacTimeout() {
        return request(0x08);
    }

    public boolean readCalibrationResults() {
        return request(0x09);
    }

    public boolean readProtectionBit() {
        return request(0x0A);
    }

    public boolean readTransmitPower() {
        return request(0x0B);
    }

    public boolean turnOnLedOne(boolean on) {
        return request(0x0C, 1, on ? 1 : 0, 0);
    }

    public boolean turnOnLedTwo(boolean on) {
        return request(0x0C, 2, on ? 1 : 0, 0);
    }

    public boolean pulseLedOne(boolean loop) {
        return request(0x0C, 1, loop ? 3 : 2, 0);
    }

    public boolean pulseLedTwo(boolean loop) {
        return request(0x0C, 2, loop ? 3 : 2, 0);
    }

    public boolean setLedOneIntensity(int intensity) {
        return request(0x0C, 1, 4, Math.max(0, Math.min(255, intensity)));
    }

    public boolean setLedTwoIntensity(int intensity) {
        return request(0x0C, 2, 4, Math.max(0, Math.min(255, intensity)));
    }

    /**
     * Queues one request frame for the device.
     * @return false if the device is gone or has no serial link
     */
    protected boolean request(int code, int... payload) {
        BluetoothGattService service = mGatt.getService(mSerialService);
        final BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(Services.SERIAL_TX);
        if (mClosed || tx == null) {
            return false;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(START);
        frame.write(code);
        frame.write(payload.length);
        int check = code ^ payload.length;
        for (int b : payload) {
            frame.write(b);
            check ^= b;
        }
        frame.write(check);
        final byte[] bytes = frame.toByteArray();
        mQueue.enqueue(new Command(mListener) {
            @Override
            protected boolean start(BluetoothGattCallback callback) {
                tx.setValue(bytes);
                tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return mGatt.writeCharacteristic(tx);
            }

            @Override
            protected int onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                return characteristic == tx ? outcome(status) : PENDING;
            }
        });
        return true;
    }
}
