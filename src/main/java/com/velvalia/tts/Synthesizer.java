/*
 * Drives one TTS engine handle. init starts the engine, sets two parameters and moves the state to
 * ready, and inputText hands text to a TextProvider. run, the Runnable body, installs the output,
 * progress and input callbacks and then blocks in jtTTSSynthesize. pause, resume and stop change
 * the volatile state that VoiceOutputCallback polls on the engine's callback thread to hold or
 * cancel output, and end closes the handle and returns to idle.
 */
package com.velvalia.tts;

import android.util.Log;

import com.velvalia.ejtts.ITTSProgressProc;
import com.velvalia.ejtts.LongInt;
import com.velvalia.ejtts.TTSEngine;

public class Synthesizer implements Runnable {
    final String tag = "AndroidSynthesizer";
    public final int bufferSize = 4096;	
    ITTSProgressProc progressCallback;
    int result = 0;
        
	public Synthesizer(){
		inputTextCallback = new TextProvider();
	}
	/**
	 * The handle argument is ignored; getState reads the volatile field without taking the lock.
	 */
	public synchronized int setState(long state, long handle) 
	{
		this.state = (int) state;
		return 0;
	}
	public int getState()
	{
		return state;
	}
	public synchronized int getStateInto(LongInt out, long handle) {
		out.nValue = state;
		return 0;
	}
	public int inputText(String input) {
		inputTextCallback.setText(input);
		return 0;
	}
	public int init(String dev, String cfgInfo, String audioInfo,
			LongInt handleOut) {
		// An init error is only printed; the method goes on and copies whatever handle the engine
		// left in handleOut.
		int ret = TTSEngine.jtTTSInit(dev, cfgInfo, audioInfo, handleOut);
		if (ret != 0) {
			System.out.print("jtTTSInit err = " + ret);
		}
		
		// A separate copy, so later changes to the caller's handleOut do not change the handle
		// used by run and VoiceOutputCallback.
		this.handle = new LongInt();
		this.handle.nValue = handleOut.nValue;
		Log.i(tag, "init handle = " + handleOut.nValue);
		
		ret = TTSEngine.jtTTSSetParam(handleOut.nValue, 3, 65001L);
		if (ret != 0) {
			Log.e(tag, "jtTTSSetParam = " + ret);
			return ret;
		}
		// State becomes ready only after the first parameter call succeeds. If the second call
		// fails, init returns its error with the state already ready and no buffer made.
		this.state = stateReady;
		
		ret = TTSEngine.jtTTSSetParam(handleOut.nValue, 9, 1L);
		if (ret != 0) {
			Log.e(tag, "jtTTSSetParam  = " + ret);
			return ret;
		}
		
		// A buffer given earlier through setOutputBuffer is kept; otherwise 4096 << 2 = 16384
		// bytes are allocated.
		if (outputBuffer == null) { 
			outputBuffer = new AudioBuffer();
			outputBuffer.allocate(bufferSize << 2);
			outputBuffer.reset();
		}
		
		return ret;
	}
	public void setOutputBuffer(AudioBuffer buffer) {
		outputBuffer = buffer;
	}
	public void setInputTextCallback(TextProvider callback) {
		inputTextCallback = callback;
	}
	/**
	 * Allowed only from statePaused and moves to stateSynthesizing, the state in which
	 * VoiceOutputCallback stops waiting and delivers audio.
	 */
	public int resume(long handle) {
		int statusValue = this.getState();
		int ret = 0;
		// 52: operation not allowed in the current state
		if (statusValue != statePaused) {
			return 52;
		}
		
		this.setState(stateSynthesizing, handle);
	
		return ret;
	}
	/**
	 * Allowed only from stateSynthesizing and moves to statePaused, which makes VoiceOutputCallback
	 * wait.
	 */
	public int pause(long handle) {
		int statusValue = this.getState();
		int ret = 0;
		if (statusValue != stateSynthesizing) {
			return 52;
		}
		
		this.setState(statePaused, handle);
	
		return ret;
	}
	/**
	 * From statePaused this stops the engine and returns without waiting; from stateSynthesizing it
	 * can block; any other state returns 52.
	 */
	public int stop(int ttsType, long handle) {
		int statusValue = this.getState();
		int ret = 0;
		
		if (statusValue == statePaused) {
			// Stopping is set before the engine call, so a callback waiting in its pause loop
			// leaves it and calls jtTTSSynthStop instead of writing.
			this.setState(stateStopping, handle);
			int test = TTSEngine.jtTTSSynthStop(handle);
			if (test != 0) {
				Log.e(tag, "handle = " + handle);
				Log.e(tag, "stop = " + test);
			}
			return test;
		} else if (this.getState() != stateSynthesizing){
			return 52;
		}
		Log.i(tag, "stop.status = " + this.getState());
		int test = TTSEngine.jtTTSSynthStop(handle);
		if (test != 0) {
			Log.e(tag, "handle = " + handle);
			Log.e(tag, "stop = " + test);
		}
		// While the engine stop runs, the state is still synthesizing, so a chunk delivered in
		// that window is still written.
		this.setState(stateStopping, handle);
		// when asked to block, wait until the synthesis thread is back to ready
		if (ttsType == 1) {
			// Polls every 2 ms until the state equals stateReady, which only init or a setState
			// call assigns; an interrupt is printed and polling continues.
			while (this.getState() != stateReady) {
				try {
					Thread.yield();
					Thread.sleep(2);
					Log.i(tag, "blocking");
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	public int end(long handle) {
		int test = TTSEngine.jtTTSEnd(handle);
		if (test != 0) {
			Log.e("TTSPlayer", "jtTTSEnd = " + test);
		}
		// The state returns to idle even if jtTTSEnd fails.
		this.state = stateIdle;
		return test;
	}
	
	/**
	 * Several names share a value, so state 0 reads as idle, none and blockingWait alike, and 1 as
	 * ready, active and stateReadyAlt.
	 */
	public final int stateIdle = 0;
	public final int stateReady = 1;
	public final int blockingWait = 0;
	public final int stateReadyAlt = 1;
	
	public final int stateNone = 0;
	public final int stateActive = 1;
	public final int statePlaying = 2;
	public final int stateSynthesizing = 3;

	public final int statePaused = 4;
	public final int stateStopping = 5;
	
	/**
	 * volatile so the engine's callback thread sees pause and stop changes made from other
	 * threads.
	 */
	volatile int state = 0;
	VoiceOutputCallback voiceCallback = null;
	FileVoiceWriter fileWriter = null;
	AudioBuffer outputBuffer = null;
	TextProvider inputTextCallback = null;
	LongInt handle;
	public int getParam(int id, LongInt out, long handle) {
		int ret = TTSEngine.jtTTSGetParam(handle, id, out);
		if (ret != 0) {
			Log.e("TTSPlayer", "jtTTSGetParam = " + ret);
		}
		return ret;
	}
	@Override
	public void run() {
		voiceCallback = new VoiceOutputCallback(this);
		voiceCallback.setOutputBuffer(this.outputBuffer);
		
		result = TTSEngine.jtTTSSetOutputVoiceCB(this.handle.nValue, voiceCallback);
		if (result != 0) {
			Log.e("TTSPlayer", "jtTTSSetOutputVoiceCB = " + result);
		}
		
		result = TTSEngine.jtTTSSetProgessCB(this.handle.nValue, progressCallback);
		
		Log.i(this.tag, "jtTTSSetProgress = " + progressCallback);
		
		result = TTSEngine.jtTTSSetInputTextCB(this.handle.nValue, inputTextCallback);
		if (result != 0) {
			Log.e("TTSPlayer", "jtTTSSetInputTextCB = " + result);
		}
		
		LongInt volume = new LongInt();

		result = TTSEngine.jtTTSGetParam(this.handle.nValue, 0, volume);
		Log.e("TTSPlayer", "volume = " + volume.nValue);
		
		// Blocks this thread until the engine returns; audio arrives meanwhile through
		// voiceCallback.
		result = TTSEngine.jtTTSSynthesize(this.handle.nValue);
		
		if (result != 0) {
			Log.e("TTSPlayer", "jtTTSSynthesize = " + result);
		}
		Log.i("TTSPlayer", "jtTTSSynthesize complete!");
		
		// The input provider is dropped after synthesis, so inputText throws on a null provider
		// until setInputTextCallback supplies a new one.
		voiceCallback = null;
		inputTextCallback = null;
	}

}
