// Stand-in for the breathalyzer SDK's C6API, the device API of the C family breathalyzers (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.C6_GENERAL, not the model's own protocol.
package MiveVia.C6;

import MiveVia.API.BACtrackCallbacks;
import MiveVia.API.DeviceAPI;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class C6API extends DeviceAPI {
    public C6API(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_C6, Services.C6_GENERAL);
    }
}
