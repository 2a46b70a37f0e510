/*
 * Runs one Request on its own WorkerThread. start creates and starts the thread, which calls
 * executeRequest to build a DefaultHttpClient from RequestConfig settings and execute the request,
 * then calls readResponse to stream the body when the request asks for it. The dispatcher forwards
 * each event to the RequestManager and to the request's callbacks. httpClient is kept so that
 * WorkerThread.cancel can shut down its connections.
 */
package com.baidu.http.request;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class RequestTask {

    Request request = null;
    RequestContext context = null;

    ResponseDispatcher dispatcher = null;
    WorkerThread worker = null;
    /**
     * Set only inside executeRequest, so it stays null until the worker reaches that point;
     * shutdownClient checks for this.
     */
    AbstractHttpClient httpClient = null;

    public RequestTask(RequestContext context, Request request)
    {
        if(context == null || request == null)
        {
            throw new IllegalArgumentException("params cannot be null");
        }

        this.request = request;
        this.context = context;
        // Built once per task; it captures the request for every later notification.
        this.dispatcher = new ResponseDispatcher(this, this.request);
    }

    /**
     * Reads until end of stream or until the worker is cancelled; a cancel is noticed only after
     * the next read returns. The stream is closed either way, and an IOException propagates to
     * WorkerThread, which reports it as a failure.
     */
    final void readResponse(WorkerThread worker, HttpResponse response,int bufferSize) throws IOException {
        InputStream inputStream = null;
        try {

            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // Each chunk is a copy of the bytes that one read returned.
            byte[] tmp = new byte[this.request.getBufferSize()];
            int count;
            while ((count = inputStream.read(tmp)) != -1) {
                if(worker != null && worker.isCancelled())
                {
                    break;
                }
                // With a 4096-byte buffer and a read that returns 1000 bytes, onData receives a
                // 1000-byte array.
                this.dispatcher.notifyData(response, Arrays.copyOf(tmp, count));
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public Request getRequest()
    {
        return this.request;
    }

    /**
     * Returns false only for a null request, which the constructor already rules out. Each call
     * creates a new worker and overwrites the previous reference.
     */
    public boolean start()
    {
        if(this.request == null)
        {
            return false;
        }

        this.worker = new WorkerThread(this);
        this.worker.start();

        return true;
    }

    protected HttpResponse executeRequest() throws IOException
    {
        //Prepare http Parameters
        HttpParams httpParams = new BasicHttpParams();
        // Timeouts are in milliseconds; the defaults give 30 seconds both for connecting and for
        // socket reads.
        HttpProtocolParams.setVersion(httpParams, this.context.getConfig().getVersion());
        HttpProtocolParams.setContentCharset(httpParams, this.context.getConfig().getCharset());
        HttpProtocolParams.setUseExpectContinue(httpParams, this.context.getConfig().isExpectContinue());
        HttpConnectionParams.setConnectionTimeout(httpParams, this.context.getConfig().getConnectTimeout());
        HttpConnectionParams.setSoTimeout(httpParams, this.context.getConfig().getSocketTimeout());

        // Runs after the values above are set, so any value it also sets replaces the one above.
        HttpParamsConfigurator.configure(this.context.getAndroidContext(),httpParams);

        //Prepare Http Client
        this.httpClient = new DefaultHttpClient(httpParams);
        //Called before this request
        this.request.onPrepare(httpClient);
        //Execute Request
        HttpResponse response = this.httpClient.execute(this.request.createHttpRequest());
        //Called after this request
        this.request.onExecute(httpClient);

        return response;
    }

}
