// Stand-in for the breathalyzer SDK's LocationServicesNotEnabledException (the SDK is not served), written from its callers:
// BACtrackAPI throws it when location services are off or location permission is not granted.
package BACtrackAPI.Exceptions;

public class LocationServicesNotEnabledException extends Exception {
    public LocationServicesNotEnabledException(String message) {
        super(message);
    }
}
