// Stand-in for the Baidu location SDK's LocationClientOption (not served): the options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "bd09ll";
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Kept as given: the stand-in reports fixes in the coordinates of the Android provider. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
