/*
 * Runnable that opens a GATT connection to one device with autoConnect off, sends its events to
 * the session's gattCallback and stores the returned BluetoothGatt in the session.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothDevice;

final class GattConnectTask implements Runnable {
    private BaseSessionManager connection;
    private final BluetoothDevice device;

    GattConnectTask(BaseSessionManager connection, BluetoothDevice device) {
        this.connection = connection;
        this.device = device;
    }

    @Override
    public final void run() {
        this.connection.gatt = this.device.connectGatt(this.connection.context, false, this.connection.gattCallback);
    }
}
