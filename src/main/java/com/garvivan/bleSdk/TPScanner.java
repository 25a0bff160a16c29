/*
 * Starts and stops Bluetooth LE scanning on the device adapter and reports each stop to a
 * TPScannerCallback. The scanning flag guards both directions. beginScan sets it before starting
 * and clears it if the adapter refuses, and stopScan clears it before stopping. A Handler can run
 * stopScanTask after a delay to end a scan, and stopScan removes any pending run first. LE scan
 * results go to TpScanCallback, which is built with this scanner.
 */
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class TPScanner
{
    private BluetoothAdapter adapter;
    private boolean scanning = false;
    TPScannerCallback callback;
    private BluetoothAdapter.LeScanCallback leScanCallback = new TpScanCallback(this);
    private final Handler handler = new ScanHandler(this);
    static final byte[] filterBytes = { (byte) 0x9E, (byte) 0xCA, (byte) 0xDC, 0x24, 0xE, (byte) 0xE5, (byte) 0xA9, (byte) 0xE0, (byte) 0x93, (byte) 0xF3, (byte) 0xA3, (byte) 0xB5, 0x01, 0x00, 0x40, 0x6E, 0x00};
    private Runnable stopScanTask;

    public TPScanner(Context context, TPScannerCallback scannerCallback)
    {
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bleAdapter = bluetoothManager.getAdapter();
        adapter = bleAdapter;
        callback = scannerCallback;
        // Only shows a toast and logs when the adapter is null; the scanner is still built, and
        // beginScan then returns false.
        checkBluetoothSupported(context);
        this.stopScanTask = new ScanTimeoutTask(this);
    }

    //stopLater为true时，在delayMillis后自动停止扫描
    private boolean beginScan(long delayMillis, boolean stopLater)
    {
        // A second call while scanning returns true without restarting the scan.
        if (!scanning)
        {
            scanning = true;
            if (adapter != null && adapter.startLeScan(leScanCallback))
            {
                if (stopLater)
                {
                    // startScan passes stopLater false, so startScan posts no timeout.
                    handler.postDelayed(stopScanTask, delayMillis);
                }
                return true;
            }
            // The flag was set before startLeScan and is reset on failure or a null adapter, so a
            // failed start leaves the scanner idle.
            scanning = false;
            Log.e("BLE start scan Failed", "scan Failed");
            return false;
        }
        Log.i("BLE is scanning", "status is scanning, don't need to startScan again");
        return true;
    }

    public boolean isScanning()
    {
        return this.scanning;
    }

    public boolean startScan() {
        return beginScan(0L, false);
    }

  public void stopScan()
  {
          // The pending timeout is removed even when not scanning, so a stale task cannot fire
          // later.
          this.handler.removeCallbacks(this.stopScanTask);
          if ( this.scanning == true)
          {
              try
            {
                // The flag is cleared before stopLeScan. If that call throws NullPointerException,
                // the flag still ends false and the stop callback is skipped.
                this.scanning =false;
                this.adapter.stopLeScan(this.leScanCallback);
                if ( this.callback != null) {
                    this.callback.onScanDeviceStopped();
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                Log.e("Android L Bluetooth Bug: https://code.google.com/p/android/issues/detail?id=160503", "Can't stop scan, should stop bluetooth");
            }
          }
  }

  private void checkBluetoothSupported(Context context)
  {
    if (this.adapter == null) {
      try
      {
        Toast.makeText(context, "设备不支持蓝牙!", Toast.LENGTH_LONG).show();
        throw new Exception("设备不支持蓝牙!");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
