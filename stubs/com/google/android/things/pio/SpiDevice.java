// Stand-in for com.google.android.things.pio.SpiDevice (Android Things, see PeripheralManager): an SPI bus, its device
// file held open; frequency, mode and word size are kept.
package com.google.android.things.pio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SpiDevice {
    public static final int MODE0 = 0;

    private final String name;
    private final RandomAccessFile bus;
    private int frequency;
    private int mode = MODE0;
    private int bitsPerWord = 8;

    SpiDevice(String name, File device) throws IOException {
        this.name = name;
        this.bus = new RandomAccessFile(device, "rw");
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBitsPerWord(int bitsPerWord) {
        this.bitsPerWord = bitsPerWord;
    }

    @Override
    public String toString() {
        return "SpiDevice " + name;
    }
}
