/*
 * Reports usage events to the stats endpoint. Each report method builds a new StatRequest, sets an
 * action name and any parameters, and adds it to the shared request queue. The calls do not wait,
 * and all except reportInstall attach no listener, so results and failures are not seen here. One
 * instance per process keeps the context passed on first use.
 */
package com.baidu.xiaozhi.service;

import android.content.Context;

import com.baidu.http.request.RequestCallback;
import com.baidu.xiaozhi.request.RequestQueueProvider;
import com.baidu.xiaozhi.request.StatRequest;
import com.baidu.xiaozhi.config.ChannelManager;

/**
 * 问答数据统计上报
 */
public class StatsReporter {
    
    private final boolean enabled = true;
    
    private Context context = null;
    
    /**
     * Created lazily by getInstance; later calls return it unchanged and ignore their context
     * argument.
     */
    private static StatsReporter instance = null;
    
    /**
     * 构造函数
     * @param mContext
     */
    private StatsReporter(Context mContext) {
        
        this.context = mContext;
    }

    /**
     * 获取数据统计模块的实例
     * @return
     */
    public static synchronized StatsReporter getInstance(Context mContext) {
        
        // The method is synchronized, so concurrent first calls still build only one instance.
        if (instance == null) {
            instance = new StatsReporter(mContext);
        }
        
        return instance;
    }
    
    /**
     * 上报app启动事件
     */
    public void reportStart() {
        
        StatRequest request = new StatRequest();
        request.setAction("start");
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报app安装事件
     */
    public void reportInstall(RequestCallback requestCallback) {
        
        StatRequest request = new StatRequest();
        request.setAction("install");
        
        /*
         * 获取渠道号
         */
        ChannelManager apkChannelManager = ChannelManager.getInstance(context);
        // The channel id from ChannelManager is sent unchanged as the install event's channel
        // parameter.
        String channelId = apkChannelManager.getChannel();
        
        request.addParam("channel", channelId);
        // The caller's listener is the only one on this request, so it alone sees the outcome of
        // the install report.
        request.addListener(requestCallback);
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报问答事件
     * 记录用户查询信息
     */
    public void reportQuery(String query) {
        
        StatRequest request = new StatRequest();
        request.setAction("good");
        // The raw query text is sent with action "good", as one request per call.
        request.addParam("query", query);
        
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报机器说话事件
     */
    public void reportSpeak(boolean muted) {
        
        StatRequest request = new StatRequest();
        request.setAction("speak");
        
        // sound is 0 when muted and 1 otherwise.
        int speakFrom = 1;
        if (muted) {
            speakFrom = 0;
        }
        
        // Concatenation turns the int into the string that the request parameter takes.
        request.addParam("sound", speakFrom + "");
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报用户按下语音按钮事件
     */
    public void reportVoiceButton() {
        
        StatRequest request = new StatRequest();
        request.setAction("voice_button");
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报语音识别
     */
    public void reportVoiceInput(boolean isSuccess) {
        
        StatRequest request = new StatRequest();
        request.setAction("voice_input");
        // A successful recognition sends success=1, and a failed one sends success=0.
        request.addParam("success", isSuccess ? "1":"0");
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
    
    /**
     * 上报用户按下文字按钮事件
     */
    public void reportTextButton() {
        
        StatRequest request = new StatRequest();
        request.setAction("text_button");
        RequestQueueProvider.getInstance(context).getManager().addRequest(request);       // 执行请求
    }
}
