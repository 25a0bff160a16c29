/*
 * Draws a vertical wheel picker of text rows for React Native and reports the settled choice back
 * to JavaScript. The props setters fill the item list and styling, and onDraw paints the centre
 * row between two dividers, with neighbours above and below. Touch moves, flings and the short
 * settle animation all feed pixel offsets into newPosition, which updates two shared fields: the
 * selected index and where the centre row sits. Each redraw steps the Scroller; once it stops and
 * no finger is down, the wheel snaps to centre. After a touch gesture settles, onSelected sends
 * the index and string as an "onSelected" event. An optional looping sound plays while dragging.
 */
package com.renrovex.react;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Scroller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class TTWheelListView extends View {

    private static final String TAG = LogUtil.makeLogTag(TTWheelListView.class);

	/**
	 * Number of rows that must fit the view height; used only when mLineHeight is derived in
	 * onDraw.
	 */
	private int                 mDisplayItems = 5;
	private int                 mSpliteLineHeight = 2;
	private int                 mSpliteLineColor = 0xffdfdfdf;
    /**
     * Row height in pixels; a negative value makes onDraw derive it from the view height on first
     * draw.
     */
    private int                 mLineHeight = -1;
	/**
	 * Index of the row shown between the dividers; out-of-range values are reset to 0 in onDraw.
	 */
	private int                 mSelectItem = 0;
    /**
     * Distance from the top of the centre row down to the view's vertical midline; the row is
     * centred when this equals mLineHeight / 2 (49 for a 98 px row). Negative means not yet set,
     * and onDraw fills it in.
     */
    private int         				mCenterItemPos = -1;
    private int                	mTextSize;
	private int                	mMinFlingVelocity = -1;
    private boolean            	mIsCycle = true;
    private int                	mTextColor = 0xff000000;
    private Paint               mPaint;
    private Rect                mTextBounds;
    private DisplayMetrics      mDm;
    private Context             mCtx;
    private int                	mTouchSlop;
    private boolean            	mIsTouch = false;
    private float               mLastMoveY;
    private VelocityTracker     mVelocityTracker;
    /**
     * Set on ACTION_DOWN and cleared once onSelected fires, so only settles that follow a touch
     * report a selection.
     */
    private boolean             mIsNeedCallback = false;
    private ArrayList<String>   mItems;
    private Scroller            mScroller;
    /**
     * Pixels still needed to centre the row, recomputed by scrollToCenter; zero means settled.
     */
    private int                 mToCenterDistance; // will to center offset
    private int                 mFontFlags;

    //for scroll voice
    private String              mVoicePath;
    private MediaPlayer         mPlayer;
    private boolean             startedPlay = false;
    /**
     * Signed pixel movement handed to newPosition; positive means the content moves down.
     */
    private int mScrollOffset;

    /**
     * Painted behind the centre row between the two dividers; setForeground and setSelectedBgColor
     * replace it.
     */
    private Drawable            mForegroundDrawable;

    public TTWheelListView(Context context) {
        super(context);
        init(context);
    }

    public TTWheelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        mCtx = ctx;
        mDm = new DisplayMetrics();
        ((WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDm);
        // Default text size is 18 dp, converted to pixels for the Paint.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mDm);
        mScroller = new Scroller(mCtx);
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mMinFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
        mItems = new ArrayList<String>();

        mPaint = new Paint();
        mTextColor = 0xff000000;
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(mTextColor);
        mPaint.setStrokeWidth(mSpliteLineHeight);
        mTextBounds = new Rect();

        //initial background & foreground
        setBackgroundColor(0xffffffff);
        mForegroundDrawable = new ColorDrawable(0xffffffff);
       
    }

    public void setFontType(int flags) {
        mFontFlags = flags;
    }

    public void setFontSize(int size) {
        // size is in dp, converted to pixels like the default.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mDm);
        mPaint.setTextSize(mTextSize);
        postInvalidate();
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Create a VelocityTracker to track fling velocity
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // set the flag of touch
                mIsTouch = true;
                // Arms the selection callback for the settle that follows this gesture.
                mIsNeedCallback = true;

                // Stop fling if any
                mScroller.forceFinished(true);

                // Remeber the start point of touch
                mLastMoveY = event.getY();

                //pause the rotate sound
                stopSound();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mIsTouch = false;
                // Units of 1000 give the velocity in pixels per second, the scale
                // mMinFlingVelocity uses.
                mVelocityTracker.computeCurrentVelocity(1000);
                // Get the Y velocity
                float yVelocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.clear();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Start the fling
                if (Math.abs(yVelocity) > mMinFlingVelocity) {
                    // Starts at the finger's Y with the velocity negated, so the scroller's Y runs
                    // opposite to the finger. onDraw then computes mLastMoveY - currY, whose sign
                    // matches the finger's drag direction. Y is bounded to -2000..2000.
                    mScroller.fling(0, (int) event.getY(), 0, (int) -yVelocity, 0, 0, -2000, 2000);
                    invalidate();
                } else {
                    // Center the nearest value; the redraw also reports a drag that ended centred
                    scrollToCenter();
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mVelocityTracker.addMovement(event);
                // Measured from the last accepted position. mLastMoveY only advances once the slop
                // is exceeded, so small moves add up until they pass it.
                mScrollOffset = (int) (event.getY() - mLastMoveY);
                if (Math.abs(mScrollOffset) > mTouchSlop) { // means a move event
                    startSound();
					newPosition(mScrollOffset, mLineHeight);
                    invalidate();
                    //remember this touch position for next move event
                    mLastMoveY = event.getY();
                }

                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Animates mCenterItemPos back to mLineHeight / 2 over 200 ms. mLastMoveY is zeroed to match
     * the scroll's start Y of 0, so onDraw's offset is minus the scroller's Y. Example: a 98 px
     * row with mCenterItemPos 60 gives a distance of -11; currY runs 0 to -11, and offsets +11
     * move mCenterItemPos down to 49.
     */
    private void scrollToCenter() {
        mToCenterDistance = mLineHeight/2 - mCenterItemPos;
        if (mToCenterDistance != 0) {
            mLastMoveY = 0;
            mScroller.startScroll(0, 0, 0, mLineHeight/2 - mCenterItemPos, 200);
            invalidate();
        }
    }

    /**
     * A null or empty array is ignored, so the previous items stay.
     */
    public void setItems(ReadableArray array) {
        if (array == null || array.size() == 0) {
           return;
        }

        mItems.clear();
        for (int i = 0; i < array.size(); i++) {
           mItems.add(array.getString(i));
        }
        postInvalidate();
    }

    /**
     * Not range-checked here; onDraw falls back to 0 if pos is outside the list.
     */
    public void setDefaultFocus(int pos){
        mSelectItem = pos;
    }

    public void setIsCycle(boolean isCycle){
        mIsCycle = isCycle;
    }

    /**
     * Taken as raw pixels, without dp conversion.
     */
    public void setItemHeight(int height){
        mLineHeight = height;
    }

    public void setShowItems(int len){
		mDisplayItems = len;
	}
    
    public void setSpliteLineColor(int color){
        mSpliteLineColor = color;
        invalidate();
	}

    @Override
    public void setForeground(Drawable b) {
        mForegroundDrawable = b;
        invalidate();
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }
    
    public void setSelectedBgColor(int color) {
        setForeground(new ColorDrawable(color));
    }

    /**
     * Returns false for a null or missing path, or if the player can't be prepared; on a prepare
     * failure the player is released and sound stays off. An existing player is reset and reused
     * for a new path.
     */
    public boolean setScrollVoice(String filePath) {
        if(filePath == null){
            return false;
        }

        if(!(new File(filePath).exists())){
            return false;
        }

        mVoicePath = filePath;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        mPlayer.reset();
        try {
            mPlayer.setDataSource(mVoicePath);
            mPlayer.setLooping(true);
            mPlayer.prepare();
        } catch(Exception e) {
            if(mPlayer != null){
                mPlayer.release();
                mPlayer = null;
            }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void startSound() {
        if (mPlayer != null && !startedPlay) {
            startedPlay = true;
            mPlayer.start();
        }
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Rewinds after pausing, so the next drag plays the sound from the start.
     */
    private void stopSound() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayer.seekTo(0);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemCount = mItems.size();
        if (itemCount == 0) return;
        if(mSelectItem > itemCount-1 || mSelectItem < 0) {
        	mSelectItem = 0;
        }
        int selfHeight = getHeight();
        int regionWidth = getWidth();

        // Example: a 500 px view, 5 rows and 2 px dividers give (502 / 5) - 2 = 98 px per row.
        if (mLineHeight < 0){ //如果指定高度，则使用指定高度，根据是否有分隔线，计算合适的高度
			mLineHeight = (selfHeight + mSpliteLineHeight) / mDisplayItems - mSpliteLineHeight;
        }

        // Centres the row on first draw, or after setSelectItem resets this to -1.
        if (mCenterItemPos < 0) {
            mCenterItemPos = mLineHeight / 2;
        }

        canvas.save();

        mPaint.setColor(mSpliteLineColor);

        // Row-sized band around the midline, e.g. 201..299 for 500 px and 98 px rows; each divider
        // is drawn mSpliteLineHeight inside it.
        int first_split_line_pos = (selfHeight - mLineHeight) / 2;
        int second_split_line_pos = (selfHeight + mLineHeight) / 2;
        // the selected row's background, behind the centre row between the two dividers
        mForegroundDrawable.setBounds(0, first_split_line_pos, regionWidth, second_split_line_pos);
        mForegroundDrawable.draw(canvas);
        canvas.drawLine(0, first_split_line_pos + mSpliteLineHeight, regionWidth, first_split_line_pos + mSpliteLineHeight, mPaint);
		canvas.drawLine(0, second_split_line_pos - mSpliteLineHeight, regionWidth, second_split_line_pos - mSpliteLineHeight, mPaint);

        mPaint.setColor(mTextColor);

        //draw center content
        int center_bottom = selfHeight/2 - mCenterItemPos + mLineHeight;
        drawText(canvas, 0, center_bottom - mLineHeight, regionWidth, center_bottom, mItems.get(mSelectItem), 0xff333333);
        //draw above items
        drawUp(canvas, center_bottom - mLineHeight, regionWidth);
        //draw below items
        drawDown(canvas, center_bottom, regionWidth, selfHeight);
        canvas.restore();

        // Advances a fling or settle by one frame and requests another draw until the scroller
        // finishes.
        if (!mScroller.isFinished()) {
            //This is Fling action, going on
            mScroller.computeScrollOffset();
            int currY = mScroller.getCurrY();
            mScrollOffset = (int) (mLastMoveY - currY);
			newPosition(mScrollOffset, mLineHeight);
            invalidate();
            mLastMoveY = currY;
        } else if (mScroller.isFinished() && !mIsTouch){
            scrollToCenter();
            if (mToCenterDistance == 0 && mIsNeedCallback) {
                mIsNeedCallback = false;
                onSelected();
            }
        }

        if(Math.abs(mToCenterDistance-mLastMoveY)<=10) //结束转动，停止声音
            stopSound();
    }

    /**
     * Moves the content by offset pixels. It changes mSelectItem by whole rows, where each row
     * plus its divider is height + mSpliteLineHeight, and keeps the remainder in mCenterItemPos.
     * In non-cycle mode it clamps at the list ends and stops any fling.
     */
    private void newPosition(int offset, int height){
		int itemsCount = mItems.size();
    	if (offset > 0) { // drag down, means the content going to increase
			// Example with 98 px rows, 2 px dividers and mCenterItemPos 49: offset 30 gives 81 /
			// 100 = 0 rows, so mCenterItemPos becomes 19. Offset 60 gives 1 row back, and 60 - 49
			// = 11 leads to 98 - (9 % 100) = 89.
			int items_temp = (offset + height - mCenterItemPos + mSpliteLineHeight) / (mSpliteLineHeight+height);

    		if (!mIsCycle && mSelectItem-items_temp < 0) {
				mSelectItem = 0;
    			if (!mIsTouch && !mScroller.isFinished()) { // Force stop the fling action
    				mScroller.forceFinished(true);
    			}
    			return;
    		}
			mSelectItem = getItemIndex(-items_temp);
			if (offset - mCenterItemPos < 0) {
				mCenterItemPos -= offset;
			} else if (offset - mCenterItemPos == 0) {
				mCenterItemPos = height + mSpliteLineHeight;
			} else {
				mCenterItemPos = height - ((offset - mCenterItemPos - mSpliteLineHeight) % (height+mSpliteLineHeight));
			}
    	} else { // drag up, means the content going to decrease
			int temp_offset = -offset;
			// Example with mCenterItemPos 49: offset -30 gives 79 / 100 = 0 rows, and
			// mCenterItemPos rises to 79. Offset -60 gives 1 row forward and (60 - 49 - 2) % 100 =
			// 9.
			int items_temp = (temp_offset + mCenterItemPos) / (height+mSpliteLineHeight);

			if (!mIsCycle && mSelectItem + items_temp >= itemsCount) {
				mSelectItem = itemsCount-1;
				if (!mIsTouch && !mScroller.isFinished()) { // Force stop the fling action
					mScroller.forceFinished(true);
				}
				return;
			}

			mSelectItem = getItemIndex(items_temp);
			if (temp_offset - (height+mSpliteLineHeight-mCenterItemPos) < 0) {
				mCenterItemPos -= offset;
			} else {
				mCenterItemPos = ((temp_offset - (height - mCenterItemPos) - mSpliteLineHeight) % (height+mSpliteLineHeight));
			}
   		}
    }

    /**
     * Centres the text in the box: horizontally by its measured width, and vertically by its
     * bounds height. Subtracting mTextBounds.top, which is negative above the baseline, turns the
     * box top into a baseline.
     */
    private void drawText(Canvas canvas, int left, int top, int right, int bottom, String content, int color) {
        mPaint.getTextBounds(content, 0, content.length(), mTextBounds);
        mPaint.setTextSize(mTextSize);
        mPaint.setFlags(mFontFlags);
        mPaint.setColor(color);
        canvas.drawText(content,
        		left + (right - left - mTextBounds.width()) / 2,
        		top + (bottom - top - (mTextBounds.bottom - mTextBounds.top)) / 2 - mTextBounds.top, mPaint);
    }

    /**
     * Walks upward from the centre row's top, one divider plus one row at a time, using negative
     * offsets from the selection. A row is drawn only if it fits wholly below y = 0.
     */
    private void drawUp(Canvas canvas, int bottom, int length) {
    	int i = 0;
        while (bottom >= 0) {
			if (mSpliteLineHeight>0) bottom-=mSpliteLineHeight;
            i--;
            if (!mIsCycle && mSelectItem+i < 0) {
                break;
            }
			if (bottom-mLineHeight>0) {
				drawText(canvas, 0, bottom - mLineHeight, length, bottom, mItems.get(getItemIndex(i)), 0xff999999);
				bottom -= mLineHeight;
			}
        }
    }

    /**
     * Walks downward from the centre row's bottom with positive offsets, drawing only rows that
     * end above the view's bottom edge.
     */
    private void drawDown(Canvas canvas, int top, int length, int height) {
    	int i = 0;
        while (top <= height-mSpliteLineHeight) {
			if (mSpliteLineHeight>0) top+=mSpliteLineHeight;
            i++;
            if (!mIsCycle && mSelectItem + i >= mItems.size()) {
                break;
            }
			if (top+mLineHeight<height) {
				// Top and bottom are passed swapped, but drawText's centring still lands on the
				// same row centre: (top + L) + (-L - h) / 2 equals top + (L - h) / 2.
				drawText(canvas, 0, top + mLineHeight, length, top, mItems.get(getItemIndex(i)), 0xff999999);
				top += mLineHeight;
			}
        }
    }

    /**
     * Wraps selection plus offset into 0..size-1, so size must be non-zero. Example: size 5,
     * selection 1, offset -3 gives (1 - 3 + 5) % 5 = 3.
     */
    private int getItemIndex(int off_pos){ // get the item index with specified pos offset
    	int size = mItems.size();
    	return ((mSelectItem + off_pos % size) + size) % size; // constraint negative and overflow value
    }

    public int getSelectItem() {
        return mSelectItem;
    }

    /**
     * Resetting mCenterItemPos to -1 makes the next draw centre the new row. No onSelected event
     * is sent, since no touch armed the callback.
     */
    public boolean setSelectItem(int position) {
        int count = mItems.size();
        if (count == 0 || position < 0 || position >= count) {
            return false;
        }
        mSelectItem = position;
        mCenterItemPos = -1;
        invalidate();
        return true;

    }

    /// STOP SOUNT, RELEASE RESOURCES
    public void destroy() {
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In AT_MOST or EXACTLY mode the view takes the offered size; otherwise it falls back to
        // 500 px on that axis.
        int height = measureHeight(heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        int result = 500;
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        int result = 500;
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    //============= CALLBACK TO RN ===========

    public void onSelected(){
        // Sent to the view's React tag, so the manager's exported "onSelected" bubbling event
        // reaches the JS handler.
        WritableMap event = Arguments.createMap();
        event.putInt("selectedIndex", mSelectItem);
        event.putString("selectedString", mItems.get(mSelectItem));

        // Requires the view to have been created with a React context, as the manager does.
        ReactContext reactContext = (ReactContext)(getContext());
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(), "onSelected", event);
    }

}
