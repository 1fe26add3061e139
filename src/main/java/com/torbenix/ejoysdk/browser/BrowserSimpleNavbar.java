package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbenix.ejoysdk.R;

/**
 * Default bar above the page: the page title and a close button on the right.
 */
public class BrowserSimpleNavbar extends LinearLayout implements BrowserNavbar {

    private final TextView titleView;
    private final ImageView closeButton;

    public BrowserSimpleNavbar(Activity activity, BrowserOption option) {
        super(activity);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = BrowserUtils.dp2px(activity, 10.0F);
        setPadding(padding, 0, padding, 0);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BrowserUtils.dp2px(activity, 44.0F)));

        titleView = new TextView(activity);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        closeButton = new ImageView(activity);
        closeButton.setImageResource(R.drawable.ejoysdk_webview_close);
        int size = BrowserUtils.dp2px(activity, 20.0F);
        addView(closeButton, size, size);
        showCloseBtn(!option.hideCloseBtn);
    }

    @Override
    public void setOnCloseButtonClickListener(OnClickListener onClickListener) {
        closeButton.setOnClickListener(onClickListener);
    }

    @Override
    public void showCloseBtn(boolean show) {
        closeButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
