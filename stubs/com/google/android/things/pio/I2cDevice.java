// Stand-in for com.google.android.things.pio.I2cDevice (Android Things, see PeripheralManager): a device at an address
// on an I2C bus, its bus device file held open.
package com.google.android.things.pio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class I2cDevice {
    private final String name;
    private final int address;
    private final RandomAccessFile bus;

    I2cDevice(String name, int address, File device) throws IOException {
        this.name = name;
        this.address = address;
        this.bus = new RandomAccessFile(device, "rw");
    }

    @Override
    public String toString() {
        return "I2cDevice " + name + " @0x" + Integer.toHexString(address);
    }
}
