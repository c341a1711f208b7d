// Stand-in for the breathalyzer SDK's BACtrackAPICallbacks (the SDK is not served), written from
// its callers: BACtrackAPI calls it, BACTrackManager implements it.
package BACtrackAPI.API;

import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.BACtrackUnit;

public interface BACtrackAPICallbacks {
    void BACtrackAPIKeyDeclined(String errorMessage);

    void BACtrackAPIKeyAuthorized();

    void BACtrackConnected(BACTrackDeviceType deviceType);

    void BACtrackDidConnect(String deviceName);

    void BACtrackDisconnected();

    void BACtrackConnectionTimeout();

    void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice device);

    void BACtrackCountdown(int countdownValue);

    void BACtrackStart();

    void BACtrackBlow(float percentageCompleted);

    void BACtrackAnalyzing();

    void BACtrackResults(float bac);

    void BACtrackFirmwareVersion(String versionString);

    void BACtrackSerial(String serialNumber);

    void BACtrackUseCount(int useCount);

    void BACtrackBatteryVoltage(float voltage);

    void BACtrackBatteryLevel(int percentage);

    void BACtrackError(int errorCode);

    void BACtrackUnits(BACtrackUnit units);
}
