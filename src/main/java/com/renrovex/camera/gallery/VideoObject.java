/*
 * Wraps a gallery video entry whose bitmaps are frames taken from the video file at mDataPath, not
 * decoded images. Equality and hashing both use the full-size URI, so entries for the same content
 * URI collapse to one in sets and maps.
 */
package com.renrovex.camera.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoObject extends BaseImage implements IImage {
    protected VideoObject(BaseImageList container, ContentResolver cr,
                          long id, int index, Uri uri,
                          String dataPath, String nameString, long dateTaken, String mimeType) {
        super(container, cr, id, index, uri, dataPath, nameString, dateTaken, mimeType) ;

    }

    @Override
    public boolean equals(Object object) {
        // Null and any object that is not a VideoObject are unequal, even with the same URI.
        if(object == null || ((object instanceof VideoObject) == false ))
            return false ;

        VideoObject tmp = (VideoObject)object ;
        return fullSizeImageUri().equals(tmp.fullSizeImageUri()) ;
    }

    @Override
    public int hashCode() {
        return fullSizeImageUri().toString().hashCode();
    }

    @Override
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumOfPixels,
                                 boolean isCrop, boolean isSaveToCache) {
        // The size and cache arguments are not read here; the result is a MINI_KIND frame, or null
        // if none can be extracted.
        return ThumbnailUtils.createVideoThumbnail(mDataPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    @Override
    public Bitmap thumbBitmap(boolean isSaveToCache) {
        return fullSizeBitmap(
                320,
                196608) ;
    }

    @Override
    public String toString() {
        return "VideoObject" + mId ;

    }

}
