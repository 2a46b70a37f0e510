package com.baidu.http.request;

import java.util.ArrayList;

class ListenerList {

    final RequestConfig owner;
    private ArrayList items;

    ListenerList(RequestConfig owner)
    {
        this.owner = owner;
        this.items = new ArrayList();
    }

    /**
     * add call back
     * @param listener request call back
     * @return true: success false: failure
     */
    public synchronized boolean add(Listener listener)
    {
        // Null and entries equal to one already held are rejected, so each listener is registered
        // at most once.
        if (listener == null || this.items.contains(listener))
        {
            return false;
        }

        return this.items.add(listener);
    }

}
