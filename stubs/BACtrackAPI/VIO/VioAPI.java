// Stand-in for the breathalyzer SDK's VioAPI, the device API of the keychain breathalyzer (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.VIO_SERIAL, not the model's own protocol.
package BACtrackAPI.VIO;

import BACtrackAPI.API.BACtrackCallbacks;
import BACtrackAPI.API.DeviceAPI;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class VioAPI extends DeviceAPI {
    public VioAPI(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_VIO, Services.VIO_SERIAL);
    }
}
