/*
 * Wraps a platform AlertDialog whose window content is replaced by the custom_alert_dialog layout,
 * with setters that write straight into that layout's views.
 */
package com.renrovex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrovex.fatboy.R;

/**
 * An alert with a title, a message and up to two buttons. It shows itself when it is created; the
 * setters fill it in, and a button appears once it is set.
 */
public class CustomAlertDialog {
    private final AlertDialog mDialog;
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public CustomAlertDialog(Context context) {
        mDialog = new AlertDialog.Builder(context).create();
        // show() must come first: AlertDialog installs its own layout when first shown, which
        // would overwrite content set earlier and leave the findViewById lookups with nothing.
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.custom_alert_dialog);
        mTitleView = (TextView) window.findViewById(R.id.custom_alert_title);
        mMessageView = (TextView) window.findViewById(R.id.custom_alert_message);
        mPositiveButton = (Button) window.findViewById(R.id.custom_alert_positive);
        mNegativeButton = (Button) window.findViewById(R.id.custom_alert_negative);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }

    /**
     * Controls whether the Back key closes the dialog.
     */
    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        mPositiveButton.setText(text);
        // The listener replaces any earlier one and does not close the dialog; callers call
        // dismiss() themselves.
        mPositiveButton.setOnClickListener(listener);
        mPositiveButton.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(listener);
        mNegativeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the dialog; nothing in this class shows it again.
     */
    public void dismiss() {
        mDialog.dismiss();
    }
}
