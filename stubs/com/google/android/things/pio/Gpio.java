// Stand-in for com.google.android.things.pio.Gpio (Android Things, see PeripheralManager): a sysfs GPIO pin, its
// "direction" and "value" files in the pin's folder.
package com.google.android.things.pio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Gpio {
    private final String name;
    private final File folder;

    Gpio(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public void setDirection(int direction) throws IOException {
        // 0 input, 1 output starting high, 2 output starting low; sysfs takes "high"/"low" as output at that level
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
