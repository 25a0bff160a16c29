/*
 * Filters BLE scan results, passing a device to the scanner's callback only when its advertisement
 * holds both a manufacturer-specific field with the TP marker and a type 7 field matching
 * TPScanner.filterBytes. It walks the record as length-type-data structures, and nothing happens
 * while scanner.callback is null.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class TpScanCallback implements BluetoothAdapter.LeScanCallback {

    private TPScanner scanner;

    TpScanCallback(TPScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(this.scanner.callback != null) {
            int length = scanRecord.length;
            int i = 0;
            boolean isValidBrand = false;
            boolean isValidName = false;

            // Each structure is a length byte that counts the type and data, followed by the type
            // byte, so the next structure starts length + 1 bytes on; a zero type ends the walk.
            while(i + 1 < length) {
                int fieldLength = scanRecord[i] & 0xFF;
                // Read as a signed byte, so the 0xFF type appears below as -1.
                int fieldName = scanRecord[i + 1];

                if(fieldName == 0) {
                    break;
                }

                int k;
                switch(fieldName) {
                    // 0xFF: manufacturer specific data, expects the "TP" marker
                    case -1:
                        if(i + 5 < length && scanRecord[i + 4] == 0x54 && scanRecord[i + 5] == 0x50) {
                            isValidBrand = true;
                        }

                        break;
                    case 7:
                        if(fieldLength == 17 && i + 2 + 17 <= length) {
                            boolean matched = true;
                            for(k = 0; k < 17; ++k) {
                                if(TPScanner.filterBytes[k] != scanRecord[i + 2 + k]) {
                                    matched = false;
                                    break;
                                }
                            }

                            isValidName = matched;
                        }
                }

                i += fieldLength + 1;
            }

            if(isValidBrand && isValidName) {
                this.scanner.callback.onReceiveScanDevice(device, rssi, scanRecord);
            }
        }
    }
}
