// Stand-in for the breathalyzer SDK's GATT service constants (the SDK is not served). All UUIDs
// here are this stand-in's own, not the vendor's: a device of each model advertises its model's
// service, and that same service carries the serial link of the framing described in DeviceAPI
// (SERIAL_TX written by the app, SERIAL_RX notified by the device). A Skyn in background sync
// mode advertises SKYN_SYNC_SERIAL instead, and still serves its link under SKYN_SERIAL.
package BACtrackAPI.Constants;

import java.util.UUID;

public final class Services {
    private Services() {
    }

    private static UUID own(int shortId) {
        return UUID.fromString(String.format("6e5a%04x-0b1f-4c7e-9d3a-5f0c2a1b7e40", shortId));
    }

    public static final UUID MOBILE_GENERAL = own(0x0100);
    public static final UUID MOBILEV2_BREATH = own(0x0200);
    public static final UUID C6_GENERAL = own(0x0300);
    public static final UUID VIO_SERIAL = own(0x0400);
    public static final UUID SKYN_SERIAL = own(0x0500);
    public static final UUID SKYN_SYNC_SERIAL = own(0x0501);

    /** Serial characteristics inside each model's service. */
    public static final UUID SERIAL_TX = own(0x0001);
    public static final UUID SERIAL_RX = own(0x0002);

    /** The standard Client Characteristic Configuration descriptor (Bluetooth SIG 0x2902). */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
