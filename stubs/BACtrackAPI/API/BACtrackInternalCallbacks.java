// Stand-in for the breathalyzer SDK's BACtrackInternalCallbacks (the SDK is not served), written
// from BACtrackAPI: internal events it tells a library built on it about.
package BACtrackAPI.API;

public interface BACtrackInternalCallbacks {
    void onScanFailed(int errorCode);

    void onDisconnectTimedOut();
}
