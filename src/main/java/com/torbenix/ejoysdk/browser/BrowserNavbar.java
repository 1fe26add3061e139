package com.torbenix.ejoysdk.browser;

import android.view.View;

/**
 * Bar above the page holding the close button and, in some forms, the title.
 */
public interface BrowserNavbar {
    void setOnCloseButtonClickListener(View.OnClickListener listener);

    void showCloseBtn(boolean show);

    void setTitle(String title);
}
