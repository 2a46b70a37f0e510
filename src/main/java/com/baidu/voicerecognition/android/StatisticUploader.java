/*
 * Keeps daily usage statistics on local storage and posts them to a server. recordStatistic merges
 * key/value pairs into a JSON object under the current day in a write file. sendStoredStatistics
 * moves that file to a post file once it grows past 4096 bytes or its start time is a day old, and
 * starts a background thread. The thread compresses, Base64-encodes and uploads the post file,
 * deleting it only after HTTP 200. File names are MD5 hashes of fixed strings, and one shared
 * instance holds the product id and URL.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.android.common.security.Base64;
import com.baidu.android.common.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class StatisticUploader
{
  static final String POST_FILE_NAME = Util.toMd5("fileForPost".getBytes(), false);
  private static final String WRITE_FILE_NAME = Util.toMd5("fileForWrite".getBytes(), false);
  private static StatisticUploader instance;
  private int product = 1;
  private String url = Constants.backupUrl;

  private StatisticUploader() {
  }

  /**
   * The data and length arguments do not affect the result: the connect timeout is 30 s and the
   * read timeout 60 s.
   */
  private ProxyHttpClient createClient(byte[] data, int length, Context context) {
    ConnectManager connectManager = new ConnectManager(context);
    ProxyHttpClient client = new ProxyHttpClient(context, connectManager);
    HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);

    HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
    return client;
  }

  /**
   * Creates the shared instance on the first call; later calls return the same one.
   */
  public static StatisticUploader getInstance() {
    if (instance == null) {
      instance = new StatisticUploader();
    }
    return instance;
  }

  /**
   * Sends one multipart POST with identity, product and protocol fields, then the given bytes as
   * the content part. Returns true only on HTTP 200; any other status or a protocol or I/O failure
   * gives false, and the client is closed either way.
   */
  final boolean uploadData(byte[] recordBytes, Context ctx)
  {
    String serverURL = getUrl();
    String deviceId = DeviceIdentity.getDeviceId(ctx);
    // Starting capacity only; ByteArrayBuffer grows as needed.
    ByteArrayBuffer toSend = new ByteArrayBuffer(8192);
    toSend.clear();
    StringBuilder builder = new StringBuilder();
    Formatter fm = new Formatter(builder, Locale.US);
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "identity", deviceId });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "product", Integer.valueOf(this.product) });
    fm.format("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s", new Object[] { "protocol", Integer.valueOf(200) });
    byte[] bytes = builder.append("\r\n----BD**VR++LIB\r\nContent-Disposition: form-data; name=\"content\"; Content-Type: audio/x-wav\r\n\r\n").toString().getBytes();
    toSend.append(bytes, 0, bytes.length);
    if (recordBytes != null) {
      toSend.append(recordBytes, 0, recordBytes.length);
    }
    byte[] tail = "\r\n----BD**VR++LIB--\r\n".getBytes();
    toSend.append(tail, 0, tail.length);
    ByteArrayEntity entity = new ByteArrayEntity(toSend.toByteArray());
    entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");

    ProxyHttpClient httpClient = createClient(recordBytes, (int)entity.getContentLength(), ctx);
    HttpPost post = new HttpPost(serverURL);
    post.setEntity(entity);
    try {
      HttpResponse resp = httpClient.execute(post);
      if (resp.getStatusLine().getStatusCode() == 200) {
        String str = EntityUtils.toString(resp.getEntity(), "utf-8");
        return true;
      }
      return false;
    } catch (ClientProtocolException e) {
      return false;
    } catch (IOException e) {
      return false;
    } finally {
      httpClient.close();
    }
  }

  private int getMaxSize() {
    return 4096;
  }

  private void startPostThread(final Context context) {
    Runnable run = new Runnable()
    {
      public void run() {
        // Locking the instance keeps two post threads from reading, uploading and deleting the
        // post file at the same time.
        synchronized (StatisticUploader.this) {
          try {
            String content = FileUtils.readStringFromFile(context, StatisticUploader.POST_FILE_NAME);
            // Nothing is sent when the file content is empty.
            if (!TextUtils.isEmpty(content)) {
              byte[] bytes = content.getBytes("utf-8");
              bytes = ByteCompressor.compress(bytes);
              // overwrite the two leading header bytes of the compressed data
              bytes[0] = -123;
              bytes[1] = -117;
              String compressed = Base64.encode(bytes, "utf-8");
              // Removes every whitespace character, so the uploaded text has no spaces or line
              // breaks.
              Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
              Matcher matcher = pattern.matcher(compressed);
              compressed = matcher.replaceAll("");
              boolean success = StatisticUploader.this.uploadData(compressed.getBytes("utf-8"), context);
              // Deleted only after success; on failure the file stays for a later attempt.
              if (success)
                FileUtils.deleteFile(context, StatisticUploader.POST_FILE_NAME);
            }
          }
          catch (UnsupportedEncodingException e)
          {
          }
        }
      }
    };
    Thread thread = new Thread(run);
    thread.setName("PostStatisticThread");
    thread.start();
  }

  private String getUrl() {
    return this.url;
  }

  /**
   * One day in milliseconds.
   */
  private int getExpireInterval() {
    return 86400000;
  }

  public void setProduct(int product) {
    this.product = product;
  }

  /**
   * With no stored timestamp the current time is used, so the age reads as zero.
   */
  public void sendStoredStatistics(Context context)
  {
    long currentTime = System.currentTimeMillis();
    String str = SettingsStore.getString(context, Constants.timestampKey, currentTime + "");
    final long oldTime = Long.parseLong(str);
    long size = FileUtils.getFileSize(context, WRITE_FILE_NAME);
    // Collecting continues while the write file is at most 4096 bytes and either younger than a
    // day or empty; then only an existing post file is sent. For example, 5000 bytes rotates at
    // any age, 100 bytes rotates after two days, and an empty file does not rotate.
    if ((size <= getMaxSize()) && ((currentTime - oldTime < getExpireInterval()) || (size <= 0L))) {
      if (FileUtils.fileExists(context, POST_FILE_NAME))
        startPostThread(context);
    }
    else
    {
      // Any unsent earlier post file is replaced by the current write file.
      FileUtils.deleteFile(context, POST_FILE_NAME);
      FileUtils.renameFile(context, WRITE_FILE_NAME, POST_FILE_NAME);
      startPostThread(context);
    }
  }

  public void recordStatistic(Context context, String key, String value)
  {
    // A blank key or value is ignored.
    if ((TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value)))
    {
      return;
    }
    String str = FileUtils.readStringFromFile(context, WRITE_FILE_NAME);

    // Days are keyed by year-month-day without zero padding in GMT+8, so the day boundary follows
    // that zone, not the device's.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
    TimeZone timezone = TimeZone.getTimeZone("GMT+8");

    dateFormat.setTimeZone(timezone);
    Date time = new Date();
    String date = dateFormat.format(time);

    // For a fresh write file, start an empty days object and stamp its start time, which
    // sendStoredStatistics compares with the one-day limit.
    if (TextUtils.isEmpty(str)) {
      JSONObject obj = new JSONObject();
      try {
        obj.put("days", new JSONObject());
        str = obj.toString();
      }
      catch (JSONException localJSONException)
      {
      }
      SettingsStore.putString(context, Constants.timestampKey, time.getTime() + "");
    }

    try
    {
      JSONObject obj = new JSONObject(str);

      if (obj.has("days")) {
        JSONObject days = obj.getJSONObject("days");
        // A repeated key on the same day overwrites the earlier value.
        if (days.has(date)) {
          JSONObject dayObj = days.getJSONObject(date);
          dayObj.put(key, value);
        }
        else {
          JSONObject dayObj = new JSONObject();
          dayObj.put(key, value);
          days.put(date, dayObj);
        }
      }
      else {
        // Covers existing content that has no days object.
        JSONObject dayObj = new JSONObject();
        dayObj.put(key, value);
        JSONObject days = new JSONObject();
        days.put(date, dayObj);
        obj.put("days", days);
      }
      // The whole object is rewritten on each call; a JSON error skips the write.
      FileUtils.writeStringToFile(context, WRITE_FILE_NAME, obj.toString());
    }
    catch (JSONException localJSONException1)
    {
    }
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public void clearStatistics(Context context) {
    FileUtils.deleteFile(context, POST_FILE_NAME);
    FileUtils.deleteFile(context, WRITE_FILE_NAME);
  }
}
