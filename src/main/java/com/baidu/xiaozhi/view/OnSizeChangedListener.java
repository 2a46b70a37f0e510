/*
 * Callback that receives a view's new and previous width and height.
 */
package com.baidu.xiaozhi.view;

public interface OnSizeChangedListener {

    public void onSizeChanged(int w, int h, int oldw, int oldh);
    
}
