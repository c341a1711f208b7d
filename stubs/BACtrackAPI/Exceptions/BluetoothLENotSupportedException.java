// Stand-in for the breathalyzer SDK's BluetoothLENotSupportedException (the SDK is not served), written from its callers:
// BACtrackAPI throws it when Bluetooth Low Energy is missing on this device.
package BACtrackAPI.Exceptions;

public class BluetoothLENotSupportedException extends Exception {
    public BluetoothLENotSupportedException(String message) {
        super(message);
    }
}
