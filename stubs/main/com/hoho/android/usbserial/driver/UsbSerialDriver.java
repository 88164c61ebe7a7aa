/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver, which is not served here: one attached
 * device and its serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort porta) {
        this.device = device;
        this.ports = Collections.singletonList(porta);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
