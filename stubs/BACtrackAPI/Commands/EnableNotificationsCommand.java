// Stand-in for the breathalyzer SDK's EnableNotificationsCommand (the SDK is not served), written
// from BACtrackAPI: writes the notification configuration descriptor (its value already set by
// the caller) so the device starts notifying; done when the write is acknowledged.
package BACtrackAPI.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;

public class EnableNotificationsCommand extends Command {
    private final BluetoothGatt mGatt;
    private final BluetoothGattDescriptor mDescriptor;

    public EnableNotificationsCommand(Listener listener, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        super(listener);
        mGatt = gatt;
        mDescriptor = descriptor;
    }

    @Override
    protected boolean start(BluetoothGattCallback callback) {
        return mGatt.writeDescriptor(mDescriptor);
    }

    @Override
    protected int onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return descriptor == mDescriptor ? outcome(status) : PENDING;
    }
}
