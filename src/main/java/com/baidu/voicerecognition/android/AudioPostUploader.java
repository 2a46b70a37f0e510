/*
 * Buffers recorded audio into fixed-size chunks, posts each chunk as a multipart HTTP request to a
 * speech recognition server, and collects the recognized text. Callers feed audio through
 * onReceiveData, which only posts messages. A single handler thread then runs dispatchMessage, the
 * only code that touches the buffer, chunk counter, active-upload count and pending queue. Each
 * chunk is uploaded on its own thread by uploadTask, and its outcome returns to the handler as a
 * completion message that frees a slot and starts the next queued chunk. Parsed results are shared
 * with getResult under the object's lock, and stop sets a cancel flag that silences later uploads
 * and callbacks.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import android.util.Log;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioPostUploader extends DataUploader {

    private static final String TAG = AudioPostUploader.class.getSimpleName();

    /**
     * Handler bound to the dedicated scheduling thread; every message posted here is processed in
     * order by dispatchMessage.
     */
    Handler handler;

    private ConnectManager connectManager;
    /**
     * 上传相关，检测上传状态。
     */
    private LinkedList<UploadTask> pendingTasks = new LinkedList<UploadTask>();
    /**
     * Per-session chunk counter, incremented before each chunk is created and reset to 0 when a
     * new session starts, so a session's first chunk is 1 and its last is sent as the negated
     * count.
     */
    private int chunkIndex = 0;
    /**
     * Uploads started whose completion message has not yet been handled; kept at most 3.
     */
    private int activeCount = 0;
    /**
     * Set once by abortUpload; checked before sending and by upload threads, which then post no
     * completion message.
     */
    boolean cancelled = false;

    private ArrayList<String> results = null;
    private HashMap resultMap;
    /**
     * Overwritten by every parsed response and returned as text by getResult.
     */
    private long corpusNo = 0;
    /**
     * Set when the final chunk has been queued; a later successful completion seen with one active
     * upload and an empty queue reports the finish status.
     */
    private boolean finished = false;

    /**
     * 识别请求相关。
     */
    private Context context;
    /**
     * Accumulates incoming audio until full; its capacity is the chunk size and also feeds the
     * timeouts and the request body's initial capacity.
     */
    private ByteBuffer buffer;
    private String sessionId;
    /**
     * Session ids whose results getResult merges, in the order the sessions ended.
     */
    private ArrayList<String> sessionIds;
    private String identity;
    private int product;
    private String serverUrl;
    private String platform;
    private String statistic;
    private HandlerThread handlerThread;
    private boolean wifiConnected = false;

    AudioPostUploader(Context context, VoiceRecognitionConfig config) {
        connectManager = new ConnectManager(context);
        // The scheduling thread must be started before its looper is taken for the handler, and
        // Wi-Fi state is read before allocateBuffer because the buffer size depends on it.
        handlerThread = new HandlerThread("PostDataSheduleThread");
        handlerThread.start();

        this.handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AudioPostUploader.this.dispatchMessage(msg);
            }
        };
        this.context = context;
        sessionId = generateSessionId();
        sessionIds = new ArrayList<String>();
        sessionIds.add(sessionId);
        identity = DeviceIdentity.getDeviceId(context);

        results = new ArrayList<String>();
        this.product = config.productId;
        this.serverUrl = config.serverUrl;
        this.platform = Utility.getPlatform();
        this.statistic = config.statistics;

        wifiConnected = isWifiConnected(context);
        allocateBuffer();
    }

    /**
     * 解析服务器返回的json数据
     */
    private synchronized int parseResponse(String resp, int chunkIndex) throws JSONException {
        JSONObject json = new JSONObject(resp);
        JSONObject resultObj = json.getJSONObject("result");
        int errNo = resultObj.optInt("err_no");
        corpusNo = resultObj.optLong("corpus_no");
        String error = resultObj.optString("error");
        int idx = resultObj.optInt("idx", chunkIndex);
        String sn = resultObj.optString("sn");

        if (errNo == 0 && idx < 0) { // 成功正常
            JSONArray array = json.getJSONObject("content").getJSONArray("item");
            int length = array.length();
            results.clear();
            for (int i = 0; i < length; i++) {
                String result = array.getString(i);
                results.add(result);
            }
        }
        return errNo;
    }

    /**
     * Timeouts scale with payload size and network type. A configured connectionTimeout wins;
     * otherwise a multiplier of 1 on Wi-Fi or 3 elsewhere applies to the body length for positive
     * indices, or to buffer capacity plus audio length for final chunks, and 6000 is added.
     * Example: Wi-Fi, index 2, a 4500-byte body gives connect 10500 and read 21000; a non-Wi-Fi
     * final chunk with capacity 2048 and 1000 audio bytes gives 3*2048+1000+6000 = 13144 connect
     * and 26288 read.
     */
    private ProxyHttpClient createHttpClient(UploadTask uploadTask, int contentLength) {
        ProxyHttpClient httpClient = new ProxyHttpClient(context, connectManager);

        int base = 3000;// 默认连接和等待时间为3s,
        int i = wifiConnected ? 1 : 3;

        int connectTimeout = 0;
        if (BufferConfig.connectionTimeout != -1) {
            connectTimeout = BufferConfig.connectionTimeout;
        } else if (uploadTask.index > 0) {
            connectTimeout = i * contentLength + base + base;
        } else {
            connectTimeout = i * buffer.capacity() + uploadTask.audioLength() + base + base;
        }

        int readTimeout = 2 * connectTimeout;

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectTimeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), readTimeout);

        return httpClient;
    }

    private void reportNetworkStatus(int error) {
        super.notifyNetworkStatus(error);
    }

    /**
     * Runs only on the handler thread. Codes: 1 a regular chunk, 3 the last chunk of a session
     * followed by a new session, 4 the last chunk overall, 5 cancel, 2 an upload completion
     * carrying the result code in arg1 and the chunk index in arg2.
     */
    private void dispatchMessage(Message msg) {
        int action = msg.what;
        byte[] data = (byte[]) msg.obj;

        switch (action) {
            case 1: // 普通数据包
                // A regular chunk yields data only when the buffer overflows; otherwise the audio
                // stays buffered and no task or index is consumed.
                byte[] newData = bufferChunk(data, false);
                if (newData != null) {
                    chunkIndex++;
                    final int index = chunkIndex;

                    if (activeCount < 3) {
                        activeCount++;
                        sendRequest(new UploadTask(newData, index, sessionId));
                    } else {
                        // 超过并发数
                        pendingTasks.add(new UploadTask(newData, index, sessionId));
                    }
                }
                break;

            case 5: // 取消
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    // quit is guarded by platform level; the pending queue is cleared either way,
                    // so nothing queued is sent.
                    handlerThread.quit();
                }
                pendingTasks.clear();
                break;

            case 3: // 结束当前会话并开始新会话
            case 4: { // 最后一个数据包
                // Flushes whatever is buffered plus this data; the result is null when both are
                // empty, which gives a task with no audio.
                byte[] newData2 = bufferChunk(data, true);
                chunkIndex++;
                // A negative index marks the session's last chunk for the server and for
                // parseResponse; after two regular chunks, for example, this sends index -3.
                final int index2 = -chunkIndex;
                if (activeCount < 3) {
                    activeCount++;
                    sendRequest(new UploadTask(newData2, index2, sessionId));
                } else {
                    // 超过并发数
                    pendingTasks.add(new UploadTask(newData2, index2, sessionId));
                }

                // The old session id is recorded before being replaced and the counter is reset,
                // so the new session's next regular chunk gets index 1. Tasks already built keep
                // the old id as their global key.
                if (action == 3) {
                    if (sessionIds == null) {
                        sessionIds = new ArrayList<String>();
                    }
                    sessionIds.add(sessionId);
                    sessionId = generateSessionId();
                    chunkIndex = 0;
                } else if (action == 4) {
                    finished = true;
                }
                break;
            }

            case 2: // 上传完成回调
                int stateCode = msg.arg1;
                // activeCount still includes the completing upload here, so a value of 1 means it
                // was the last one in flight.
                if (stateCode == 0) {
                    // 上传成功
                    if (finished && activeCount == 1 && pendingTasks.size() == 0) {
                        // 已调用PostFinish,且剩下最后一个包，又检查到队列为空，说明已经收到总结果
                        notifyNetworkStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
                    }
                } else {
                    // 将错误码转换为网络状态
                    int status;
                    // Server and local codes map to client error statuses; HTTP status codes from
                    // non-200 replies and any unknown value fall to the default connect error.
                    switch (stateCode) {
                        case -1002:
                            status = VoiceRecognitionClient.ERROR_NETWORK_PARSE_EERROR;
                            break;
                        case -1001:
                            status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
                            break;
                        case -11:
                            status = VoiceRecognitionClient.ERROR_SERVER_FORMAT_UNKNOWN;
                            break;
                        case -10:
                            status = VoiceRecognitionClient.ERROR_SERVER_DECODER_10;
                            break;
                        case -9:
                            status = VoiceRecognitionClient.ERROR_SERVER_DECODER_9;
                            break;
                        case -8:
                            status = VoiceRecognitionClient.ERROR_SERVER_DECODER_8;
                            break;
                        case -7:
                            status = VoiceRecognitionClient.ERROR_SERVER_DECODER_7;
                            break;
                        case -6:
                            status = VoiceRecognitionClient.ERROR_SERVER_DECODER_6;
                            break;
                        case -5:
                            status = VoiceRecognitionClient.ERROR_SERVER_SPEECH_SILENCE;
                            break;
                        case -4:
                            status = VoiceRecognitionClient.ERROR_SERVER_NO_RESULT_FINDED;
                            break;
                        case -3:
                            status = VoiceRecognitionClient.ERROR_SERVER_SPEECH_TOO_LONG;
                            break;
                        case -2:
                            status = VoiceRecognitionClient.ERROR_SERVER_SPEECH_TOO_SHORT;
                            break;
                        case -1:
                            status = VoiceRecognitionClient.ERROR_SERVER_RECOGNITION_TIMEOUT;
                            break;
                        case 1:
                            status = VoiceRecognitionClient.ERROR_SERVER_PARAMETER_ERROR;
                            break;
                        case 2:
                            status = VoiceRecognitionClient.ERROR_SERVER_RECOGNITION_ERROR;
                            break;
                        case 3:
                            status = VoiceRecognitionClient.ERROR_SERVER_INTERNAL_ERROR;
                            break;
                        case 4:
                            status = VoiceRecognitionClient.ERROR_SERVER_INVALID_APP_NAME;
                            break;
                        default:
                            status = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
                            break;
                    }
                    reportNetworkStatus(status);
                }

                // The decrement comes after the finish check above, which relies on the old count.
                activeCount--;

                // Success or failure frees one slot and starts the oldest queued chunk, keeping
                // upload order FIFO.
                if (activeCount < 3 && pendingTasks.size() > 0) {
                    // 有等待中的任务，继续发送请求
                    UploadTask pending = pendingTasks.removeFirst();
                    activeCount++;
                    sendRequest(pending);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the handler thread. Chunk index 1 or -1 is a session's first chunk, so it reports
     * the start status.
     */
    private void sendRequest(final UploadTask task) {
        if (cancelled) {
            return;
        }
        if (task.index == 1 || task.index == -1) {
            reportNetworkStatus(VoiceRecognitionClient.NETWORK_STATUS_START);
        }

        // A lone final chunk with no audio is not sent; a success completion is posted directly so
        // the slot is released and finish can still be reported.
        if (task.index == -1 && task.audio == null) {
            handler.obtainMessage(2, 0, task.index).sendToTarget();
        } else {
            // 新启用线程来发送任务
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The blocking upload runs off the handler thread; its result returns as
                    // message 2, so counters are only changed on the handler thread.
                    int i = uploadTask(task);
                    if (cancelled) {
                        return;
                    }
                    handler.obtainMessage(2, i, task.index).sendToTarget();
                }
            };
            Thread uploadThread = new Thread(runnable);
            uploadThread.setName("PostDataThread");
            uploadThread.start();
        }
    }

    /**
     * Translates the caller's flags into a message code; when both flags are set, the last-package
     * code 4 wins and no new session starts.
     */
    private void postData(byte[] data, boolean startWithArgs, boolean endWithArgs) {
        if (cancelled) {
            return;
        }

        if (endWithArgs || startWithArgs) {
            if (endWithArgs) {
                handler.obtainMessage(4, data).sendToTarget();
            } else if (startWithArgs) {
                handler.obtainMessage(3, data).sendToTarget();
            }
        } else {
            handler.obtainMessage(1, data).sendToTarget();
        }
    }

    /**
     * 上传音频流，格式：multipart form
     */
    final int uploadTask(UploadTask task) {
        int errCode = -1001;

        String postUrl = serverUrl;
        int idx = task.index;

        // This is only the initial capacity; the buffer grows if the body exceeds twice the chunk
        // size.
        int maxLen = 2 * buffer.capacity();
        ByteArrayBuffer bab = new ByteArrayBuffer(maxLen);
        bab.clear();

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.US);

        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "identity", identity);

        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "idx", idx);
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "product", product);
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "global_key", task.globalKey);

        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "return_type", "json");
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "protocol", 1);
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "version", "1.0.1.17");
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "app_name", this.context.getPackageName());

        // Statistics are sent only with a session's first chunk.
        if ((idx == 1) || (idx == -1)) {
            if (!TextUtils.isEmpty(statistic)) {
                formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                        "statistic", statistic);
            }
        }
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "platform", platform);
        formatter.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                "encode", "utf-8");

        formatter.format(
                "\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n");
        byte[] temp = sb.toString().getBytes();
        bab.append(temp, 0, temp.length);

        if (task.audio != null) {
            bab.append(task.audio, 0, task.audio.length);
        }
        temp = "\r\n----BD**VR++LIB--\r\n".getBytes();
        bab.append(temp, 0, temp.length);

        ByteArrayEntity postBody = new ByteArrayEntity(bab.toByteArray());
        // The declared boundary omits the two leading dashes that each delimiter line in the body
        // adds, as multipart framing requires.
        postBody.setContentType("multipart/form-data; boundary=--BD**VR++LIB");

        // The timeout uses the full body length, including the text fields, not just the audio.
        ProxyHttpClient client = createHttpClient(task, (int) postBody.getContentLength());

        HttpPost postMethod = new HttpPost(postUrl);
        postMethod.setEntity(postBody);
        // Checked again after building, so a cancellation during construction skips the network
        // call; the client is still closed.
        if (cancelled) {
            client.close();
            return errCode;
        }
        try {
            HttpResponse resp = client.execute(postMethod);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // 正常，有返回结果
                String content = EntityUtils.toString(resp.getEntity(), "utf-8");
                return parseResponse(content, idx);
            }
            return statusCode;
        } catch (JSONException e) {
            Log.d(TAG, "parse error", e);
            errCode = -1002;
        } catch (ClientProtocolException e) {
            Log.d(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
        } finally {
            // Closes the client on every path, including the early return of a parsed result.
            client.close();
        }
        return errCode;
    }

    /**
     * Read once, at construction; a missing active network counts as not Wi-Fi.
     */
    private static boolean isWifiConnected(Context context) {
        NetworkInfo net = ((ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return net != null && "wifi".equals(net.getTypeName().toLowerCase(Locale.US));
    }

    /**
     * 将接收到的语音数据包缓存成合适大小的包上传到服务器。
     */
    private byte[] bufferChunk(byte[] data, boolean isTail) {
        byte[] aggregated = null;
        if (!isTail) {
            if (data != null) {
                int remain = buffer.remaining();
                if (data.length <= remain) {
                    buffer.put(data);
                } else if (data.length <= buffer.capacity()) {
                    if (buffer.position() > 0) {
                        aggregated = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(aggregated);
                        buffer.clear();
                    }
                    buffer.put(data);
                } else {
                    // Too big to buffer: sent together with the audio buffered before it.
                    aggregated = bufferChunk(data, true);
                }
            }
        } else {
            // A tail concatenates buffered bytes, then data; with both empty nothing is allocated
            // and null is returned, and the buffer is left empty either way.
            int newPosition = 0 + buffer.position() + (data != null ? data.length : 0);
            if (newPosition > 0) {
                aggregated = new byte[newPosition];
                int index = 0;
                if (buffer.position() > 0) {
                    index = buffer.position();
                    buffer.flip();
                    buffer.get(aggregated, 0, index);
                    buffer.clear();
                }

                if (data != null) {
                    System.arraycopy(data, 0, aggregated, index, data.length);
                }
            }
        }

        return aggregated;
    }

    /**
     * The size comes from BufferConfig when set, else 4096 bytes on Wi-Fi and 2048 otherwise.
     */
    private void allocateBuffer() {
        // 缓存大小的控制
        if (BufferConfig.bufferSize != -1) {
            buffer = ByteBuffer.allocate(BufferConfig.bufferSize);
        } else {
            if (wifiConnected) {
                // wifi环境，缓存4k
                buffer = ByteBuffer.allocate(1024 << 2);
            } else {
                // 非wifi环境，缓存2k
                buffer = ByteBuffer.allocate(1024 << 1);
            }
        }
    }

    /**
     * Only the first call sets the flag and posts the cancel message; later calls return at once.
     */
    private void abortUpload() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        handler.obtainMessage(5).sendToTarget();
    }

    /**
     * Produces 16 random decimal digits, sent as the global_key form field that groups a session's
     * chunks.
     */
    public String generateSessionId() {
        Random random = new Random();
        StringBuffer sb = new StringBuffer(16);
        for (int i = 0; i < 16; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    @Override
    public synchronized ResultHolder getResult() {
        if (sessionIds != null && resultMap != null) {
            StringBuilder mergeResult = new StringBuilder();
            for (String sid : sessionIds) {
                String r = (String) resultMap.get(sid);
                if (r != null) {
                    mergeResult.append(r);
                }
            }
            results.clear();
            results.add(mergeResult.toString());
        }
        ResultHolder resultHolder = new ResultHolder();
        resultHolder.candidates = results;
        resultHolder.text = "" + this.corpusNo;

        return resultHolder;
    }

    @Override
    public void onReceiveData(byte[] data, boolean startAsNewPackage, boolean isLastPackage) {
        postData(data, startAsNewPackage, isLastPackage);
    }

    @Override
    public void stop() {
        // Cancels rather than flushing: audio still buffered and queued chunks are dropped.
        abortUpload();
    }
}
