/*
 * A ScrollView that forwards each size change to one optional OnSizeChangedListener after the
 * framework has handled it. Setting a new listener replaces the old one, and null removes it.
 */
package com.baidu.xiaozhi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AutoScrollView extends ScrollView {

    private OnSizeChangedListener sizeChangedListener = null;

    public AutoScrollView(Context context) {
        super(context);
    }

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The super call runs first, so the listener sees the view with its new size already
        // applied.
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != sizeChangedListener) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

}
