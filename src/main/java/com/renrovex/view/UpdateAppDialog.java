/*
 * Abstract, bottom-anchored update prompt built on AlertDialog. The constructor builds the two
 * title strings and trims the description; onCreate inflates the layout, fills the text views and
 * routes update button clicks to the subclass's btnOnClick. setUpdateBtnText and
 * setAddtionalDescription use views looked up in onCreate, so they need the dialog to have been
 * created first, for example after show(). The dialog cannot be cancelled by touch or back key,
 * and releasing back may instead send the user to the home screen.
 */
package com.renrovex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrovex.fatboy.R;

/**
 * 定义名称: UpdateAppDialog 功能描述: 软件更新提示框
 */
public abstract class UpdateAppDialog extends AlertDialog implements View.OnClickListener
{
    private String mUpdaterVersion = "发现新版本";
    private String mCurrentVersion = "你当前的版本";
    private String mUpdateDescription = "";
    public Boolean mIsAlowMoveToBackground = true;        //将应用程序退送到后台

    private TextView mUpdateVerView;
    private TextView mCurrentVerView;
    private TextView mUpdateDescriptionView;
    private TextView mAddtionalDescriptionView;
    private Button mForceUpdateBtn;

    protected UpdateAppDialog(Context context, String newVersion, String updateDescription, String currentVersion)
    {
        super(context);

        // The version is appended to the default prefix text, so the title reads prefix then
        // version; a null argument appends the text "null".
        mUpdaterVersion += newVersion;
        mCurrentVersion += currentVersion;
        mUpdateDescription = updateDescription;
        // Strips every trailing newline, so "fix\n\n" becomes "fix" and no blank lines pad the
        // bottom; a null description throws NullPointerException here.
        while (mUpdateDescription.endsWith("\n"))
        {
            mUpdateDescription = mUpdateDescription.substring(0, mUpdateDescription.length() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(super.getContext());
        View view = inflater.inflate(R.layout.update_app_dialog_layout, null);
        //设置内容
        setContentView(view);

        Window window = getWindow();
        // Pinned to the bottom at full screen width, with height following the content.
        window.setGravity(Gravity.BOTTOM);
        //设置window属性(设置背景透明)
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mUpdateVerView = (TextView) view.findViewById(R.id.newVersion_title);
        mCurrentVerView = (TextView) view.findViewById(R.id.currentVersion_title);
        mUpdateDescriptionView = (TextView) view.findViewById(R.id.newVersion_description);
        mAddtionalDescriptionView = (TextView) view.findViewById(R.id.addtional_description);
        // Posted so it runs after layout, when getLineCount reflects the wrapped text; fixing
        // lines and max lines to that count sizes the view to its content, and margins are
        // converted from sp with sp2px.
        mUpdateDescriptionView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mUpdateDescriptionView.setLines(mUpdateDescriptionView.getLineCount());
                mUpdateDescriptionView.setMaxLines(mUpdateDescriptionView.getLineCount());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(sp2px(getContext(),15), sp2px(getContext(),10), sp2px(getContext(),15), 0);
                mUpdateDescriptionView.setLayoutParams(lp);
            }
        });

        mUpdateVerView.setText(mUpdaterVersion);
        mCurrentVerView.setText(mCurrentVersion);
        mUpdateDescriptionView.setText(mUpdateDescription);
        // Lets the description scroll when its text is taller than the view.
        mUpdateDescriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

        mForceUpdateBtn = (Button) view.findViewById(R.id.update_btn);
        mForceUpdateBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every click is handed to the subclass, which decides what updating means.
                btnOnClick((Button)v);
            }
        });

        //设置点击背景是否返回
        setCanceledOnTouchOutside(false);
        //设置 返回按键是否可以点击
        setCancelable(false);
    }

    /**
     * 函数名称: 设置UpdateBtn 参数说明: text 按钮文字
     */
    public void setUpdateBtnText(String text)
    {
        // Null is treated as empty text; mForceUpdateBtn is only set in onCreate, so calling this
        // earlier throws NullPointerException.
        if (text == null)
        {
            text = "";
        }
        mForceUpdateBtn.setText(text);
    }

    /**
     * 函数名称: 设置补充描述TextView 参数说明: text 补充描述
     */
    public void setAddtionalDescription(String text)
    {
        // Null or empty text leaves the view as the layout defines it; only non-empty text is set
        // and made visible.
        if (text == null || text.length() == 0)
        {
            return;
        }

        mAddtionalDescriptionView.setText(text);
        mAddtionalDescriptionView.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds sp times scaledDensity to the nearest pixel, e.g. 15 sp at density 1.5 gives 22.5 +
     * 0.5 = 23 px.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public abstract void btnOnClick(Button btn);

    /**
     * Intentionally empty; the button uses its own anonymous listener instead.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // With the dialog not cancelable, back does not dismiss it; when the flag is true the
            // home screen is launched, and FLAG_ACTIVITY_NEW_TASK lets startActivity work even if
            // the context is not an Activity.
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
