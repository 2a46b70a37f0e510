/*
 * One upload unit: audio bytes (possibly null), an index that is negative for a session's closing
 * chunk, and the session id.
 */
package com.baidu.voicerecognition.android;

class UploadChunk
{
  byte[] data = null;

  int index = 0;

  String sessionId = "";

  public UploadChunk(byte[] data, int index, String sessionId) {
    this.data = data;
    this.index = index;
    this.sessionId = sessionId;
  }

  public int dataLength() {
    return this.data == null ? 0 : this.data.length;
  }
}
