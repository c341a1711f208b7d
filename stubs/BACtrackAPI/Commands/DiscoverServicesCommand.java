// Stand-in for the breathalyzer SDK's DiscoverServicesCommand (the SDK is not served), written
// from BACtrackAPI: asks the connected device for its services; done on a successful discovery.
package BACtrackAPI.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class DiscoverServicesCommand extends Command {
    private final BluetoothGatt mGatt;

    public DiscoverServicesCommand(Listener listener, BluetoothGatt gatt) {
        super(listener);
        mGatt = gatt;
    }

    @Override
    protected boolean start(BluetoothGattCallback callback) {
        return mGatt.discoverServices();
    }

    @Override
    protected int onServicesDiscovered(BluetoothGatt gatt, int status) {
        return gatt == mGatt ? outcome(status) : PENDING;
    }
}
