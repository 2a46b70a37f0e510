/*
 * Schedules requests. addRequest wraps each one in a RequestTask and either starts it or queues
 * it, depending on RequestConfig's active-task cap. The failure, success, finish and cancel
 * callbacks take the task off the active list and promote the oldest pending one. The manager
 * hears these events because ResponseDispatcher forwards them before calling the request's own
 * callbacks. The active and pending lists are reached from worker and timer threads; addRequest
 * and finishRequest are synchronized on the manager.
 */
package com.baidu.http.request;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;

public class RequestManager implements Listener, RequestCallback {

    private RequestContext context = null;
    private ArrayList activeTasks = null;
    private ArrayList pendingTasks = null;
    private ActionBroadcaster notifier = null;

    public RequestManager(RequestContext context)
    {
        this.activeTasks = new ArrayList();
        this.pendingTasks = new ArrayList();
        this.notifier = new ActionBroadcaster(this);
        this.context = context;
        // Registers with the config's listener list, which rejects null and duplicates.
        this.context.getConfig().addListener(this);
    }

    /**
     * Called only from finishRequest, under its lock. The oldest pending task is removed before it
     * is started, so a task whose start returns false is dropped rather than retried.
     */
    private boolean promotePending()
    {
        if(this.pendingTasks.size() > 0)
        {
            RequestTask task = (RequestTask)this.pendingTasks.remove(0);
            this.notifier.stopAll();
            if(task.start())
            {
                this.activeTasks.add(task);
                return true;
            }
        }

        return false;
    }

    private synchronized void finishRequest(Request request)
    {
        boolean dirty = false;

        // Matches tasks by identity on the Request. The loop breaks right after removing, so the
        // iterator is never advanced after the list changes.
        for(Iterator iter = this.activeTasks.iterator(); iter.hasNext(); )
        {
            RequestTask task = (RequestTask)iter.next();

            if(task.getRequest() == request)
            {
                this.activeTasks.remove(task);
                dirty = true;
                break;
            }
        }

        // Promotion runs only when a task was removed, so a repeated finish for the same request
        // does not start a second pending task.
        if(dirty)
        {
            this.promotePending();
            this.notifier.startAll();
        }
    }

    //<editor-fold  desc="request callback>
    @Override
    public void onFailure(Request request, Exception e)
    {
        this.finishRequest(request);
    }

    @Override
    public void onSuccess(Request request, HttpResponse response)
    {
        this.finishRequest(request);
    }

    /**
     * Data chunks change no scheduling state, so nothing happens here.
     */
    @Override
    public void onData(Request request, HttpResponse response, byte[] data)
    {

    }
    //</editor-fold>

    public synchronized boolean addRequest(Request request)
    {
        if(request == null)
        {
            return false;
        }

        // With a cap of 3 and 3 active, the new task is queued. Zero or less starts every request
        // at once.
        int limit = this.context.getConfig().getMaxActiveTasks();
        RequestTask task = new RequestTask(this.context, request);
        boolean result = false;

        if(limit > 0)
        {
            // Starts at once while fewer tasks than the cap are active. If start fails, nothing is
            // recorded and false is returned.
            if(limit > this.activeTasks.size())
            {
                if(task.start())
                {
                    this.activeTasks.add(task);
                    result = true;
                    this.notifier.startAll();
                }
            }
            else
            {
                // ArrayList.add returns true, so a queued task counts as accepted.
                result = this.pendingTasks.add(task);
                if(result)
                {
                    this.notifier.stopAll();
                }
            }
        }
        else if(task.start())
        {
            this.activeTasks.add(task);
            result = true;
            this.notifier.startAll();
        }

        return result;
    }

    //<editor-fold  desc="request callback>
    @Override
    public void onStart(Request request)
    {

    }

    /**
     * Reached when a worker is cancelled from outside. A request that is no longer active is
     * ignored by finishRequest.
     */
    @Override
    public void onFinish(Request request)
    {
        this.finishRequest(request);
    }

    @Override
    public void onCancel(Request request)
    {
        this.finishRequest(request);
    }
    //</editor-fold>

}
