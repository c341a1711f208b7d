// Stand-in for the breathalyzer SDK's device type constants (the SDK is not served), written from
// BACtrackAPI: the breathalyzer models it can drive. BLEScanner tells them apart by the service
// each one advertises (see Services).
package BACtrackAPI.Constants;

public enum BACTrackDeviceType {
    BACTrackDeviceType_UNKNOWN,
    BACTrackDeviceType_MOBILE,
    BACTrackDeviceType_MOBILEV2,
    BACTrackDeviceType_C6,
    BACTrackDeviceType_VIO,
    BACTrackDeviceType_SKYN
}
