// Stand-in for com.google.android.things.pio.UartDeviceCallback (Android Things, see PeripheralManager): told when a
// UART has bytes to read; returning false unregisters it.
package com.google.android.things.pio;

public interface UartDeviceCallback {
    boolean onUartDeviceDataAvailable(UartDevice uart);
}
