// Stand-in for the breathalyzer SDK's BACtrackCallbacks (the SDK is not served), written from
// BACtrackAPI: the callbacks the device APIs (see DeviceAPI) and BACtrackAPI report to. Unlike
// BACtrackAPICallbacks the battery voltage is the device's raw byte, and the Skyn framing and
// Skyn events are included.
package BACtrackAPI.API;

import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.BACtrackUnit;

public interface BACtrackCallbacks extends BACtrackSkynCallbacks {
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

    void BACtrackBatteryVoltage(byte voltage);

    void BACtrackBatteryLevel(int percentage);

    void BACtrackError(int errorCode);

    void BACtrackUnits(BACtrackUnit units);

    void onNoDeviceFound();

    void onConnectionFailed();

    void onSkynByte(byte b);

    void onSkynBytes(byte[] commandBytes);

    void onSkynPayload(byte[] payload);

    void onSkynAck();

    void onSkynFinished();
}
