/*
 * Checks Odroid's GPIO, UART, I2C and SPI helpers against a fake device tree. setUp points the
 * system property things.pio.root at a temporary folder and creates empty files for one GPIO pin,
 * two UARTs, one I2C bus and one SPI bus; tearDown clears the property. The tests read and append
 * those files to see what was written and to feed UART input. Failures are checked by a fragment
 * of the exception message.
 */
package cz.obnoto.android.dochazka.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.things.pio.UartDevice;
import com.google.android.things.pio.UartDeviceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OdroidTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Set before any Odroid call in a test, so device paths resolve under the temporary
        // folder.
        System.setProperty("things.pio.root", root.getRoot().getPath());
        // This list is the whole device set; the "not found among" messages below name exactly
        // these entries.
        for (String device : new String[]{"sys/class/gpio/gpio16/value", "sys/class/gpio/gpio16/direction", "dev/ttyS1", "dev/ttyS2",
                "dev/i2c-1", "dev/spidev0.0"}) {
            File file = new File(root.getRoot(), device);
            // Creates the parent folders, then an empty file for each device.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("things.pio.root");
    }

    @Test
    public void gpioRelaysDriveTheirPins() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // relay1 drives GPIO 16, as the gpio16 files read back show: power up writes the direction
        // and value 1, power down writes 0.
        Odroid.gpioPowerUp(context, "relay1", true);
        assertEquals("low", read("sys/class/gpio/gpio16/direction"));
        assertEquals("1", read("sys/class/gpio/gpio16/value"));
        Odroid.gpioPowerDown(context, "relay1", true);
        assertEquals("0", read("sys/class/gpio/gpio16/value"));

        // relay2 maps to GPIO 18, whose files were never created; relay3 has no mapping at all.
        assertFails(() -> Odroid.gpioPowerUp(context, "relay2", true), "device name: 18 not found among GPIOs: 16");
        assertFails(() -> Odroid.gpioPowerUp(context, "relay3", true), "Unexpected device id: relay3");
    }

    @Test
    public void uartsDeliverBytesToTheirCallbacksAndWrite() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Reads up to 20 bytes per notification and uses the count read as the string length.
        // Exceptions are queued as text, so a failure on the callback thread still reaches the
        // assertions.
        UartDeviceCallback callback = new UartDeviceCallback() {
            @Override
            public boolean onUartDeviceDataAvailable(UartDevice uart) {
                try {
                    byte[] buffer = new byte[20];
                    received.add(uart + ": " + new String(buffer, 0, uart.read(buffer, buffer.length), StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    received.add(e.toString());
                }
                return true;
            }
        };
        UartDevice first = Odroid.openUart("ttyS1", 9600, 8, UartDevice.PARITY_NONE, 1, callback);
        // Opens with only a baud rate, passing null for data size, parity and stop bits.
        UartDevice second = Odroid.openUart("ttyS2", 115200, null, null, null, callback);

        // Appending to the file stands for incoming data; poll waits up to 5 s for the callback.
        append("dev/ttyS1", "Ahoj");
        assertEquals("UartDevice ttyS1: Ahoj", received.poll(5, TimeUnit.SECONDS));
        first.write("OK".getBytes(StandardCharsets.US_ASCII), 2);
        // The file holds both directions, so the written bytes follow the received text.
        assertEquals("AhojOK", read("dev/ttyS1"));
        append("dev/ttyS2", "Nazdar");
        assertEquals("UartDevice ttyS2: Nazdar", received.poll(5, TimeUnit.SECONDS));
        assertNotNull(second);

        // ttyS9 has no file, so opening fails and the message lists the two UARTs that exist.
        assertFails(() -> Odroid.openUart("ttyS9", 9600, null, null, null, null), "not found among UARTs: ttyS1,ttyS2");
    }

    @Test
    public void i2cAndSpiOpenListedBusesOnly() throws Exception {
        // Only the buses created in setUp open; others fail naming the ones that exist.
        assertNotNull(Odroid.openI2c("i2c-1", 0x28));
        assertNotNull(Odroid.openSpi("spidev0.0", 1000000));
        assertFails(() -> Odroid.openI2c("i2c-7", 0x28), "not found among I2Cs: i2c-1");
        assertFails(() -> Odroid.openSpi("spidev1.0", null), "not found among SPIs: spidev0.0");
    }

    private String read(String path) throws Exception {
        // trim drops surrounding whitespace such as a trailing newline before comparing.
        return new String(Files.readAllBytes(new File(root.getRoot(), path).toPath()), StandardCharsets.US_ASCII).trim();
    }

    private void append(String path, String text) throws Exception {
        // APPEND without CREATE throws if the file is missing, so only devices from setUp can be
        // fed.
        Files.write(new File(root.getRoot(), path).toPath(), text.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not catch, so a call that throws
     * nothing fails the test. A null exception message would give a NullPointerException.
     */
    private static void assertFails(Call call, String message) {
        try {
            call.run();
            fail("no exception, expected: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
