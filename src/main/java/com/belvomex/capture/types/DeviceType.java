package com.belvomex.capture.types;

/**
 * Reads a device type as class (bits 24-31), interface (bits 16-23) and product (bits 0-15). The
 * BLE device manager is 0x01050001: class 1, interface 5. BLE readers are class 0, interface 5:
 * D600 0x50015, S550 0x50016, S370 0x5061B (NFC) with its barcode twin 0x5011B, S320 0x5011C;
 * their barcode products have bit 8 set. The camera scanners (SocketCam) are the software types 5
 * and 29.
 */
public final class DeviceType {
    private DeviceType() {
    }

    public static int retrieveClassType(long deviceType) {
        return (int) ((deviceType >> 24) & 0xff);
    }

    public static boolean isBleDevice(long deviceType) {
        return retrieveClassType(deviceType) == 0 && ((deviceType >> 16) & 0xff) == 5;
    }

    public static boolean isNfcScanner(long deviceType) {
        return isBleDevice(deviceType) && (deviceType & 0x100) == 0;
    }

    public static boolean isCameraScanner(long deviceType) {
        return deviceType == 5 || deviceType == 29;
    }
}
