// Stand-in for the breathalyzer SDK's Command (the SDK is not served), written from its callers:
// one GATT operation, run by CommandQueue one at a time. It ends on the GATT callback that answers
// it or on its timeout, and the end is reported to its Listener.
package BACtrackAPI.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

public abstract class Command {

    public interface Listener {
        void commandComplete(Command command);

        void commandFailed(Command command);

        void commandCancelled(Command command);

        void commandTimedOut(Command command);
    }

    /** What a GATT callback means for the running command. */
    protected static final int PENDING = 0;
    protected static final int DONE = 1;
    protected static final int FAILED = 2;

    private static final long DEFAULT_TIMEOUT_MS = 10000;

    final Listener mListener;
    private long mTimeoutMs = DEFAULT_TIMEOUT_MS;

    protected Command(Listener listener) {
        mListener = listener;
    }

    /** @param timeoutMs time the command may take once started; 0 waits for ever */
    public void setTimeoutMs(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    long getTimeoutMs() {
        return mTimeoutMs;
    }

    /**
     * Starts the GATT operation. Its answer may arrive before this returns.
     * @param callback the queue's callback, for commands that open a connection
     * @return false if the operation could not be started
     */
    protected abstract boolean start(BluetoothGattCallback callback);

    /** Called when the command ended without its answer (timeout, cancel), to release what it holds. */
    protected void abandon() {
    }

    // A link that goes down ends any command waiting on it.
    protected int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        return newState == BluetoothProfile.STATE_DISCONNECTED ? FAILED : PENDING;
    }

    protected int onServicesDiscovered(BluetoothGatt gatt, int status) {
        return PENDING;
    }

    protected int onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return PENDING;
    }

    protected int onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return PENDING;
    }

    protected static int outcome(int gattStatus) {
        return gattStatus == BluetoothGatt.GATT_SUCCESS ? DONE : FAILED;
    }
}
