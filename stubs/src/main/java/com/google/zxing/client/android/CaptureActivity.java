// Stand-in for CaptureActivity of the QR plug-in (com.google.zxing.client.android, served by no
// registry): the controller (not an Android Activity) of the live camera scanner inside a FrameLayout.
// There is no camera here: it draws the view-finder (mask, frame, scanning line) as its style and frame
// ask, and a scan reports through TTQRScanerViewManager.setRecoResult that no camera can scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrovex.react.TTQRScanerViewManager;

public class CaptureActivity {

    private static final int ERROR_NO_CAMERA = -1;

    private final TTQRScanerViewManager mSink;
    private final ViewfinderView mViewfinder;

    public CaptureActivity(Activity activity, FrameLayout parent, TTQRScanerViewManager sink) {
        mSink = sink;
        mViewfinder = new ViewfinderView(activity);
        parent.addView(mViewfinder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Without a camera there is no preview to open or close. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void reStartScanQR() {
        mSink.setRecoResult(ERROR_NO_CAMERA, "没有可用的相机");
    }

    /** The scanning frame in pixels of the parent; 0 asks for the default (centred) position or size. */
    public void changeCameraParams(int x, int y, int width, int height) {
        mViewfinder.mX = x;
        mViewfinder.mY = y;
        mViewfinder.mWidth = width;
        mViewfinder.mHeight = height;
        mViewfinder.invalidate();
    }

    public void changeViewFinderParams(CaptureStyle.QuickMarkFramAndMaskStyle style) {
        mViewfinder.mStyle = style;
        mViewfinder.invalidate();
    }

    private static class ViewfinderView extends View {
        private static final int MASK_COLOR = 0x80000000;
        private static final int DEFAULT_FRAME_COLOR = 0xFFFFFFFF;
        private static final int DEFAULT_LINE_COLOR = 0xFF00E676;
        private static final int BORDER = 4;
        private static final int LINE = 4;

        private final Paint mPaint = new Paint();
        int mX;
        int mY;
        int mWidth;
        int mHeight;
        CaptureStyle.QuickMarkFramAndMaskStyle mStyle = new CaptureStyle.QuickMarkFramAndMaskStyle();

        ViewfinderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            int frameW = mWidth > 0 ? mWidth : Math.min(w, h) * 3 / 5;
            int frameH = mHeight > 0 ? mHeight : Math.min(w, h) * 3 / 5;
            int left = mX > 0 ? mX : (w - frameW) / 2;
            int top = mY > 0 ? mY : (h - frameH) / 2;
            int right = left + frameW;
            int bottom = top + frameH;

            mPaint.setColor(MASK_COLOR);
            canvas.drawRect(0, 0, w, top, mPaint);
            canvas.drawRect(0, top, left, bottom, mPaint);
            canvas.drawRect(right, top, w, bottom, mPaint);
            canvas.drawRect(0, bottom, w, h, mPaint);

            mPaint.setColor(mStyle.framColor != null ? mStyle.framColor : DEFAULT_FRAME_COLOR);
            int lenW = mStyle.borderStyle == 0 ? frameW : frameW / 6;
            int lenH = mStyle.borderStyle == 0 ? frameH : frameH / 6;
            canvas.drawRect(left, top, left + lenW, top + BORDER, mPaint);
            canvas.drawRect(right - lenW, top, right, top + BORDER, mPaint);
            canvas.drawRect(left, bottom - BORDER, left + lenW, bottom, mPaint);
            canvas.drawRect(right - lenW, bottom - BORDER, right, bottom, mPaint);
            canvas.drawRect(left, top, left + BORDER, top + lenH, mPaint);
            canvas.drawRect(left, bottom - lenH, left + BORDER, bottom, mPaint);
            canvas.drawRect(right - BORDER, top, right, top + lenH, mPaint);
            canvas.drawRect(right - BORDER, bottom - lenH, right, bottom, mPaint);

            if (!Boolean.TRUE.equals(mStyle.hide)) {
                mPaint.setColor(mStyle.lineColor != null ? mStyle.lineColor : DEFAULT_LINE_COLOR);
                int middle = (top + bottom) / 2;
                canvas.drawRect(left + BORDER, middle - LINE / 2, right - BORDER, middle + LINE / 2, mPaint);
            }
        }
    }
}
