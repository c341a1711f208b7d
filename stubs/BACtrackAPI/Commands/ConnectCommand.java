// Stand-in for the breathalyzer SDK's ConnectCommand (the SDK is not served), written from
// BACtrackAPI: opens a GATT connection to the device; done when the link is up, failed when it
// drops first. On timeout the pending connection is closed.
package BACtrackAPI.Commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class ConnectCommand extends Command {
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;

    public ConnectCommand(Context context, Listener listener, BluetoothAdapter adapter, BluetoothDevice device) {
        super(listener);
        mContext = context;
        mAdapter = adapter;
        mDevice = device;
    }

    @Override
    protected boolean start(BluetoothGattCallback callback) {
        if (mAdapter == null || !mAdapter.isEnabled()) {
            return false;
        }
        mGatt = mDevice.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);
        return mGatt != null;
    }

    @Override
    protected void abandon() {
        if (mGatt != null) {
            mGatt.close();
        }
    }

    @Override
    protected int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (!gatt.getDevice().equals(mDevice)) {
            return PENDING;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            return DONE;
        }
        return newState == BluetoothProfile.STATE_DISCONNECTED ? FAILED : PENDING;
    }
}
