/*
 * Holds one result's text and answer together with its title and footer views.
 */
package com.baidu.xiaozhi.model;

import android.view.View;

public class ResultViewHolder {
    public String text = "";
    public QAnswer answer = null;
    public View titleView = null;
    public View footerView = null;
}
