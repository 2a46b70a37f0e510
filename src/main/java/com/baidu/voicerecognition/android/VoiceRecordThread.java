/*
 * Runs one recording session on its own thread. It builds the AudioRecord, asks the listener to
 * set up the engine, then reads the microphone in chunks of n samples, the size for 32 ms. Chunks
 * gather in a ShortBuffer and reach onAudioData in batches of at least maxMfeSize samples, the
 * size for 320 ms, with an optional volume callback per chunk. The loop asks getAvailableSize each
 * turn, so a soft stop drains samples up to the stop time and an immediate stop ends the loop at
 * once. On a normal end it releases the AudioRecord under the recorder's lock, calls
 * onRecordStopped and detaches the listener.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

import android.util.Log;

import java.nio.ShortBuffer;

class VoiceRecordThread extends Thread {

    public VoiceRecordThread(VoiceRecorder voicerecorder) {
        super();
        this.recorder = voicerecorder;
        setName("VoiceRecordThread");
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        recorder.initAudioRecord();
        AudioRecord audiorecord = recorder.audioRecord;
        if (audiorecord != null && audiorecord.getState() == AudioRecord.STATE_INITIALIZED) {
            // If engine setup fails, the thread releases the recorder and ends without calling
            // onRecordStopped.
            if (!recorder.listener.onInitEngine(recorder, true)) {
                audiorecord.release();
                recorder.audioRecord = null;
                return;
            }
            int sampleRate = audiorecord.getSampleRate();
            int audioFormat = audiorecord.getAudioFormat();
            int everyMs = 32;
            int n = Utility.getVoiceDataSizeInShort(everyMs, sampleRate, audioFormat);
            int maxMfeSize = Utility.getVoiceDataSizeInShort(10*everyMs, sampleRate, audioFormat);
            short[] ashort = new short[n];
            // The capacity is maxMfeSize + n because the buffer is drained whenever it reaches
            // maxMfeSize. Each put therefore starts below maxMfeSize, and a chunk of at most n
            // samples always fits.
            ShortBuffer shortBuffer = ShortBuffer.allocate(maxMfeSize + n);
            short[] mfeBuffer = new short[shortBuffer.capacity()];
            recorder.openFileStream(audiorecord);
            // Stamped just before capture starts, so getAvailableSize measures a soft stop's
            // duration from this point.
            recorder.markStartTime();
            try {
                audiorecord.startRecording();
            } catch (IllegalStateException illegalstateexception) {
                recorder.listener
                        .onError(VoiceRecognitionClient.ERROR_RECORDER_INTERCEPTED);
                audiorecord.release();
                return;
            }
            while ( true ){
                int total = recorder.getAvailableSize(n);
                // With no samples left, a partial batch is handed over unless the recording was
                // stopped immediately, and then the loop ends.
                if( total <= 0 ){
                    if( !recorder.stopped && shortBuffer.position() > 0 && recorder.listener != null ){
                        int pSize = shortBuffer.position();
                        shortBuffer.flip();
                        shortBuffer.get(mfeBuffer, 0, pSize);
                        shortBuffer.clear();
                        if( pSize > 0 ){
                            Log.v(VoiceRecorder.TAG, (pSize * 2) + " bytes notified to listener");
                            recorder.listener.onAudioData(recorder, mfeBuffer, pSize);
                        }
                    }
                    break;
                }
                
                int length = Math.min( total, n );
                int num= audiorecord.read( ashort, 0, length );

                // A failed read reports ERROR_RECORDER_UNAVAILABLE and quits without
                // onRecordStopped. An exception from stop on an already stopped recorder is
                // ignored.
                if (num <= 0) {
                    recorder.listener
                            .onError(VoiceRecognitionClient.ERROR_RECORDER_UNAVAILABLE);
                    try {
                        audiorecord.stop();
                    } catch (IllegalStateException illegalstateexception1) {
                        
                    }
                    audiorecord.release();
                    return;
                }
                
                // Checked again after the blocking read because a stop may have come meanwhile.
                // Samples past the stop time are dropped, and at zero or below the next turn ends
                // the loop.
                int realAvailable = recorder.getAvailableSize(n);
                num = Math.min(num, realAvailable );
                if( num <= 0 ){
                    continue;
                }
                
                if(recorder.config.volumeEnabled){
                    long currentVolume = VoiceRecorder.computeVolume(ashort, num);
                    if( recorder.listener != null ){
                        recorder.listener.onVolume( recorder, currentVolume );
                    }
                }
                if( recorder.listener != null ){
                    int size = recorder.copyToBuffer( ashort, num, shortBuffer, maxMfeSize, mfeBuffer);
                    if( size > 0 ){
                        recorder.listener.onAudioData(recorder, mfeBuffer, size);
                    }
                }
                // Only kept samples are counted, and getAvailableSize subtracts this count from
                // the stop-time total.
                recorder.samplesRead += num;
            }
            
            // Locking the recorder keeps this release from interleaving with stopRecording(true):
            // whichever runs first sets stopped, and the other skips the release.
            synchronized ( recorder ){
                if( !recorder.stopped ){
                    try{ 
                        recorder.audioRecord.stop();
                    } catch( IllegalStateException e){
                        
                    }
                    recorder.audioRecord.release();
                    recorder.stopped = true ;
                }
            }
            if( recorder.listener != null ){
                recorder.listener.onRecordStopped( recorder );
                recorder.listener = null;
            }
        } else {
            Log.e(VoiceRecorder.TAG, "AudioRecord init fail");
            // Clearing the flag lets startRecording be called again, and onInitEngine(false) tells
            // the engine that the recorder failed.
            recorder.setRecording(false);
            recorder.listener.onInitEngine(recorder, false);
            return;
        }
    }

    final VoiceRecorder recorder;
}
