/*
 * Declares the one callback that receives a forwarded activity result: the request code, the
 * result code and the intent.
 */
package com.renrovex.tools;

import android.content.Intent;

public interface ImagePickerActivityResultInterface {
    public void callback(int requestCode, int resultCode, Intent data);
}
