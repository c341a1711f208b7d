// Stand-in for the breathalyzer SDK's MobileV2API, the device API of the second smartphone breathalyzer (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.MOBILEV2_BREATH, not the model's own protocol.
package BACtrackAPI.MobileV2;

import BACtrackAPI.API.BACtrackCallbacks;
import BACtrackAPI.API.DeviceAPI;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class MobileV2API extends DeviceAPI {
    public MobileV2API(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, Services.MOBILEV2_BREATH);
    }
}
