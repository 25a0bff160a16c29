/**
 * Stand-in for the Tencent IM SDK image element: the sender sets a local path and compression
 * level; on sending, TIMServer uploads the file and fills the format and the image variants.
 */
package com.tencent.imsdk;

import java.util.ArrayList;

public class TIMImageElem extends TIMElem {
    private String path;
    private int level;
    int imageFormat = 255;
    final ArrayList<TIMImage> imageList = new ArrayList<>();

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public void setPath(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    /**
     * Stored only; upload keeps full size whatever the level, unlike the SDK.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** 1 JPG, 2 GIF, 3 PNG, 4 BMP, 255 other. */
    public int getImageFormat() {
        return imageFormat;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }
}
