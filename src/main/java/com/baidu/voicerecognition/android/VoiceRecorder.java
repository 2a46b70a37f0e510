/*
 * Owns one AudioRecord and the stop state shared between the caller and its VoiceRecordThread.
 * startRecording sets the recording flag and starts the thread, which builds the AudioRecord
 * through initAudioRecord and polls getAvailableSize on each turn. stopRecording(true) stops and
 * releases the AudioRecord at once, while stopRecording(false) only stamps the stop time so the
 * thread can read the samples captured up to it. The synchronized methods guard recording, stopped
 * and stopTime, which both threads touch.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.FileOutputStream;
import java.nio.ShortBuffer;

/**
 * @fileName: VoiceRecorder.java
 * @Description: 语音录音类
 */
class VoiceRecorder {

    private Context context;

    VoiceRecorderListener listener;

    VoiceRecognitionConfig config;

    AudioRecord audioRecord;

    /**
     * True from startRecording until stopRecording; while it is true, getAvailableSize lets the
     * thread read full chunks.
     */
    private boolean recording = false;

    /**
     * Set once the AudioRecord has been stopped and released, by either an immediate stop or the
     * thread's own end.
     */
    boolean stopped;

    /**
     * stopTime stays 0 until a soft stop, and startTime is set by the thread just before capture.
     */
    private long stopTime;
    private long startTime;
    /**
     * Samples kept so far, updated only by the recording thread.
     */
    int samplesRead;

    static final String TAG = VoiceRecorder.class.getSimpleName();

    /**
     * listener and config must not be null. context is needed later if config.sampleRate is not
     * positive.
     */
    public VoiceRecorder(Context context, VoiceRecorderListener listener,
            VoiceRecognitionConfig config) {
        super();
        stopped = false;
        stopTime = 0L;
        samplesRead = 0;
        this.context = context;
        if (listener == null || config == null) {
            throw new IllegalArgumentException(
                    "When creating a VoiceRecorder, VoiceRecorderListener SHOULD NOT be null");
        }
        this.listener = listener;
        this.config = config;
    }

    /**
     * Samples that may still be read from the AudioRecord: n while recording,
     * the rest up to the stop time after a soft stop, or -1 when finished.
     */
    synchronized int getAvailableSize(int n){
       if(recording){
           return n;
       }
       
       if( stopped ){
           return -1;
       }
       
       // A stop time that is not after the start time, including the unset 0, leaves nothing more
       // to read.
       if( stopTime <= startTime ){
           return -1;
       }
       
       // Returns the Utility sample count for the elapsed milliseconds minus samplesRead. It
       // reaches 0 or below once everything is read, which ends the thread's loop.
       long recordTime = stopTime - startTime;
       int totalToRead = Utility.getVoiceDataSizeInShort( (int) recordTime, audioRecord.getSampleRate(),
               audioRecord.getAudioFormat());
       return totalToRead - samplesRead;
    }

    /***
     * audioRecord录音数据缓存到  ShortBuffer
     * Returns the number of samples copied out to mfeBuffer, or -1 if not yet full.
     */
    final int copyToBuffer( short[] ashort, int num, ShortBuffer buf, int mfeSize, short[] mfeBuffer){
        // The thread sizes buf as mfeSize plus one chunk, so its calls never reach this throw.
        if(buf.remaining() >= num){
            buf.put(ashort, 0, num);
        } else {
            throw new IllegalStateException("need to set right sizes for buffers to ensure puttingg data");
        }
        
        // Example: with mfeSize 5120 and 512-sample chunks, nine puts return -1. The tenth reaches
        // 5120, and all 5120 samples are copied out and the buffer is cleared.
        if(buf.position() >= mfeSize){
            int limit = buf.position();
            buf.flip();
            buf.get(mfeBuffer, 0, buf.limit());
            buf.clear();
            return limit;
        } else {
            return -1;
        }
    }

    FileOutputStream openFileStream(AudioRecord audiorecord) {
        return null;
    }


    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network; otherwise returns true only if the
        // lower-cased type name is "wifi".
        if (networkInfo == null)
            return false;
        return "wifi".equals(networkInfo.getTypeName().toLowerCase());
    }

    /**
     * Root mean square of every second sample, over at most 512 samples.
     */
    static long computeVolume(short[] data, int dataLen) {
        long volume;
        volume = 0L;
        int i;
        long sum;
        int j;
        if (data != null) {
            // Example: dataLen 2048 gives 1024 pairs, capped to 512, so indices 0, 2, ..., 1022
            // are squared; a dataLen under 2 returns 0. Each square of a short fits in an int, and
            // sum / j is integer division done before the square root.
            i = dataLen / 2;
            j = Math.min(i, 512);
            sum = 0L;
            if (j > 0) {
                for (i = 0; i < j; i++) {
                    sum += (long) (data[i * 2] * data[i * 2]);
                }
                volume = (long) Math.sqrt(sum / j);
            }
        }
        return volume;
    }
    
    synchronized final void setRecording(boolean flag){
       recording = flag; 
    }
    
    /***
     *  Initialize AudioRecord
     */
    final void initAudioRecord(){
       int sampleRate;
       // A non-positive configured rate picks 16000 Hz on Wi-Fi and 8000 Hz otherwise.
       if(config.sampleRate <= 0){
           if( isWifiConnected(context) ){
               sampleRate = 16000;
           } else {
               sampleRate = 8000;
           }
       } else {
           sampleRate = config.sampleRate;
       }
       
       int minBufferSize;
       int sdkVersion = Build.VERSION.SDK_INT;
       // Below SDK 7 this uses the legacy mono constant and the MIC source. From SDK 7 it uses
       // CHANNEL_IN_MONO and VOICE_RECOGNITION. Both use 16-bit PCM.
       if( sdkVersion < Build.VERSION_CODES.ECLAIR_MR1 ){
           minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                   AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
       } else {
           minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                   AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
       }
       
       // Sample count for 8000 ms at the chosen rate, doubled to bytes because each 16-bit sample
       // is two bytes, then raised to the platform minimum if smaller.
       int bufferSize = Utility.getVoiceDataSizeInShort(8000, sampleRate,
               AudioFormat.ENCODING_PCM_16BIT) ;
       bufferSize *= 2;
       
       if( bufferSize <= minBufferSize ){
           bufferSize = minBufferSize;
       }
       
       // An AudioRecord supplied in config.audioRecord is used as is, and the rate chosen above is
       // ignored.
       if( config.audioRecord != null ){
           audioRecord = config.audioRecord;
       } else {
           if( sdkVersion < Build.VERSION_CODES.ECLAIR_MR1 ) {
               audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                       AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                       bufferSize);
           } else {
               audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                       sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                       bufferSize);
           }
       }
    }
    
    final void markStartTime(){
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Null after an immediate stop; MfeEngine reads the sample rate from it during engine setup.
     */
    AudioRecord getAudioRecord(){
        return audioRecord;
    }
    
    /**
     * Does nothing unless recording, so a second call returns at once. An immediate stop releases
     * and nulls the AudioRecord under this lock, so the thread's next getAvailableSize returns -1.
     * A soft stop keeps the AudioRecord and only stamps stopTime.
     */
    public synchronized void stopRecording( boolean immediately ){
        if(!recording){
            return;
        }
        
        recording = false;
        if( immediately ){
            if(!stopped && audioRecord != null){
                try{ 
                    audioRecord.stop();
                } catch(IllegalStateException e){
                    
                }
                audioRecord.release();
                audioRecord = null;
                stopped = true;
            }
        } else {
            stopTime = System.currentTimeMillis();
        }
    }

    public void startRecording() {
        if (isRecording())
            return;
        // The flag is set before the thread starts, so the thread's first getAvailableSize returns
        // a full chunk and a repeated call here returns early.
        setRecording(true);
        new VoiceRecordThread(this).start();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

}
