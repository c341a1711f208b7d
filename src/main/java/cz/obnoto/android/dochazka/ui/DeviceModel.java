/*
 * Classifies the running hardware by testing whether Build.MODEL is an exact, case-sensitive
 * member of one of three fixed sets. A model string that differs from every entry, even only in
 * letter case, makes all three checks return false.
 */
package cz.obnoto.android.dochazka.ui;

import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DeviceModel {
    private static final Set<String> CHINA_DISCO_MODELS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "rk3288"
    )));
    /**
     * Entries containing slashes are matched as one whole model string and are not split into
     * parts.
     */
    private static final Set<String> CHINA_SIBO_MODELS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "Q896S",
        "Q8919",
        "SIBO_Q899/Q898/Q896/Q895",
        "SIBO-Q896/Q895/Q898",
        "SIBO-Q896"
    )));
    private static final Set<String> ODROID_MODELS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "odroidm1s"
    )));

    private DeviceModel() {
        // only static methods
    }

    public static boolean isChinaSiboDevice() {
        return CHINA_SIBO_MODELS.contains(Build.MODEL);
    }

    public static boolean isChinaDiscoDevice() {
        return CHINA_DISCO_MODELS.contains(Build.MODEL);
    }

    public static boolean isOdroidDevice() {
        return ODROID_MODELS.contains(Build.MODEL);
    }
}
