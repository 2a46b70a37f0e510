/*
 * Thread that runs a RequestTask. It sends start, executes the request under a TimeoutWatchdog,
 * streams the body if asked, and sends success unless a failure or cancel intervened. The volatile
 * cancelled flag is shared with the timeout timer and outside callers. cancel sets it once under
 * the thread's lock, shuts down the HTTP client to break off blocking I/O, and stops the watchdog.
 */
package com.baidu.http.request;

import org.apache.http.HttpResponse;

class WorkerThread extends Thread {

    final RequestTask task;
    private TimeoutWatchdog watchdog;
    private volatile boolean cancelled = false;

    public WorkerThread(RequestTask task)
    {
        this.task = task;
    }

    public void shutdownClient()
    {
        if(this.task.httpClient != null)
        {
            this.task.httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * When fromOuter is true, this sends finish through the dispatcher; the timeout path passes
     * false and sends cancel itself.
     */
    public synchronized void cancel(boolean fromOuter)
    {
        if(!this.isCancelled())
        {
            this.cancelled = true;

            this.shutdownClient();
            if(watchdog != null)
            {
                watchdog.cancel();
            }

            if(fromOuter)//handle cancel from outer
            {
                this.task.dispatcher.notifyFinish(true);
            }

        }

    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    @Override
    public void run()
    {
        if(!this.isCancelled())
        {
            this.task.dispatcher.notifyStart(true);
        }

        HttpResponse response = null;

        // Created after start is sent, so the timeout covers only execution. A cancel arriving
        // before this point finds no watchdog to stop.
        this.watchdog = new TimeoutWatchdog(task, task.context.getConfig());
        try
        {
            response = task.executeRequest();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();

            if(!this.isCancelled())
            {
                this.task.dispatcher.notifyFailure(e1, true);
            }
        }

        // Stopped once execution returns or fails, so reading the body runs without this timeout.
        this.watchdog.cancel();

        // The body is streamed to onData only when the request reports isStreaming.
        if(task.request.isStreaming() && !this.isCancelled()) {
            try {
                task.readResponse(this,response,task.request.getBufferSize());
            } catch (Exception e2) {
                if(!this.isCancelled())
                {
                    this.task.dispatcher.notifyFailure(e2, true);
                }
                // Clearing the response keeps a success from following the failure.
                response = null;
            }
        }

        // A null response means execution or reading failed; a cancel during either also
        // suppresses success.
        if(response != null && !this.isCancelled())
        {
            this.task.dispatcher.notifySuccess(response, true);
        }

    }

}
