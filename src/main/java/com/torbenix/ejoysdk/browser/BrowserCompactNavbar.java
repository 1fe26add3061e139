/*
 * Horizontal bar holding only an optional close button, created lazily the first time it must be
 * shown. The click listener is stored so it can be attached whenever the button is created later,
 * and hiding only changes visibility once the button exists.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torbenix.ejoysdk.R;

public class BrowserCompactNavbar extends LinearLayout implements BrowserNavbar {

    private OnClickListener onClickListener;
    private ImageView closeButton = null;

    public BrowserCompactNavbar(Activity activity, BrowserOption option) {
        super(activity);
        initSelf();
        // A null option, or one without hide_close_btn set, shows the button.
        showCloseBtn(option == null || !option.hideCloseBtn);
    }

    private void initSelf() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initCloseButton(){
        closeButton = new ImageView(this.getContext());
        closeButton.setImageResource(R.drawable.ejoysdk_webview_close);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 20 dp converted to pixels; the size passed to addView replaces the wrap-content params
        // set just above.
        int size = BrowserUtils.dp2px(this.getContext(), 20);
        this.addView(closeButton, size, size);
    }

    @Override
    public void setOnCloseButtonClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (closeButton != null)
            closeButton.setOnClickListener(onClickListener);
    }

    @Override
    public void showCloseBtn(boolean show) {
        if (show) {
            // Created on first show, then given any listener stored earlier, because
            // setOnCloseButtonClickListener may have run before the button existed.
            if (closeButton == null) {
                initCloseButton();
                closeButton.setOnClickListener(onClickListener);
            }
            closeButton.setVisibility(VISIBLE);
        } else {
            if (closeButton != null)
                closeButton.setVisibility(GONE);
        }
    }

    /**
     * This bar shows no title, so the value is ignored.
     */
    @Override
    public void setTitle(String title) {

    }
}
