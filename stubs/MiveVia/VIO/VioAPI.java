// Stand-in for the breathalyzer SDK's VioAPI, the device API of the keychain breathalyzer (the SDK is not
// served). A plain stand-in: it speaks the framing described in DeviceAPI over the serial link
// in Services.VIO_SERIAL, not the model's own protocol.
package MiveVia.VIO;

import MiveVia.API.BACtrackCallbacks;
import MiveVia.API.DeviceAPI;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.Services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class VioAPI extends DeviceAPI {
    public VioAPI(Context context, CommandQueue queue, Command.Listener listener, BluetoothGatt gatt,
            BACtrackCallbacks callbacks) {
        super(context, queue, listener, gatt, callbacks, BACTrackDeviceType.BACTrackDeviceType_VIO, Services.VIO_SERIAL);
    }
}
