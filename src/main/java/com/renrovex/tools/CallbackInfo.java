/*
 * Holds one React Native callback together with the image width and height, the save path, a
 * temporary save URI and a flag for adding GPS data.
 */
package com.renrovex.tools;

import android.net.Uri;

import com.facebook.react.bridge.Callback;

public class CallbackInfo {

	public Callback pCallback;
	public int height;
	public int width;
	public String savepath;
	public Uri savepathtempuri;
	public boolean bAddGps;
	
	public CallbackInfo(Callback pCallback)
	{
		this.pCallback = pCallback;
	}
}
