/*
 * Delivers one request's lifecycle events. When delegate is true, each notify method first passes
 * the event to the RequestManager from the task's context so it can update scheduling, then calls
 * every callback registered on the request, in registration order. Calls run on whichever thread
 * invokes them: the worker thread, the timeout timer thread, or an outside caller of cancel.
 * notifyData takes no delegate flag and reaches only the request's callbacks.
 */
package com.baidu.http.request;

import java.util.List;

import org.apache.http.HttpResponse;

class ResponseDispatcher {

    final RequestTask task;
    private Request request;

    public ResponseDispatcher(RequestTask task, Request request)
    {
        this.task = task;
        this.request = request;
    }

    void notifyFailure(Exception e, boolean delegate)
    {
        // Without a request nothing is sent, not even to the manager.
        if (this.request != null)
        {
            if (delegate)
            {
                // The manager goes first, so the task has already left the active list, and a
                // pending task may have started, before the callbacks run.
                this.task.context.getManager().onFailure(this.request, e);
            }

            // The cast holds because Request.addListener accepts only RequestCallback. The list
            // is copy-on-write, so a callback may remove itself while being notified.
            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                callback.onFailure(this.request, e);
            }
        }
    }

    void notifySuccess(HttpResponse response, boolean delegate)
    {
        if (this.request != null)
        {
            if (delegate)
            {
                this.task.context.getManager().onSuccess(this.request, response);
            }

            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                callback.onSuccess(this.request, response);
            }
        }
    }

    void notifyData(HttpResponse response, byte[] data)
    {
        if (this.request != null)
        {
            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                // Called once per chunk read, on the worker thread, before notifySuccess.
                callback.onData(this.request, response, data);
            }
        }
    }

    void notifyStart(boolean delegate)
    {
        if (this.request != null)
        {
            if (delegate)
            {
                // The manager's onStart does nothing, so delegating here changes no scheduling
                // state.
                this.task.context.getManager().onStart(this.request);
            }
            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                callback.onStart(this.request);
            }
        }
    }

    void notifyFinish(boolean delegate)
    {
        if (this.request != null)
        {
            if (delegate)
            {
                // Used when the worker is cancelled from outside; the manager drops the task just
                // as it does on success.
                this.task.context.getManager().onFinish(request);
            }
            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                callback.onFinish(this.request);
            }
        }
    }

    void notifyCancel(boolean delegate)
    {
        if (this.request != null)
        {
            if (delegate)
            {
                // On timeout, this is sent from the timer thread while it holds the worker's lock.
                this.task.context.getManager().onCancel(this.request);
            }
            for (RequestCallback callback : (List<RequestCallback>)
                    this.request.getListeners())
            {
                callback.onCancel(this.request);
            }
        }
    }

}
