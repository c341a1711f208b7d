// Stand-in for the breathalyzer SDK's BluetoothNotEnabledException (the SDK is not served), written from its callers:
// BACtrackAPI throws it when Bluetooth is switched off.
package BACtrackAPI.Exceptions;

public class BluetoothNotEnabledException extends Exception {
    public BluetoothNotEnabledException(String message) {
        super(message);
    }
}
