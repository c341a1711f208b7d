package com.obnoto.fingerprint;

/**
 * Each constant tags an attendance id with the prefix of one template format. No prefix is the
 * start of another, so at most one constant matches any id.
 */
public enum FingerprintAttendanceIdType {
    FINGERPRINT("fingerprint:"),
    FINGERPRINT_XYT("fingerprintxyt:"),
    FINGERPRINT_ANSI("fingerprintansi:"),
    FINGERPRINT_ISO("fingerprintiso:"),
    ;
    private final String prefix;

    FingerprintAttendanceIdType(String prefix) {
        this.prefix = prefix;
    }

    /** If attendance id contains type of fingerprint
     * @param attendanceId attendance id
     * @return true if attendance id contains this type of fingerprint
     */
    public boolean matches(String attendanceId) {
        // A null id never matches.
        return attendanceId != null && attendanceId.startsWith(prefix);
    }

    /** Prepends prefix of this type to fingerprint template
     * @param fingerprintTemplate fingerprint template
     * @return fingerprint template prefixed
     */
    public String addPrefix(String fingerprintTemplate) {
        return prefix + fingerprintTemplate;
    }

    /** Removes prefix of this type from attendance id
     * @param attendanceId attendance id
     * @return fingerprint template without prefix
     */
    public String removePrefix(String attendanceId) {
        // Cuts off prefix-length characters without checking they are this prefix, so call it only
        // after matches. Null or shorter input gives null.
        return attendanceId != null && attendanceId.length() >= prefix.length() ? attendanceId.substring(prefix.length()) : null;
    }

    /** Recognize type of fingerprint contained in attendance id
     * @param attendanceId attendance id
     * @return recognized fingerprint type or null
     */
    public static FingerprintAttendanceIdType recognize(String attendanceId) {
        // Declaration order decides the result only if a new prefix starts with an existing one.
        for(FingerprintAttendanceIdType fingerprintTemplateType : FingerprintAttendanceIdType.values()) {
            if(fingerprintTemplateType.matches(attendanceId)) {
                return fingerprintTemplateType;
            }
        }
        return null;
    }
}
