/*
 * Bridges a native QR scanning view into React Native and exposes it to JavaScript as a component
 * named TTQRScanerView. Each created view is a frame layout wrapped by a CaptureActivity session,
 * which receives host resume and pause calls and is torn down when the layout detaches. JavaScript
 * props for frame position, size and scan-line or frame styling are converted and pushed into the
 * current session. The startScanQR command restarts scanning. Scan results go back to JavaScript
 * as a bubbling onTTQRCodeScanerResultReceived event on the root view's id.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureStyle;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.LogUtil;

import java.util.Map;

public class TTQRScanerViewManager extends SimpleViewManager<FrameLayout> implements LifecycleEventListener {

	private static final String LOGTAG = LogUtil.makeLogTag(TTQRScanerViewManager.class);

	private ThemedReactContext mReactCtx;
	/**
	 * mRootView and userCaptureContext are overwritten on every createViewInstance call, so props,
	 * commands and result events all act on the most recently created view, whichever view they
	 * arrive for.
	 */
	private MyFrameLayout mRootView;

	private Activity mActivity;

	// 主要负责扫描二维码
	private CaptureActivity userCaptureContext = null;

	/**
	 * Starts at (0,0) from the constructor and keeps that value until the scanningOriginPoint prop
	 * arrives, so an earlier scanningFrame call sends origin (0,0).
	 */
	private Point mScannerOriginPoint = null;   //扫描框原点位置
	private int mScannerWidth = 0;    //扫描框宽度
	private int mScannerHeight = 0;    //扫描框高度
	/**
	 * Static and replaced with a fresh default style on each createViewInstance; every style
	 * setter mutates this one object and resends all of it, so earlier style props persist until
	 * the next view is created.
	 */
	private static CaptureStyle.QuickMarkFramAndMaskStyle  quickMarkFramAndMaskStyle = null;
	/**
	 * Command that restarts QR scanning
	 */
	private static final int COMMAND_startScanQR = 1;

	public TTQRScanerViewManager(Activity activity) {
		super();
		mScannerOriginPoint = new Point();
		mScannerOriginPoint.x = 0;
		mScannerOriginPoint.y = 0;
		mActivity = activity;
	}


	/**
	 * Calls the destroy listener after the framework's own detach handling, so the listener given
	 * here must not be null.
	 */
	public class MyFrameLayout extends FrameLayout {
		private ViewDestroyListener mListener;

		public MyFrameLayout(Context context, ViewDestroyListener listener) {
			super(context);
			mListener = listener;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			mListener.onDestroy();
		}
	}

	public interface ViewDestroyListener{
		void onDestroy();
	}




	@Override
	public void onHostResume() {
		// Null until the first view is created, so lifecycle events that arrive earlier are
		// ignored.
		if (userCaptureContext != null) {
			userCaptureContext.onResume();
		}
	}

	@Override
	public void onHostPause() {
		if (userCaptureContext != null) {
			userCaptureContext.onPause();
		}
	}

	/**
	 * Does nothing; the capture session is torn down instead through MyFrameLayout's detach
	 * callback.
	 */
	@Override
	public void onHostDestroy() {


	}

	@Override
	protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
		mReactCtx = reactContext;
		mReactCtx.addLifecycleEventListener(this);
		// Each view ends its own capture session when it is unmounted.
		final CaptureActivity[] session = new CaptureActivity[1];
		mRootView = new MyFrameLayout(mActivity,new ViewDestroyListener() {
			@Override
			public void onDestroy() {
				session[0].onDestroy();
			}
		});

		// CaptureActivity needs the layout, so the layout is built first. The one-element array
		// lets the listener, created before the session exists, reach this view's own session
		// rather than userCaptureContext, which a later view may replace.
		userCaptureContext = session[0] = new CaptureActivity(mActivity,mRootView,this);

		quickMarkFramAndMaskStyle = new CaptureStyle.QuickMarkFramAndMaskStyle();
		return mRootView;
	}

	@Override
	public String getName() {
		// JavaScript uses this name for the native component.
		return "TTQRScanerView";
	}

	@Override
	public Map<String, Integer> getCommandsMap() {
		return MapBuilder.of("startScanQR", COMMAND_startScanQR);
	}

	@Override
	public void receiveCommand(FrameLayout root, int commandId,
							   ReadableArray args) {
		switch (commandId) {
			case COMMAND_startScanQR: {
				// startScanQR is the only command handled; any other command id falls through the
				// switch and is ignored.
				userCaptureContext.reStartScanQR();   //让页面主动重启扫描
				break;
			}
		}
	}
	@Override
	public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
		// Registers the event for bubbling so a JavaScript prop of the same name receives it.
		return MapBuilder.<String, Object>builder()
				.put(
						"onTTQRCodeScanerResultReceived",   //扫描二维码返回信息
						MapBuilder.of(
								"phasedRegistrationNames",
								MapBuilder.of("bubbled", "onTTQRCodeScanerResultReceived")))
				.build();
	}
	private void sendViewEvent(ReactContext reactContext, String eventName, WritableMap params) {
		// Targets the most recently created root view, so the event reaches that view's JavaScript
		// handler.
		mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), eventName, params);   //mRootView.getId()获取当前视图id
	}
	/**
	 * errorCode is sent as both status and errCode. resultStr is sent as errMsg and, only when it
	 * is not null, also as content.
	 */
	public void setRecoResult(final int errorCode,final String resultStr){

		WritableMap map = Arguments.createMap();
		map.putInt("status", errorCode);
		map.putInt("errCode", errorCode);
		map.putString("errMsg", resultStr);

		if (resultStr != null) {
			map.putString("content", resultStr);
		}
		sendViewEvent(mReactCtx, "onTTQRCodeScanerResultReceived", map);

	}

	// openQuickmarker 参数
	@ReactProp(name = "scanningFrame")
	public void setscanningFrame(FrameLayout view, ReadableMap scanningFrame ) {
		Log.d(LOGTAG, "scanningFrame:" + scanningFrame);
		Log.d(LOGTAG ,"view:"+ view.getLeft() +","+view.getRight()+
				","+view.getTop() +","+view.getBottom());
		// Values are in dp and converted to pixels; the (int) cast truncates, so a converted width
		// of 200.7 becomes 200.
		Double width = scanningFrame.getDouble("width");
		Double height = scanningFrame.getDouble("height");

		double dwidth = InnerTools.dip2px(mActivity,width.floatValue());
		double dheight = InnerTools.dip2px(mActivity,height.floatValue());

		mScannerWidth = (int)dwidth;
		mScannerHeight = (int)dheight;
		// Sends the current origin along with the new size, because the capture session takes all
		// four values at once.
		userCaptureContext.changeCameraParams(mScannerOriginPoint.x ,mScannerOriginPoint.y ,mScannerWidth,mScannerHeight);
	}

	// openQuickmarker 参数
	@ReactProp(name = "scanningOriginPoint")
	public void setscanningOriginPoint(FrameLayout view, ReadableMap scanningOriginPoint ) {
		Log.d(LOGTAG, "scanningOriginPoint:" + scanningOriginPoint);
		Log.d(LOGTAG ,"setscanningOriginPoint view:"+ view.getLeft() +","+view.getRight()+
				","+view.getTop() +","+view.getBottom());
		Double x = scanningOriginPoint.getDouble("x");
		Double y = scanningOriginPoint.getDouble("y");
		double dx = InnerTools.dip2px(mActivity,x.floatValue());
		double dy = InnerTools.dip2px(mActivity,y.floatValue());

		mScannerOriginPoint = new Point();
		mScannerOriginPoint.x = (int)dx;
		mScannerOriginPoint.y =(int)dy;
		// Truncation can turn a small dp value into 0, for example a converted 0.6 becomes 0.
		// Since 0 means auto-calculate, it is raised to 1 so an explicit position near the edge is
		// kept.
		if(mScannerOriginPoint.x == 0) {
			mScannerOriginPoint.x = 1; //0 is Auto-calc
		}
		if(mScannerOriginPoint.y == 0) {
			mScannerOriginPoint.y = 1; //0 is Auto-calc
		}
		// Uses the last stored width and height, which stay 0 if scanningFrame has not yet been
		// applied.
		userCaptureContext.changeCameraParams(mScannerOriginPoint.x ,mScannerOriginPoint.y ,mScannerWidth,mScannerHeight);
	}

	// openQuickmarker 参数
	@ReactProp(name = "scanningLineHide",defaultBoolean = false)
	public void setScanningLineHide(FrameLayout view, Boolean scanningLineHide) {
		Log.d(LOGTAG, "scanningLineHide " + scanningLineHide);
		// With defaultBoolean false, clearing the prop shows the scan line again.
		quickMarkFramAndMaskStyle.setHide(scanningLineHide);
		userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);

	}
	// openQuickmarker 参数 ARGB
	@ReactProp(name = "scanningLineColor",customType = "Color")
	public void setScanningLineColor(FrameLayout view, Integer scanningLineColor) {
		Log.d(LOGTAG, "scanningLineColor " + scanningLineColor);
		// Each style setter resends the whole shared style object.
		quickMarkFramAndMaskStyle.setLineColor(scanningLineColor);
		userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);

	}

	// openQuickmarker 参数
	@ReactProp(name = "scanningFrameColor",customType = "Color")
	public void setScanningFrameColor(FrameLayout view, Integer scanningFrameColor) {
		Log.d(LOGTAG, "scanningFrameColor " + scanningFrameColor);
		quickMarkFramAndMaskStyle.setFramColor(scanningFrameColor);
		userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
	}

	// openQuickmarker 参数
	@ReactProp(name = "scanningFrameStyle",customType = "Number")
	public void setScanningFrameStyle(FrameLayout view, int scanningFrameStyle) {
		Log.d(LOGTAG, "scanningFrameStyle " + scanningFrameStyle);
		// The int goes to setBorderStyle without being checked against any range.
		quickMarkFramAndMaskStyle.setBorderStyle(scanningFrameStyle);
		userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
	}

}
