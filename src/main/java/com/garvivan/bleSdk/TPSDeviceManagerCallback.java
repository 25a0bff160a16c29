/*
 * Listener methods an app implements to receive results: connection changes, device info as
 * BleDeviceVisualInfo or BleDeviceInitInfo, update progress, and card search and APDU replies.
 */
package com.garvivan.bleSdk;

public interface TPSDeviceManagerCallback
{
  public void onReceiveConnectBtDevice(boolean connected);
  public void onReceiveConnectionStatus(boolean connected);
  public void onReceiveDeviceAuth(byte[] authData);
  public void onReceiveDeviceUpdate(boolean success);
  public void onReceiveDeviceUpdateProgress(float progress);
  public void onReceiveDisConnectDevice(boolean disconnected);
  public void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo visualInfo);
  public void onReceiveInitCiphy(boolean success);
  public void onReceiveRfmClose(boolean success);
  public void onReceiveRfmSearchCard(boolean found,byte[] cardUid,byte[] cardData);
  public void onReceiveRfmSentApduCmd(byte[] cardDataOut);
  public void onReceiveSetDeviceInitInfo(BleDeviceInitInfo initInfo);
}
