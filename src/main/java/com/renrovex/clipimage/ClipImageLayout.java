/*
 * Stacks a zoomable image view under a crop-border view, both filling the layout, and sends image
 * setting and clipping to the zoom view. setClipParam scales a 1080-wide design size to the screen
 * and gives the same crop size to both views, so the drawn border and the clipped area match.
 */
package com.renrovex.clipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;


	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mZoomImageView = new ClipZoomImageView(context);
		mClipImageView = new ClipImageBorderView(context);

		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The border view is added after the image, so it draws on top.
		addView(mZoomImageView, lp);
		addView(mClipImageView, lp);
	}

	public void setImageDrawable(Drawable drawable)
	{
		mZoomImageView.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		mZoomImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * 对外公布设置裁剪区域和边框的方法，尺寸按1080x1920屏幕缩放
	 *
	 * @param width
	 * @param height
	 * @param border
	 */
	public void setClipParam(int width, int height, int border)
	{
		WindowManager wm = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		int currentWidth = 0;
		int currentHeight = 0;

		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);

		double scaleX = p.x / 1080.0;
		double scaleY = p.y / 1920.0;

		// The smaller ratio keeps a 1080x1920 box on screen: a 720x1280 display gives 0.667 both
		// ways, so the width is 720.
		double scale = (scaleX > scaleY ? scaleY : scaleX);

		// The crop width is always the scaled 1080, whatever width was passed; only the height
		// follows the request.
		currentWidth = (int)(scale * 1080.0);

		if(width == height)
		{
			currentHeight = currentWidth;
		}
		else
		{
			currentHeight = (int)(scale * height);

			if(width > 0 && width < 1080)
			{
				// Multiplied before the division, so only the result is cut to int: width 540
				// doubles the height, 700 makes it about 1.54 times. A width of 0 leaves it as is.
				currentHeight = currentHeight * 1080 / width;
			}
		}

		mClipImageView.setBorderParam(currentWidth, currentHeight, border);

		mZoomImageView.setOutputParam(currentWidth, currentHeight, width, height, border);
	}


	public Bitmap clip()
	{
		return mZoomImageView.clip();
	}
}
