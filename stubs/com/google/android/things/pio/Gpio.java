// Stand-in for com.google.android.things.pio.Gpio (Android Things, see PeripheralManager): a sysfs GPIO pin, its
// "direction" and "value" files in the pin's folder.
package com.google.android.things.pio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Gpio {
    public static final int DIRECTION_IN = 0;
    public static final int DIRECTION_OUT_INITIALLY_HIGH = 1;
    public static final int DIRECTION_OUT_INITIALLY_LOW = 2;

    private final String name;
    private final File folder;

    Gpio(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public void setDirection(int direction) throws IOException {
        // sysfs takes "high"/"low" as output with that first level
        String[] values = {"in", "high", "low"};
        if (direction < 0 || direction >= values.length) {
            throw new IllegalArgumentException("Unknown GPIO direction: " + direction);
        }
        write("direction", values[direction]);
    }

    public void setValue(boolean value) throws IOException {
        write("value", value ? "1" : "0");
    }

    private void write(String file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
            out.write((text + "\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Override
    public String toString() {
        return "Gpio " + name;
    }
}
