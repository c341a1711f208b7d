// Stand-in for com.google.android.things.pio.PeripheralManager (Android Things; the served jar only throws "Stub!",
// the OS holds the real one): peripherals are Linux device files under a root folder, "/" unless the system property
// "things.pio.root" names another. GPIOs are sysfs pins <root>/sys/class/gpio/gpio<N> named "<N>"; UARTs, I2C buses
// and SPI buses are <root>/dev/tty(S|AML|USB|AMA|HS)<n>, <root>/dev/i2c-<n> and <root>/dev/spidev<b>.<c>, named by
// their file names.
package com.google.android.things.pio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists and opens peripherals under Linux file names such as "17", "ttyS0", "i2c-1" or
 * "spidev0.0", unlike Android Things, whose manager lists and opens them under board names such as
 * "BCM17", "UART0", "I2C1" or "SPI0.0", so names written for a real board are not found here.
 */
public class PeripheralManager {
    private static final String ROOT_PROPERTY = "things.pio.root";

    private static final Pattern GPIO = Pattern.compile("gpio\\d+");
    private static final Pattern UART = Pattern.compile("tty(S|AML|USB|AMA|HS)\\d+");
    private static final Pattern I2C = Pattern.compile("i2c-\\d+");
    private static final Pattern SPI = Pattern.compile("spidev\\d+\\.\\d+");

    private static final PeripheralManager INSTANCE = new PeripheralManager();

    private PeripheralManager() {
    }

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    static File root() {
        return new File(System.getProperty(ROOT_PROPERTY, "/"));
    }

    private static File gpioFolder() {
        return new File(root(), "sys/class/gpio");
    }

    private static File devFolder() {
        return new File(root(), "dev");
    }

    private static List<String> list(File folder, Pattern pattern, int prefixLength) {
        List<String> names = new ArrayList<>();
        String[] entries = folder.list();
        if (entries != null) {
            Arrays.sort(entries);
            for (String entry : entries) {
                if (pattern.matcher(entry).matches()) {
                    names.add(entry.substring(prefixLength));
                }
            }
        }
        return names;
    }

    private static File existing(List<String> names, String name, File file) throws IOException {
        if (!names.contains(name)) {
            throw new IOException("No such peripheral: " + name);
        }
        return file;
    }

    public List<String> getGpioList() {
        return list(gpioFolder(), GPIO, "gpio".length());
    }

    public Gpio openGpio(String name) throws IOException {
        return new Gpio(name, existing(getGpioList(), name, new File(gpioFolder(), "gpio" + name)));
    }

    public List<String> getUartDeviceList() {
        return list(devFolder(), UART, 0);
    }

    public UartDevice openUartDevice(String name) throws IOException {
        return new UartDevice(name, existing(getUartDeviceList(), name, new File(devFolder(), name)));
    }

    public List<String> getI2cBusList() {
        return list(devFolder(), I2C, 0);
    }

    public I2cDevice openI2cDevice(String name, int address) throws IOException {
        return new I2cDevice(name, address, existing(getI2cBusList(), name, new File(devFolder(), name)));
    }

    public List<String> getSpiBusList() {
        return list(devFolder(), SPI, 0);
    }

    public SpiDevice openSpiDevice(String name) throws IOException {
        return new SpiDevice(name, existing(getSpiBusList(), name, new File(devFolder(), name)));
    }
}
