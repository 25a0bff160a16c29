/*
 * Turns Bluetooth GATT callbacks into Message objects sent to the shared BaseSessionManager's
 * handler, so the session logic runs on the handler's thread instead of inside the callback. Each
 * event gets a what code: 1 connected, 2 disconnected, 3 services found, 4 notified data, 6
 * connect failed, 7 disconnect failed, 8 service discovery failed. Each message is first stored in
 * connection.msg, a session field that every callback overwrites.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import android.util.Log;

final class BleGattCallback extends BluetoothGattCallback {
    private BaseSessionManager connection;

    BleGattCallback(BaseSessionManager connect) {
        this.connection = connect;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notified data goes out as code 4, with the characteristic's value bytes in obj instead
        // of the gatt.
        this.connection.msg = new Message();
        this.connection.msg.what = 4;
        byte[] dataRead = characteristic.getValue();
        Log.i("onCharacteristicChanged", HexAscByteUtil.byteArr2HexStr(dataRead));
        this.connection.msg.obj = dataRead;
        this.connection.handler.sendMessage(this.connection.msg);
    }

    /**
     * Write completions post no message.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int oldStatus, int newStates) {
        Log.i("onConnectionStateChange", "oldStatus=" + oldStatus + " NewStates=" + newStates);
        // The first int is the operation status, whatever its name says. On success the new state
        // picks the code, and a state other than connected or disconnected still posts a message
        // with what left at 0.
        if(oldStatus == BluetoothGatt.GATT_SUCCESS) {
            this.connection.msg = new Message();
            if(newStates == BluetoothGatt.STATE_CONNECTED) {
                this.connection.msg.what = 1;
            } else if(newStates == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i("onConnectionStateChange", "Disconnected from GATT server.");
                this.connection.msg.what = 2;
            }
            this.connection.msg.obj = gatt;
            this.connection.handler.sendMessage(this.connection.msg);
            return;
        }

        // On a failed status the code depends on the session's connectState: 2 gives a disconnect
        // failure, 0 gives a connect failure, and any other value posts nothing.
        if(this.connection.connectState == 2) {
            Log.i("onConnectionStateChange", "disConnect failed.");
            this.connection.msg = new Message();
            this.connection.msg.what = 7;
            this.connection.msg.obj = gatt;
            this.connection.handler.sendMessage(this.connection.msg);
            return;
        }

        if(this.connection.connectState == 0) {
            this.connection.msg = new Message();
            Log.i("onConnectionStateChange", "Connect failed.");
            this.connection.msg.what = 6;
            this.connection.msg.obj = gatt;
            this.connection.handler.sendMessage(this.connection.msg);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.connection.msg = new Message();
        this.connection.msg.obj = gatt;
        // Success posts 3 and any other status posts 8; obj carries the gatt in both cases.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            Log.w("onServicesDiscovered", "received: " + status);
            this.connection.msg.what = 3;
        } else {
            Log.e("onServicesDiscovered", "received: failed");
            this.connection.msg.what = 8;
        }
        this.connection.handler.sendMessage(this.connection.msg);
    }
}
