// Stand-in for the breathalyzer SDK's CommandQueue (the SDK is not served), written from
// BACtrackAPI: runs one GATT operation (Command) at a time, in order. The queue hands its own
// GATT callback to the connections it opens; every GATT event goes on to the callback the queue
// was made with, and then ends the running command if it answers it. A command also ends when
// it cannot start, on its timeout (measured on the main looper) or when the queue is cleared;
// each end is reported to the command's Listener and the next command starts.
package BACtrackAPI.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public class CommandQueue {
    private static final int TIMED_OUT = -1;

    private final BluetoothGattCallback mCallback;
    private final ArrayDeque<Command> mPending = new ArrayDeque<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Command mCurrent;
    private Runnable mTimeout;

    private final BluetoothGattCallback mQueueCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mCallback.onConnectionStateChange(gatt, status, newState);
            answer(c -> c.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mCallback.onServicesDiscovered(gatt, status);
            answer(c -> c.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mCallback.onDescriptorWrite(gatt, descriptor, status);
            answer(c -> c.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallback.onCharacteristicWrite(gatt, characteristic, status);
            answer(c -> c.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallback.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public CommandQueue(BluetoothGattCallback callback) {
        mCallback = callback;
    }

    public void enqueue(Command command) {
        synchronized (this) {
            mPending.add(command);
        }
        runNext();
    }

    /** Cancels the running command and drops the pending ones. */
    public void clear() {
        List<Command> cancelled = new ArrayList<>();
        synchronized (this) {
            if (mCurrent != null) {
                cancelled.add(mCurrent);
                mCurrent = null;
                stopTimeout();
            }
            cancelled.addAll(mPending);
            mPending.clear();
        }
        for (Command command : cancelled) {
            command.abandon();
            command.mListener.commandCancelled(command);
        }
    }

    private void runNext() {
        final Command command;
        synchronized (this) {
            if (mCurrent != null || mPending.isEmpty()) {
                return;
            }
            command = mCurrent = mPending.poll();
            mTimeout = null;
            if (command.getTimeoutMs() > 0) {
                mTimeout = () -> finish(command, TIMED_OUT);
                mHandler.postDelayed(mTimeout, command.getTimeoutMs());
            }
        }
        boolean started;
        try {
            started = command.start(mQueueCallback);
        } catch (RuntimeException e) { // e.g. a SecurityException for a missing Bluetooth permission
            started = false;
        }
        if (!started) {
            finish(command, Command.FAILED);
        }
    }

    private void stopTimeout() {
        if (mTimeout != null) {
            mHandler.removeCallbacks(mTimeout);
            mTimeout = null;
        }
    }

    private void answer(ToIntFunction<Command> event) {
        Command command;
        synchronized (this) {
            command = mCurrent;
        }
        if (command != null) {
            int outcome = event.applyAsInt(command);
            if (outcome != Command.PENDING) {
                finish(command, outcome);
            }
        }
    }

    private void finish(Command command, int outcome) {
        synchronized (this) {
            if (command != mCurrent) {
                return; // already ended (answered, timed out or cancelled)
            }
            mCurrent = null;
            stopTimeout();
        }
        if (outcome == TIMED_OUT) {
            command.abandon();
            command.mListener.commandTimedOut(command);
        } else if (outcome == Command.DONE) {
            command.mListener.commandComplete(command);
        } else {
            command.mListener.commandFailed(command);
        }
        runNext();
    }
}
