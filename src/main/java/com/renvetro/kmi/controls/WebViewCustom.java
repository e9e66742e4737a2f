package com.renvetro.kmi.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its listener when the page has been scrolled to its end.
 */
public class WebViewCustom extends WebView {

    public interface ScrollListener {
        void onScrolledEnd();
    }

    private ScrollListener scrollListener = null;

    public WebViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The content height is in CSS pixels, the scroll position in screen pixels.
        float contentBottom = getContentHeight() * getResources().getDisplayMetrics().density;
        if (scrollListener != null && t + getHeight() >= (int) contentBottom) {
            scrollListener.onScrolledEnd();
        }
    }
}
