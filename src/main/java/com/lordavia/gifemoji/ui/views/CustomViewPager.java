/*
 * A ViewPager whose scrolling is blocked unless allowed: scrollTo passes through only while
 * scanScroll is true or a smooth page change is running. setCurrentItem enables scrolling just for
 * its own call, so pages can still be changed in code when swiping is off.
 */
package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean scanScroll = false;
    /**
     * True from a smooth setCurrentItem until the next touch, so its animation can scroll.
     */
    private boolean smoothScrolling = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scanScroll || smoothScrolling) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        scanScroll = true;
        smoothScrolling = smoothScroll;
        super.setCurrentItem(item, smoothScroll);
        // Reset after the call. A smooth change keeps scrolling through smoothScrolling, which the
        // next intercepted touch clears.
        scanScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        smoothScrolling = false;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 是否允许页面滚动
     */
    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }
}
