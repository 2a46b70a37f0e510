/*
 * Fans start and stop calls out to a list of Lifecycle objects, in list order. RequestManager
 * calls startAll after a task becomes active, and stopAll when a task is queued or promoted.
 */
package com.baidu.http.request;

import java.util.ArrayList;

class ActionBroadcaster {

    final RequestManager manager;
    private ArrayList lifecycles;

    ActionBroadcaster (RequestManager manager)
    {
        this.manager = manager;
        this.lifecycles = new ArrayList();
    }

    void startAll()
    {
        for(Lifecycle lifecycle : (ArrayList<Lifecycle>)this.lifecycles)
        {
            lifecycle.start();
        }
    }

    void stopAll()
    {
        for(Lifecycle lifecycle : (ArrayList<Lifecycle>)this.lifecycles)
        {
            lifecycle.stop();
        }
    }


}
