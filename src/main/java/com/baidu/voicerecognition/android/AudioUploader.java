/*
 * Streams recorded audio to a recognition server as chunks sent in multipart HTTP POSTs, and
 * reports network status and recognition results. Audio enters through onReceiveData and enqueue,
 * which turn it into messages for the synchronized handleMessage. There accumulate packs the bytes
 * into chunks of buffer size, and sendChunk starts one thread per chunk that runs upload and posts
 * the outcome back as another message. At most three uploads run at once; the rest wait in a queue
 * and start as earlier ones finish. Chunks in a session carry rising indices with the closing one
 * negated, and parseResponse keeps the closing reply's candidates for getResult.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioUploader extends DataUploader
{
  private static final String tag = AudioPostUploader.class.getSimpleName();
  /**
   * Chunks waiting for a free request slot, started in arrival order as uploads finish; emptied on
   * cancel.
   */
  private LinkedList<UploadChunk> pendingChunks = new LinkedList();
  /**
   * Chunks built in the current session: the next data chunk gets this plus one as index, and a
   * closing chunk gets its negative. Reset to zero when a turn ends with message 3.
   */
  private int chunkCount = 0;
  /**
   * Sixteen random decimal digits, sent as global_key with every chunk of the current session.
   */
  private String sessionId;
  /**
   * Session ids in order of use; getResult walks this list to join per-session pieces.
   */
  private ArrayList<String> sessionIds;
  private String deviceId;
  /**
   * Holds audio not yet sent. Its capacity sets the usual chunk size and also feeds the timeout
   * and the initial request size.
   */
  private ByteBuffer buffer;
  /**
   * corpus_no from the most recent parsed reply, returned as text by getResult.
   */
  private long corpusNo = 0L;
  /**
   * Uploads started and not yet reported back; handleMessage starts a new one only while this is
   * below three.
   */
  private int activeRequests = 0;
  /**
   * Once true, new audio is ignored, no chunk is sent and finished uploads report nothing.
   */
  boolean stopped = false;
  private Context context;
  private int product;
  private String serverUrl;
  private ArrayList<String> results = null;
  private String platform;
  private String statisticInfo;
  /**
   * Set by an end-of-input message; network finish is announced only after it.
   */
  private boolean endReceived = false;
  private ConnectManager connectManager;
  /**
   * Read once at construction. Without BufferConfig overrides it picks a 4096 or 2048 byte buffer
   * and a timeout factor of 1 or 3.
   */
  private boolean onWifi = false;
  private HashMap<String, String> pieces;

  AudioUploader(Context ctx, VoiceRecognitionConfig config) {
    this.connectManager = new ConnectManager(ctx);
    this.context = ctx;
    this.sessionId = generateSessionId();
    this.sessionIds = new ArrayList();
    this.sessionIds.add(this.sessionId);
    this.deviceId = DeviceIdentity.getDeviceId(this.context);
    this.results = new ArrayList();
    this.product = config.productId;
    this.serverUrl = config.serverUrl;
    this.platform = Utility.getPlatform();
    this.statisticInfo = config.statistics;
    // The network type must be known before allocateBuffer sizes the buffer from it.
    this.onWifi = isWifi(this.context);

    allocateBuffer();
  }

  /**
   * Each digit comes from nextInt(10), so an id is 16 characters of 0-9 and may start with zero.
   */
  public String generateSessionId() {
    Random random = new Random();
    StringBuffer buffer = new StringBuffer(16);

    for (int i = 0; i < 16; i++) {
      buffer.append(random.nextInt(10));
    }

    return buffer.toString();
  }

  /**
   * Synchronized because several upload threads may parse replies at once; it shares the lock with
   * handleMessage. A missing err_no reads as 0, and a missing idx falls back to the sent chunk's
   * index. Candidates replace results only for err_no 0 on a negative idx, which is the session's
   * closing chunk: idx -5 with items [a, b] leaves results [a, b]. The returned err_no becomes
   * upload's reason code.
   */
  private synchronized int parseResponse(String content, int index)
    throws JSONException
  {
    JSONObject root = new JSONObject(content);
    JSONObject result = root.getJSONObject("result");
    int errno = result.optInt("err_no");
    this.corpusNo = result.optLong("corpus_no");
    String error = result.optString("error");
    int respIdx = result.optInt("idx", index);
    String sn = result.optString("sn");
    if ((errno == 0) && (respIdx < 0)) {
      JSONObject content2 = root.getJSONObject("content");
      JSONArray items = content2.getJSONArray("item");
      int len = items.length();
      this.results.clear();
      for (int i = 0; i < len; i++) {
        String recog_result = items.getString(i);
        this.results.add(recog_result);
      }
    }

    return errno;
  }

  /**
   * A configured BufferConfig.connectionTimeout wins; otherwise the connect timeout is 6000 ms
   * plus a size term. Positive-index chunks use the full request length times the factor: 2500
   * bytes on Wi-Fi gives 8500 ms. Closing chunks use buffer capacity times the factor plus the
   * audio length: 2048 off Wi-Fi with 1000 audio bytes gives 13144 ms. The read timeout is twice
   * the connect timeout.
   */
  private ProxyHttpClient createClient(UploadChunk chunk, int dataLength)
  {
    ProxyHttpClient client = new ProxyHttpClient(this.context, this.connectManager);
    int speedKbps = this.onWifi ? 1 : 3;
    int timeoutMs;
    if (BufferConfig.connectionTimeout != -1) {
      timeoutMs = BufferConfig.connectionTimeout;
    }
    else
    {
      if (chunk.index > 0) {
        timeoutMs = 3000 + dataLength * speedKbps + 3000;
      }
      else {
        timeoutMs = 3000 + this.buffer.capacity() * speedKbps + chunk.dataLength() + 3000;
      }
    }

    int soTimeoutMs = 2 * timeoutMs;
    HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMs);
    HttpConnectionParams.setSoTimeout(client.getParams(), soTimeoutMs);
    return client;
  }

  private void notifyStatus(int status) {
    super.notifyNetworkStatus(status);
  }

  /**
   * Callers have already counted this chunk in activeRequests. Index 1 or -1 marks a session's
   * first request, which announces the network start.
   */
  private void sendChunk(final UploadChunk chunk) {
    if (this.stopped) {
      return;
    }

    if ((chunk.index == 1) || (chunk.index == -1))
    {
      notifyStatus(VoiceRecognitionClient.NETWORK_STATUS_START);
    }

    // A session whose only chunk is empty needs no request. A success result is fed straight back,
    // re-entering handleMessage on the same thread, which Java's reentrant monitor allows.
    if ((chunk.index == -1) && (chunk.data == null))
    {
      Message m = new Message();
      m.what = 2;
      m.arg1 = 0;
      m.arg2 = chunk.index;
      handleMessage(m);
    }
    else {
      // Each upload runs on its own thread. Its reason code, 0 on success, returns through message
      // 2 unless stop happened while it ran.
      Runnable run = new Runnable()
      {
        public void run() {
          int reason = upload(chunk);
          if (!AudioUploader.this.stopped) {
            Message m = new Message();
            m.what = 2;
            m.arg1 = reason;
            m.arg2 = chunk.index;
            handleMessage(m);
          }
        }
      };
      Thread thread = new Thread(run);
      thread.setName("PostDataThread");
      thread.start();
    }
  }

  /**
   * Every state change passes through here, synchronized so the caller and the upload threads see
   * consistent counters and queue. Message codes: 1 is audio data, 3 ends a turn and starts a new
   * session, 4 ends input, 2 is an upload result with the reason in arg1 and the chunk index in
   * arg2, and 5 is cancel.
   */
  private synchronized void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1:
      // Non-null only when the buffer overflows; otherwise the bytes stay buffered and nothing is
      // sent.
      byte[] newData = accumulate((byte[])msg.obj, false);

      if (newData != null) {
        this.chunkCount += 1;

        int myChunkCount = this.chunkCount;
        if (this.activeRequests < 3) {
          this.activeRequests += 1;
          sendChunk(new UploadChunk(newData, myChunkCount, this.sessionId));
        }
        else {
          this.pendingChunks.add(new UploadChunk(newData, myChunkCount, this.sessionId));
        }
      }

      break;
    case 3:
    case 4:
      // Set before the chunk is sent, since a lone empty last chunk succeeds at once.
      if (msg.what == 4) {
        this.endReceived = true;
      }
      // Flushes whatever is buffered plus this data. The result may be null when both are empty,
      // which still sends a closing chunk.
      byte[] lastData = accumulate((byte[])msg.obj, true);
      this.chunkCount += 1;
      // A negative index marks the session's closing chunk: after four data chunks this is -5.
      int newChunkCount = -this.chunkCount;
      if (this.activeRequests < 3) {
        this.activeRequests += 1;
        sendChunk(new UploadChunk(lastData, newChunkCount, this.sessionId));
      } else {
        this.pendingChunks.add(new UploadChunk(lastData, newChunkCount, this.sessionId));
      }

      // At a turn boundary the id is recorded and a fresh session starts, so the next data chunk
      // is index 1 again. Chunks already built keep the old id.
      if (msg.what == 3) {
        if (this.sessionIds == null) {
          this.sessionIds = new ArrayList();
        }
        this.sessionIds.add(this.sessionId);
        this.sessionId = generateSessionId();
        this.chunkCount = 0;
      }
      break;
    case 2:
      int reason = msg.arg1;
      int index = msg.arg2;
      if (reason == 0) {
        // activeRequests still counts this finished upload, so 1 means nothing else is in flight.
        // With an empty queue and end of input, this was the final upload.
        if ((this.endReceived) && (this.activeRequests == 1) && (this.pendingChunks.size() == 0))
        {
          notifyNetworkStatus(VoiceRecognitionClient.NETWORK_STATUS_FINISH);
        }
      }
      else {
        int code;
        // Maps server err_no values and upload's own -1001 (connection failure or stop) and -1002
        // (unparsable reply) to client error codes. Any other value, such as an HTTP status like
        // 500, reports a connect error.
        switch (reason) {
        case -1:
          code = VoiceRecognitionClient.ERROR_SERVER_RECOGNITION_TIMEOUT;
          break;
        case -2:
          code = VoiceRecognitionClient.ERROR_SERVER_SPEECH_TOO_SHORT;
          break;
        case -3:
          code = VoiceRecognitionClient.ERROR_SERVER_SPEECH_TOO_LONG;
          break;
        case -4:
          code = VoiceRecognitionClient.ERROR_SERVER_NO_RESULT_FINDED;
          break;
        case -5:
          code = VoiceRecognitionClient.ERROR_SERVER_SPEECH_SILENCE;
          break;
        case -6:
          code = VoiceRecognitionClient.ERROR_SERVER_DECODER_6;
          break;
        case -7:
          code = VoiceRecognitionClient.ERROR_SERVER_DECODER_7;
          break;
        case -8:
          code = VoiceRecognitionClient.ERROR_SERVER_DECODER_8;
          break;
        case -9:
          code = VoiceRecognitionClient.ERROR_SERVER_DECODER_9;
          break;
        case 1:
          code = VoiceRecognitionClient.ERROR_SERVER_PARAMETER_ERROR;
          break;
        case 2:
          code = VoiceRecognitionClient.ERROR_SERVER_RECOGNITION_ERROR;
          break;
        case 3:
          code = VoiceRecognitionClient.ERROR_SERVER_INTERNAL_ERROR;
          break;
        case 4:
          code = VoiceRecognitionClient.ERROR_SERVER_INVALID_APP_NAME;
          break;
        case -10:
          code = VoiceRecognitionClient.ERROR_SERVER_DECODER_10;
          break;
        case -11:
          code = VoiceRecognitionClient.ERROR_SERVER_FORMAT_UNKNOWN;
          break;
        case -1001:
          code = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
          break;
        case -1002:
          code = VoiceRecognitionClient.ERROR_NETWORK_PARSE_EERROR;
          break;
        default:
          code = VoiceRecognitionClient.ERROR_NETWORK_CONNECT_ERROR;
        }

        notifyStatus(code);
      }

      // Success or error releases a slot and starts a queued chunk.
      this.activeRequests -= 1;
      if ((this.activeRequests < 3) && (this.pendingChunks.size() > 0)) {
        UploadChunk chunk = this.pendingChunks.removeFirst();
        this.activeRequests += 1;
        sendChunk(chunk);
      }
      break;
    case 5:
      // Drops queued chunks only; running uploads finish, but their results are discarded because
      // stopped is already set.
      this.pendingChunks.clear();
    }
  }

  /**
   * endTurn takes precedence over last: both true gives message 4, only last gives 3, and neither
   * gives 1.
   */
  private void enqueue(byte[] data, boolean last, boolean endTurn)
  {
    if (this.stopped) {
      return;
    }

    if ((!endTurn) && (!last)) {
      Message m = new Message();
      m.what = 1;
      m.obj = data;
      handleMessage(m);
    }
    else if (endTurn) {
      Message m = new Message();
      m.what = 4;
      m.obj = data;
      handleMessage(m);
    }
    else if (last) {
      Message m = new Message();
      m.what = 3;
      m.obj = data;
      handleMessage(m);
    }
  }

  /**
   * True only when an active network exists and its type name is wifi in any letter case; with no
   * active network the result is false.
   */
  private static boolean isWifi(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo anInfo = cm.getActiveNetworkInfo();
    return (anInfo != null) && ("wifi".equals(anInfo.getTypeName().toLowerCase(Locale.US)));
  }

  /**
   * Non-last data is appended if it fits. If it fits only in an empty buffer, the buffered bytes
   * are returned and the data starts a fresh buffer. Data larger than the whole buffer is returned
   * after the buffered bytes, joined as for a last chunk. Example with capacity 2048: 1500
   * buffered, 1000 arrives, 1500 returned. For a last chunk, the buffer and data are joined,
   * giving null when both are empty.
   */
  private byte[] accumulate(byte[] data, boolean lastChunk)
  {
    byte[] tmp = null;
    int len;
    if (!lastChunk) {
      if (data != null) {
        int sp = this.buffer.remaining();
        len = data.length;

        // An exact fill also stays buffered, and the full buffer is handed out only when later
        // data no longer fits. With capacity 2048 filled exactly and 100 arriving, 2048 bytes are
        // returned and 100 stay buffered.
        if (len <= sp)
        {
          this.buffer.put(data);
        }
        else if (len <= this.buffer.capacity())
        {
          // With nothing buffered, null is returned and the data simply starts the buffer.
          if (this.buffer.position() > 0) {
            tmp = new byte[this.buffer.position()];
            // flip limits reading to the written bytes, and clear then resets the position for new
            // data.
            this.buffer.flip();
            this.buffer.get(tmp);
            this.buffer.clear();
          }
          this.buffer.put(data);
        }
        else {
          // Oversized data is flushed together with the buffer: capacity 2048, 500 buffered and
          // 3000 arriving returns 3500 bytes and leaves the buffer empty.
          tmp = accumulate(data, true);
        }
      }
    } else {
      // Total of buffered and new bytes; zero leaves tmp null.
      len = 0 + this.buffer.position();
      if (data != null) {
        len += data.length;
      }
      if (len > 0) {
        tmp = new byte[len];
        int count;
        if (this.buffer.position() > 0) {
          count = this.buffer.position();
          this.buffer.flip();
          this.buffer.get(tmp, 0, count);
          this.buffer.clear();
        }
        else {
          count = 0;
        }
        if (data != null) {
          System.arraycopy(data, 0, tmp, count, data.length);
        }
      }
    }
    return tmp;
  }

  private void allocateBuffer() {
    // -1 means no configured size, so the network type decides.
    if (BufferConfig.bufferSize == -1) {
      if (this.onWifi)
        this.buffer = ByteBuffer.allocate(4096);
      else
        this.buffer = ByteBuffer.allocate(2048);
    }
    else {
      this.buffer = ByteBuffer.allocate(BufferConfig.bufferSize);
    }
  }

  /**
   * Builds a multipart/form-data body of text fields followed by the audio, and posts it. Returns
   * 0 or another err_no from a 200 reply, or the HTTP status for any other reply. Returns -1002
   * when the reply is not the expected JSON, and -1001 for protocol or I/O failures or when
   * stopped before sending.
   */
  final int upload(UploadChunk chunk)
  {
    // This default stays when the request never completes.
    int result = -1001;

    String serverURL = this.serverUrl;
    int index = chunk.index;
    int byteBufferCapacity = this.buffer.capacity() * 2;
    // Twice the audio buffer is only the starting size; ByteArrayBuffer grows when appends exceed
    // it.
    ByteArrayBuffer toSend = new ByteArrayBuffer(byteBufferCapacity);
    toSend.clear();
    StringBuilder builder = new StringBuilder();
    Formatter fm = new Formatter(builder, Locale.US);
    // Each part opens with CRLF, then two dashes and the boundary declared in the content type
    // below.
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "identity", this.deviceId });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "idx", Integer.valueOf(index) });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "product", Integer.valueOf(this.product) });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "global_key", chunk.sessionId });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "return_type", "json" });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "protocol", Integer.valueOf(1) });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "version", "1.0.1.17" });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "app_name", this.context.getPackageName() });
    // Statistics go only with a session's first request.
    if (((index == 1) || (index == -1)) && (!TextUtils.isEmpty(this.statisticInfo)))
    {
      fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "statistic", this.statisticInfo });
    }

    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "platform", this.platform });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "encode", "utf-8" });
    // The audio part comes last, its raw bytes placed directly after this header.
    byte[] bytes = builder.append("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n").toString().getBytes();
    toSend.append(bytes, 0, bytes.length);
    if (chunk.data != null) {
      toSend.append(chunk.data, 0, chunk.data.length);
    }
    // Closing delimiter: the boundary followed by two dashes.
    byte[] tail = "\r\n----BD**VR++LIB--\r\n".getBytes();
    toSend.append(tail, 0, tail.length);
    ByteArrayEntity entity = new ByteArrayEntity(toSend.toByteArray());
    entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");

    int responseCode = 0;
    // Timeouts scale with the full body length, headers included.
    ProxyHttpClient httpClient = createClient(chunk, (int)entity.getContentLength());
    HttpPost post = new HttpPost(serverURL);
    post.setEntity(entity);
    // Checked again after building the request, so a stop during assembly skips the network call.
    if (this.stopped) {
      httpClient.close();
      return result;
    }
    try
    {
      HttpResponse resp = httpClient.execute(post);

      responseCode = resp.getStatusLine().getStatusCode();

      switch (responseCode) {
      case 200:
        String content = EntityUtils.toString(resp.getEntity(), "utf-8");
        result = parseResponse(content, index);
        break;
      default:
        result = responseCode;
      }
    } catch (JSONException e1) {
      Log.e(tag, "parse error", e1);
      result = -1002;
    }
    catch (ClientProtocolException e) {
      Log.e(tag, "ClientProtocolException", e);
    }
    catch (IOException e) {
      Log.e(tag, "IOException", e);
    } finally {
      // The client is closed on every path, including parse and network failures.
      httpClient.close();
    }

    return result;
  }

  /**
   * Runs only once. stopped is set before the queue is cleared, so racing upload threads drop
   * their results.
   */
  private void cancel() {
    if (!this.stopped) {
      this.stopped = true;
      Message m = new Message();
      m.what = 5;
      handleMessage(m);
    }
  }

  @Override
  public synchronized ResultHolder getResult()
  {
    // With per-session pieces present, results become one string that joins each session's piece
    // in session order, skipping sessions without one.
    if ((this.sessionIds != null) && (this.pieces != null)) {
      StringBuilder content = new StringBuilder();
      for (String sid : this.sessionIds) {
        String piece = this.pieces.get(sid);
        if (piece != null) {
          content.append(piece);
        }
      }
      this.results.clear();
      this.results.add(content.toString());
    }
    ResultHolder holder = new ResultHolder();
    // The holder gets the live list, so a later reply or call refills what it sees.
    holder.candidates = this.results;
    // corpus_no as decimal text; it is "0" before any reply.
    holder.text = ("" + this.corpusNo);
    return holder;
  }

  @Override
  public void onReceiveData(byte[] buffer, boolean new_turn, boolean end_turn)
  {
    // new_turn is passed as the last flag, so a new turn ends the current session with message 3.
    enqueue(buffer, new_turn, end_turn);
  }

  @Override
  public void stop()
  {
    cancel();
  }
}
