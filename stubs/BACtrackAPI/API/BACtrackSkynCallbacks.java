// Stand-in for the breathalyzer SDK's BACtrackSkynCallbacks (the SDK is not served), written from
// BACtrackAPI, which forwards the Skyn events of SkynAPI to it.
package BACtrackAPI.API;

import BACtrackAPI.Skyn.SkynTypes;

public interface BACtrackSkynCallbacks {
    void onSkynCode(int code);

    void onSkynData(byte[] data);

    void onSkynTimestamp(long timestamp);

    void onSkynEvent(SkynTypes.Event event);

    void onSkynDuration(long duration);

    void onSkynFlag(boolean flag);

    void onSkynReady();

    void onSkynCount(long count, int fetchSteps);

    void onSkynStatus(SkynTypes.Status status);

    void onSkynRecord(SkynTypes.Record record);
}
