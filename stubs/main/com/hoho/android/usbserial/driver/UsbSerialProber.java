/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which is not served here: it finds the
 * attached USB devices that offer a CDC-ACM style serial port (a CDC data interface with a bulk
 * endpoint each way), in the order of their device names.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> driver = new ArrayList<>();
        for (UsbDevice device : new TreeMap<>(manager.getDeviceList()).values()) {
            UsbSerialPort porta = UsbSerialPort.cerca(device);
            if (porta != null) driver.add(new UsbSerialDriver(device, porta));
        }
        return driver;
    }
}
