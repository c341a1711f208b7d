// Stand-in for the breathalyzer SDK's C6API, the device API of the C family breathalyzers (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.C6_GENERAL, not the model's own protocol.
package BACtrackAPI.C6;

import BACtrackAPI.API.BACtrackCallbacks;
import BACtrackAPI.API.DeviceAPI;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class C6API extends DeviceAPI {
    public C6API(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_C6, Services.C6_GENERAL);
    }
}
