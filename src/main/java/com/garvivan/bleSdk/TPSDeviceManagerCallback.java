package com.garvivan.bleSdk;

public abstract interface TPSDeviceManagerCallback
{
  public abstract void onReceiveConnectBtDevice(boolean connected);
  public abstract void onReceiveConnectionStatus(boolean connected);
  public abstract void onReceiveDeviceAuth(byte[] authData);
  public abstract void onReceiveDeviceUpdate(boolean success);
  public abstract void onReceiveDeviceUpdateProgress(float progress);
  public abstract void onReceiveDisConnectDevice(boolean disconnected);
  public abstract void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo visualInfo);
  public abstract void onReceiveInitCiphy(boolean success);
  public abstract void onReceiveRfmClose(boolean success);
  public abstract void onReceiveRfmSearchCard(boolean found,byte[] cardUid,byte[] cardData);
  public abstract void onReceiveRfmSentApduCmd(byte[] cardDataOut);
  public abstract void onReceiveSetDeviceInitInfo(BleDeviceInitInfo initInfo);
}
