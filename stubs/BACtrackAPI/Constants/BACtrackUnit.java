// Stand-in for the breathalyzer SDK's unit constants (the SDK is not served). The names and their
// order are this stand-in's own: the framing in DeviceAPI sends a unit as its ordinal.
package BACtrackAPI.Constants;

public enum BACtrackUnit {
    BACtrackUnit_bac,           // % blood alcohol content
    BACtrackUnit_permille,      // g/L (per mille)
    BACtrackUnit_permilleByMass, // g/kg
    BACtrackUnit_mgL            // mg/L of breath
}
