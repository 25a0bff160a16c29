/*
 * Abstract, non-cancelable prompt built on AlertDialog. The constructor only stores the button
 * mode, title, content and progress flag; onCreate inflates the layout, finds the views, routes
 * all three buttons to the subclass's btnClickCallBack and then calls updateView to apply the
 * stored flags. Single mode shows a one-button row, otherwise an OK/cancel row is shown. The
 * getters expose views so callers can customise them, but they return null before onCreate has
 * run.
 */
package com.renrovex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrovex.fatboy.R;

/**
 * 定义名称: commonPopupView 功能描述: 通用的弹出框
 */
public abstract class commonPopupView extends AlertDialog implements View.OnClickListener
{
    private Boolean mSingle = false;
    private Boolean mShowProgressBar = false;
    private String mTitle = "";
    private String mContent = "";
    public Boolean mIsAlowMoveToBackground = true;        //将应用程序退送到后台

    private TextView mTitleView;
    private TextView mContentView;
    private TextView mDescriptionView;
    private ProgressBar mProgressBar;
    private LinearLayout mPopupHandleGroup;
    private LinearLayout mPopupHandleSingle;
    private Button mOkBtn;
    private Button mCancelBtn;
    private Button mSingleOkBtn;

    protected commonPopupView(Context context,  Boolean isSingle, String title, String content, Boolean isShowProgressBar)
    {
        super(context);

        mSingle = isSingle;
        mTitle = title;
        mContent = content;
        // isSingle and isShowProgressBar must be non-null, since updateView unboxes them in its
        // conditions.
        mShowProgressBar = isShowProgressBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(super.getContext());
        View view = inflater.inflate(R.layout.common_popup_view, null);
        //设置内容
        setContentView(view);

        //获取控件
        mTitleView = (TextView) view.findViewById(R.id.popup_title);
        mContentView = (TextView) view.findViewById(R.id.popup_content);
        mProgressBar = (ProgressBar) view.findViewById(R.id.popup_progress);
        mDescriptionView = (TextView) view.findViewById(R.id.popup_description);

        mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Content is always set here; the title is set in updateView and only when non-empty.
        mContentView.setText(mContent);
        //设置点击背景是否返回
        setCanceledOnTouchOutside(false);
        //设置 返回按键是否可以点击
        setCancelable(false);

        // These use the dialog's findViewById, which works only because setContentView has already
        // run above.
        mPopupHandleGroup = (LinearLayout) findViewById(R.id.popup_handle_group);
        mPopupHandleSingle = (LinearLayout) findViewById(R.id.popup_handle_single);
        mOkBtn = (Button) view.findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three buttons reach the same callback, which can tell them apart by
                // comparing with getOkBtn, getCancelBtn or getSingleOkBtn.
                btnClickCallBack((Button) v);
            }
        });

        mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                btnClickCallBack((Button) v);
            }
        });

        mSingleOkBtn = (Button) view.findViewById(R.id.single_ok_btn);
        mSingleOkBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                btnClickCallBack((Button) v);
            }
        });

        // Applies the constructor's flags once every view reference is available.
        updateView();
    }

    private void updateView()
    {
        // Exactly one of the two button rows is visible at a time.
        if (mSingle)
        {
            mPopupHandleSingle.setVisibility(View.VISIBLE);
            mPopupHandleGroup.setVisibility(View.GONE);
        }
        else
        {
            mPopupHandleGroup.setVisibility(View.VISIBLE);
            mPopupHandleSingle.setVisibility(View.GONE);
        }

        if (mShowProgressBar)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            mProgressBar.setVisibility(View.GONE);
        }

        // A null or empty title leaves whatever text the layout gives the title view.
        if (mTitle != null && mTitle.length() != 0)
        {
            mTitleView.setText(mTitle);
        }
    }

    /**
     * Reapplies all flags through updateView, which touches views, so calling this before onCreate
     * throws NullPointerException.
     */
    public void setSingle(Boolean single)
    {
        mSingle = single;
        updateView();
    }

    /**
     * Returns null until onCreate has looked up the view.
     */
    public TextView getContentView()
    {
        return mContentView;
    }

    public ProgressBar getProgressBar()
    {
        return mProgressBar;
    }

    public TextView getDescriptionView()
    {
        return mDescriptionView;
    }

    public Button getCancelBtn()
    {
        return mCancelBtn;
    }

    public Button getOkBtn()
    {
        return mOkBtn;
    }

    public Button getSingleOkBtn()
    {
        return mSingleOkBtn;
    }

    @Override
    public void onClick(View v) {}

    public abstract void btnClickCallBack(Button btn);

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back does not dismiss this dialog; when the flag is true the home screen is launched
            // in a new task instead.
            case KeyEvent.KEYCODE_BACK:
                if (mIsAlowMoveToBackground)
                {
                    Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
                    mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                    getContext().startActivity(mHomeIntent);
                }
                break;
            default:
                break;
        }

        // The superclass still processes every key release, including back.
        return super.onKeyUp(keyCode, event);
    }
}
