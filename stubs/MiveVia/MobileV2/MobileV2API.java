// Stand-in for the breathalyzer SDK's MobileV2API, the device API of the second smartphone breathalyzer (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.MOBILEV2_BREATH, not the model's own protocol.
package MiveVia.MobileV2;

import MiveVia.API.BACtrackCallbacks;
import MiveVia.API.DeviceAPI;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class MobileV2API extends DeviceAPI {
    public MobileV2API(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, Services.MOBILEV2_BREATH);
    }
}
