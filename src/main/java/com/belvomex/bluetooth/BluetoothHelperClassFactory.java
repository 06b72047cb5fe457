package com.belvomex.bluetooth;

/**
 * Bluetooth helper class factory
 *
 */
public final class BluetoothHelperClassFactory
{

    /**
     * Create a Bluetooth helper
     *
     * @return a Bluetooth helper
     */
    public static BluetoothHelper CreateBluetoothHelper()
    {
        // Each call returns a new instance; nothing is cached here.
        return new BluetoothHelperCore();
    }

    /**
     * Create a Bluetooth data
     *
     * @return a Bluetooth data
     */
    public static BluetoothData CreateBluetoothData()
    {
        return new BluetoothDataCore();
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private BluetoothHelperClassFactory() {
        throw new UnsupportedOperationException(BluetoothHelperClassFactory.class.getName() + " is a " +
                "utility class. Do not instantiate.");
    }

}
