/*
 * Wraps the Android Things PeripheralManager for this board's peripherals. Relays are driven
 * through GPIOs that are found through a fixed id map and opened lazily into a static cache. The
 * UART, I2C and SPI helpers first check that the named bus is listed, then open and configure it.
 * The GPIO cache and the single UART callback thread are static, so every caller in the process
 * shares them. Opened UART, I2C and SPI devices are handed to the caller, because this class keeps
 * no reference to close them.
 */
package cz.obnoto.android.dochazka.ui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.I2cDevice;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.pio.UartDevice;
import com.google.android.things.pio.UartDeviceCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Odroid {

    private static final String LOG_TAG = MainActivity.class.getName();

    private static final int INITIAL_GPIO_STATE = 2;
    /**
     * Maps the relay ids accepted by the power methods to GPIO names, and any other id makes
     * getGpio throw. The double-brace initializer builds an anonymous HashMap subclass, which is
     * then wrapped read-only.
     */
    private static final Map<String,String> RELAY_GPIO_MAPPING = Collections.unmodifiableMap(new HashMap<String,String>() {{
        put("relay1", "16");
        put("relay2", "18");
    }});
    /**
     * Caches GPIOs by GPIO name, so each one is opened once and then reused. This class never
     * closes or removes an entry.
     */
    private static final Map<String, Gpio> OPENED_GPIOS = new HashMap<>();

    /**
     * Writes the flag as given, so gpioPowerUp(ctx, "relay2", true) sets GPIO "18" to true.
     */
    public static void gpioPowerUp(Context context, String deviceId, boolean on) throws Exception {
        getGpio(deviceId).setValue(on);
    }

    /**
     * Writes the inverse of the flag, so gpioPowerDown(ctx, "relay1", true) sets GPIO "16" to
     * false, the same as gpioPowerUp with false.
     */
    public static void gpioPowerDown(Context context, String deviceId, boolean off) throws Exception {
        getGpio(deviceId).setValue(!off);
    }

    private static Gpio getGpio(String deviceId) throws Exception {
        String deviceName = RELAY_GPIO_MAPPING.get(deviceId);

        if (deviceName == null) {
            throw new Exception("Unexpected device id: " + deviceId);
        }

        // Only the first request for a GPIO checks the available list, opens it, sets its
        // direction and caches it. Later calls return the cached object without checking the list
        // again.
        Gpio gpio = OPENED_GPIOS.get(deviceName);

        if (gpio == null) {
            PeripheralManager pioService = PeripheralManager.getInstance();
            List<String> deviceList = pioService.getGpioList();
            if (!deviceList.contains(deviceName)) {
                throw new Exception("Device id: " + deviceId + ", device name: " + deviceName + " not found among GPIOs: " + String.join(",", deviceList));
            } else {
                gpio = pioService.openGpio(deviceName);
                gpio.setDirection(INITIAL_GPIO_STATE);
                OPENED_GPIOS.put(deviceName, gpio);
            }
        }

        return gpio;
    }

    /**
     * One background thread serves every UART callback registered through openUart. It is started
     * on first need, and this class never quits it.
     */
    private static final HandlerThread uartBackgroundThread = new HandlerThread("UartBackground");

    public static UartDevice openUart(String deviceName, int baudrate, Integer dataSize, Integer parity, Integer stopBits, UartDeviceCallback uartCallback) throws Exception {
        PeripheralManager pioService = PeripheralManager.getInstance();
        List<String> deviceList = pioService.getUartDeviceList();

        if (!deviceList.contains(deviceName)) {
            throw new Exception("Device name: " + deviceName + " not found among UARTs: " + String.join(",", deviceList));
        } else {
            UartDevice device = pioService.openUartDevice(deviceName);
            try {
                device.setBaudrate(baudrate);
                // A null optional setting leaves the device's own default in place.
                if (dataSize != null) {
                    device.setDataSize(dataSize);
                }
                if (parity != null) {
                    device.setParity(parity);
                }
                if (stopBits != null) {
                    device.setStopBits(stopBits);
                }
                device.setHardwareFlowControl(0);

                if (uartCallback != null) {
                    // A Thread can be started only once, so start is called only while it is still
                    // NEW. Any later registration finds it running and reuses its looper.
                    if (uartBackgroundThread.getState() == Thread.State.NEW) {
                        uartBackgroundThread.start();
                    }
                    // Because the thread has been started, getLooper waits until the looper is
                    // prepared, so the handler is built on a live looper.
                    Handler uartHandler = new Handler(uartBackgroundThread.getLooper());

                    device.registerUartDeviceCallback(uartHandler, uartCallback);
                }
            } catch (Exception e) {
                // A device whose setup failed is closed, so that the port can be opened again.
                device.close();
                throw e;
            }

            return device;
        }
    }

    public static I2cDevice openI2c(String deviceName, int address) throws Exception {
        PeripheralManager pioService = PeripheralManager.getInstance();
        List<String> deviceList = pioService.getI2cBusList();

        if (!deviceList.contains(deviceName)) {
            throw new Exception("Device name: " + deviceName + " not found among I2Cs: " + String.join(",", deviceList));
        } else {
            // The address is passed through unchecked, and only the bus name is validated against
            // the listed I2C buses.
            return pioService.openI2cDevice(deviceName, address);
        }
    }

    public static SpiDevice openSpi(String deviceName, Integer frequency) throws Exception {
        PeripheralManager pioService = PeripheralManager.getInstance();
        List<String> deviceList = pioService.getSpiBusList();

        if (!deviceList.contains(deviceName)) {
            throw new Exception("Device name: " + deviceName + " not found among SPIs: " + String.join(",", deviceList));
        } else {
            SpiDevice device = pioService.openSpiDevice(deviceName);
            // A null frequency leaves the SPI bus at its default clock.
            if (frequency != null)  {
                device.setFrequency(frequency);
            }
            return device;
        }
    }
    //////////////////////TEST
    private static void test() {
        // Probes every listed UART, SPI and I2C bus and logs what it finds. The first exception
        // stops the whole probe and is logged.
        try {
            PeripheralManager pioService = PeripheralManager.getInstance();
            Log.e(LOG_TAG, "ANDROID THINGS manager inited: " + pioService);

            for(String uartName : pioService.getUartDeviceList()) {
                Log.e(LOG_TAG, "ANDROID THINGS found UART: " + uartName);

                UartDevice device = pioService.openUartDevice(uartName);

                device.setBaudrate(115200);
                device.setDataSize(8);
                device.setParity(UartDevice.PARITY_NONE);
                device.setStopBits(1);
                device.setHardwareFlowControl(0);

                // Each UART gets its own new HandlerThread here, unlike openUart, which reuses one
                // shared thread.
                HandlerThread inputThread = new HandlerThread("UartBackground");
                inputThread.start();   // start your thread
                Handler backgroundIO = new Handler(inputThread.getLooper());

                UartDeviceCallback callback = new UartDeviceCallback() {
                    @Override
                    public boolean onUartDeviceDataAvailable(UartDevice uart) {
                        // Read available data from the UART device
                        int maxCount = 20;
                        byte[] buffer = new byte[maxCount];
                        try {
                            // Reads at most 20 bytes per callback. The returned count bounds both
                            // the per-byte log and the decoded string, so stale bytes past it are
                            // ignored.
                            int count = uart.read(buffer, buffer.length);
                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    Log.d("UartExample", String.format("[%d] %d\n", i, buffer[i]));
                                }
                                Log.d("UartExample", "msg - " + new String(buffer, 0, count, StandardCharsets.UTF_8));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returning true keeps the callback registered for later data.
                        return true;
                    }
                };

                device.registerUartDeviceCallback(backgroundIO, callback);

                // Writes the four UTF-8 bytes of a fixed test string to each UART, after its
                // callback has been registered.
                byte[] request = "Ahoj".getBytes(StandardCharsets.UTF_8);
                device.write(request, request.length);
            }

            for(String spiName : pioService.getSpiBusList()) {
                Log.e(LOG_TAG, "ANDROID THINGS found SPI: " + spiName);

                SpiDevice device = pioService.openSpiDevice(spiName);

                device.setFrequency(10000000);
                device.setMode(SpiDevice.MODE0);
                device.setBitsPerWord(8);

                byte[] request = "Ahoj".getBytes(StandardCharsets.UTF_8);
                byte[] response = new byte[request.length];
            }

            for(String i2cName : pioService.getI2cBusList()) {
                Log.e(LOG_TAG, "ANDROID THINGS found I2C: " + i2cName);

                // Opens a device at I2C address 0x28 on every listed bus and logs the resulting
                // object.
                I2cDevice device = pioService.openI2cDevice(i2cName, 0x28);
                Log.e(LOG_TAG, "ANDROID THINGS found I2C  device 0x28: " + device);
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "ERROR in AndroidThings example", e);
            e.printStackTrace();
        }
    }
}
