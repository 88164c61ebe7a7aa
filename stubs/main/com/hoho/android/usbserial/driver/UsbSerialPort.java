/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which is not served here: a CDC-ACM port
 * over Android's USB host API. Line coding and the DTR/RTS lines go as class requests to the
 * communication interface; data goes out by bulk transfer and comes in through a UsbRequest, one
 * byte at a time.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int RICHIESTA_CLASSE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbInterface controllo;
    private final UsbInterface dati;
    private final UsbEndpoint entrata;
    private final UsbEndpoint uscita;
    private UsbDeviceConnection connessione;
    private UsbRequest lettura;
    private boolean dtr;
    private boolean rts;

    private UsbSerialPort(UsbInterface controllo, UsbInterface dati, UsbEndpoint entrata, UsbEndpoint uscita) {
        this.controllo = controllo;
        this.dati = dati;
        this.entrata = entrata;
        this.uscita = uscita;
    }

    /** The device's serial port, or null when it has no CDC data interface with bulk in and out. */
    static UsbSerialPort cerca(UsbDevice device) {
        UsbInterface controllo = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface u = device.getInterface(i);
            if (u.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controllo = u;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface u = device.getInterface(i);
            if (u.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            UsbEndpoint entrata = null, uscita = null;
            for (int e = 0; e < u.getEndpointCount(); e++) {
                UsbEndpoint ep = u.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) entrata = ep; else uscita = ep;
            }
            if (entrata != null && uscita != null) return new UsbSerialPort(controllo, u, entrata, uscita);
        }
        return null;
    }

    public void open(UsbDeviceConnection connessione) throws IOException {
        if (this.connessione != null) throw new IOException("already open");
        if (controllo != null) connessione.claimInterface(controllo, true);
        if (!connessione.claimInterface(dati, true)) throw new IOException("could not claim the data interface");
        UsbRequest r = new UsbRequest();
        if (!r.initialize(connessione, entrata)) throw new IOException("could not start reading");
        this.connessione = connessione;
        this.lettura = r;
    }

    public void setParameters(int baud, int bitDati, int bitStop, int parita) throws IOException {
        byte stop = (byte) (bitStop == 2 ? 2 : 0);
        byte[] codifica = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                stop, (byte) parita, (byte) bitDati};
        comando(SET_LINE_CODING, 0, codifica);
    }

    public boolean getDtr() {
        return dtr;
    }

    public void setDtr(boolean valore) throws IOException {
        dtr = valore;
        linee();
    }

    public boolean getRts() {
        return rts;
    }

    public void setRts(boolean valore) throws IOException {
        rts = valore;
        linee();
    }

    private void linee() throws IOException {
        comando(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void comando(int richiesta, int valore, byte[] buffer) throws IOException {
        UsbDeviceConnection c = aperta();
        int indice = controllo != null ? controllo.getId() : 0;
        int lunghezza = buffer != null ? buffer.length : 0;
        if (c.controlTransfer(RICHIESTA_CLASSE, richiesta, valore, indice, buffer, lunghezza, 5000) < 0)
            throw new IOException("control request " + richiesta + " failed");
    }

    private UsbDeviceConnection aperta() throws IOException {
        if (connessione == null) throw new IOException("port not open");
        return connessione;
    }

    /** Waits up to [timeout] ms for a byte; returns how many bytes were put into [dest]. */
    public int read(byte[] dest, int timeout) throws IOException {
        aperta();
        if (dest.length == 0) return 0;
        UsbRequest r = lettura;
        // Only dest[0] is ever filled here, so each call returns 0 or 1. The library's CDC-ACM
        // port can return up to dest.length bytes from one read.
        ByteBuffer uno = ByteBuffer.wrap(dest, 0, 1);
        if (!r.queue(uno)) throw new IOException("read failed");
        try {
            if (connessione.requestWait(timeout) != r) throw new IOException("read failed");
        } catch (TimeoutException e) {
            r.cancel();
            return 0;
        }
        return uno.position();
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection c = aperta();
        int scritti = 0;
        while (scritti < src.length) {
            int n = c.bulkTransfer(uscita, src, scritti, src.length - scritti, timeout);
            if (n <= 0) throw new IOException("write failed");
            scritti += n;
        }
    }

    public void purgeHwBuffers(boolean scrittura, boolean lettura) {
        // A CDC-ACM port has no hardware buffers to clear.
    }

    public void close() throws IOException {
        UsbDeviceConnection c = aperta();
        connessione = null;
        lettura.close();
        c.releaseInterface(dati);
        if (controllo != null) c.releaseInterface(controllo);
        c.close();
    }
}
