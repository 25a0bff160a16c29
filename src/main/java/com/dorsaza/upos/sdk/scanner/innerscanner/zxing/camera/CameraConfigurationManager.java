/*
 * Package-private holder of a screen resolution Point, exposed to the rest of this camera package
 * through getScreenResolution.
 */
package com.dorsaza.upos.sdk.scanner.innerscanner.zxing.camera;

import android.graphics.Point;

import java.util.regex.Pattern;

final class CameraConfigurationManager
{
    private static final String TAG = "CameraConfigurationManager";

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private Point screenResolution;

    Point getScreenResolution()
    {
        return screenResolution;
    }
}
