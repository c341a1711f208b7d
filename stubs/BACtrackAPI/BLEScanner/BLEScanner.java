// Stand-in for the breathalyzer SDK's BLEScanner (the SDK is not served), written from
// BACtrackAPI: scans with Android's BLE scanner under the given filters and settings, reports each
// breathalyzer once (its model taken from the service it advertises, see Services), keeps the
// signal of each up to date so the closest one can be picked, and ends a timed scan after its
// time limit (measured on the main looper), reporting scanTimedOut. A failed scan is reported;
// when the OS could not register the scanning app, a Bluetooth restart is requested.
package BACtrackAPI.BLEScanner;

import BACtrackAPI.API.BACtrackAPI;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BLEScanner {

    public interface Callbacks {
        void foundDevice(BACtrackAPI.BACtrackDevice device);

        void scanFailed(int errorCode);

        void scanTimedOut();
    }

    public interface RestartCallbacks {
        void ScannerRequestsBluetoothReset();
    }

    /** The scan could not be started (Bluetooth off, or nothing to resume). */
    public static class StartException extends Exception {
        public StartException(String message) {
            super(message);
        }
    }

    /** The OS refused to start or stop the scan. */
    public static class ScanException extends Exception {
        public ScanException(String message) {
            super(message);
        }
    }

    private final BluetoothAdapter mAdapter;
    private final Callbacks mCallbacks;
    private final RestartCallbacks mRestartCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BACtrackAPI.BACtrackDevice> mFound = new LinkedHashMap<>();
    private BACtrackAPI.BACtrackLogger mLogger;

    private volatile boolean mScanning;
    private List<ScanFilter> mFilters;
    private ScanSettings mSettings;
    private long mTimeoutMs;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mScanning) {
                stopOsScan();
                mCallbacks.scanTimedOut();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                found(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            mScanning = false;
            mHandler.removeCallbacks(mTimeout);
            log("Scan failed with error " + errorCode);
            if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                mRestartCallbacks.ScannerRequestsBluetoothReset();
            }
            mCallbacks.scanFailed(errorCode);
        }
    };

    public BLEScanner(BluetoothAdapter adapter, Callbacks callbacks, RestartCallbacks restartCallbacks) {
        mAdapter = adapter;
        mCallbacks = callbacks;
        mRestartCallbacks = restartCallbacks;
    }

    public void setLogger(BACtrackAPI.BACtrackLogger logger) {
        mLogger = logger;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Starts a new scan, forgetting the devices of the last one.
     * @param timeoutMs time limit, 0 for a scan that runs until stopScan
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, long timeoutMs)
            throws StartException, ScanException {
        if (mScanning) {
            throw new ScanException("A scan is already running");
        }
        synchronized (mFound) {
            mFound.clear();
        }
        mFilters = new ArrayList<>(filters);
        mSettings = settings;
        mTimeoutMs = timeoutMs;
        startOsScan();
    }

    /** Starts the last scan again, keeping the devices it found. */
    public void resumeScan() throws StartException, ScanException {
        if (mFilters == null) {
            throw new StartException("No scan to resume");
        }
        if (!mScanning) {
            startOsScan();
        }
    }

    public void stopScan() throws ScanException {
        if (!mScanning) {
            return;
        }
        mHandler.removeCallbacks(mTimeout);
        if (!stopOsScan()) {
            throw new ScanException("Bluetooth is off; the scan has ended with it");
        }
    }

    public ArrayList<BACtrackAPI.BACtrackDevice> getFoundDevices() {
        synchronized (mFound) {
            return new ArrayList<>(mFound.values());
        }
    }

    /** @return the device with the strongest signal found by the scan, or null if none */
    public BACtrackAPI.BACtrackDevice getClosestDevice() {
        BACtrackAPI.BACtrackDevice closest = null;
        for (BACtrackAPI.BACtrackDevice device : getFoundDevices()) {
            if (closest == null || device.rssi > closest.rssi) {
                closest = device;
            }
        }
        return closest;
    }

    private void startOsScan() throws StartException, ScanException {
        BluetoothLeScanner scanner = mAdapter.isEnabled() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            throw new StartException("Bluetooth is off");
        }
        mScanning = true;
        try {
            scanner.startScan(mFilters, mSettings, mScanCallback);
        } catch (RuntimeException e) { // IllegalStateException, SecurityException
            mScanning = false;
            throw new ScanException("Scan refused: " + e.getMessage());
        }
        if (mTimeoutMs > 0 && mScanning) {
            mHandler.postDelayed(mTimeout, mTimeoutMs);
        }
    }

    private boolean stopOsScan() {
        mScanning = false;
        BluetoothLeScanner scanner = mAdapter.isEnabled() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        try {
            scanner.stopScan(mScanCallback);
            return true;
        } catch (RuntimeException e) {
            log("Stopping the scan failed: " + e.getMessage());
            return false;
        }
    }

    private void found(ScanResult result) {
        if (!mScanning || !matches(result)) {
            return;
        }
        ArrayList<UUID> services = new ArrayList<>();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                services.add(uuid.getUuid());
            }
        }
        BACtrackAPI.BACtrackDevice device =
                new BACtrackAPI.BACtrackDevice(result.getDevice(), result.getRssi(), services, typeOf(services));
        BACtrackAPI.BACtrackDevice before;
        synchronized (mFound) {
            before = mFound.put(device.device.getAddress(), device);
        }
        if (before == null) {
            mCallbacks.foundDevice(device);
        }
    }

    private boolean matches(ScanResult result) {
        if (mFilters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : mFilters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private static BACTrackDeviceType typeOf(List<UUID> services) {
        for (UUID service : services) {
            if (service.equals(Services.MOBILE_GENERAL)) return BACTrackDeviceType.BACTrackDeviceType_MOBILE;
            if (service.equals(Services.MOBILEV2_BREATH)) return BACTrackDeviceType.BACTrackDeviceType_MOBILEV2;
            if (service.equals(Services.C6_GENERAL)) return BACTrackDeviceType.BACTrackDeviceType_C6;
            if (service.equals(Services.VIO_SERIAL)) return BACTrackDeviceType.BACTrackDeviceType_VIO;
            if (service.equals(Services.SKYN_SERIAL) || service.equals(Services.SKYN_SYNC_SERIAL)) {
                return BACTrackDeviceType.BACTrackDeviceType_SKYN;
            }
        }
        return BACTrackDeviceType.BACTrackDeviceType_UNKNOWN;
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.logWarning(message);
        }
    }
}
