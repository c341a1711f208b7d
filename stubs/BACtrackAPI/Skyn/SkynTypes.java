// Stand-in for the breathalyzer SDK's SkynTypes (the SDK is not served): the Skyn wearable's
// status, events and records as SkynAPI decodes them from the framing in DeviceAPI. The values
// are this stand-in's own.
package BACtrackAPI.Skyn;

public final class SkynTypes {
    private SkynTypes() {
    }

    public enum Status {
        IDLE, PAIRING, SYNCING, FETCHING
    }

    public enum Event {
        READING, WORN, REMOVED, CHARGING
    }

    public static class Record {
        public final long timestamp; // ms since the epoch
        public final Event event;
        public final long duration;  // s
        public final byte[] data;

        public Record(long timestamp, Event event, long duration, byte[] data) {
            this.timestamp = timestamp;
            this.event = event;
            this.duration = duration;
            this.data = data;
        }
    }
}
