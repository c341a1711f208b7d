// Stand-in for the breathalyzer SDK's MobileAPI, the device API of the first smartphone breathalyzer (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.MOBILE_GENERAL, not the model's own protocol.
package BACtrackAPI.Mobile;

import BACtrackAPI.API.BACtrackCallbacks;
import BACtrackAPI.API.DeviceAPI;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class MobileAPI extends DeviceAPI {
    public MobileAPI(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_MOBILE, Services.MOBILE_GENERAL);
    }
}
