package com.velvalia.tts;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvalia.ejtts.LongInt;

/**
 * Holds one synthesizer, plus one AudioBuffer and one worker per play call.
 */
public class TtsPlayer {

	/**
	 * Creates and initializes the synthesizer.
	 */
	public int init(String dev, String cfgInfo, String audioInfo,
			LongInt handleOut) {
		synthesizer = new Synthesizer();
		int ret = synthesizer.init(dev, cfgInfo, audioInfo, handleOut);

		if (ret != 0)
		{
			Log.e(logTag, "synthesizer.init = " + ret);
		}
		else
		{
			// The handle is kept only when init returned 0.
			this.handle = handleOut;
		}

		return ret;
	}

	private void sendCompleteBroadcast()
	{
		Intent intent = new Intent();
		intent.setAction("com.velvalia.action.OnTTSCompleteBroadcast");
	
		context.sendBroadcast(intent);
		Log.i(logTag, "Send Broadcast: com.velvalia.action.OnTTSCompleteBroadcast");
	}

	public int close(long jobID)
	{
		int ret = 0;

		if (synthesizer == null)
		{
			ret = 5;
		}
		// refuse while synthesizing (state 3)
		else if (synthesizer.getState() == synthesizer.stateSynthesizing)
		{
			// 53 rejects close while state is 3. Otherwise the job ends and the synthesizer,
			// worker and handle are dropped, so init is needed again.
			ret = 53;
		}
		else
		{
			ret = synthesizer.end(jobID);

			if (ret != 0)
			{
				Log.e(logTag, "jtTTSEnd = " + ret);
			}
			synthesizer = null;
			worker = null;
			handle = null;
		}

		return ret;
	}

	public AudioBuffer getAudioBuffer() {
		return this.audioBuffer;
	}

	public Synthesizer getSynthesizer() {
		return this.synthesizer;
	}

	public AudioReader getWorker() {
		return this.worker;
	}

	public LongInt getHandle() {
		return this.handle;
	}

	/**
	 * play text
	 * @param ttsType 1 - play and wait for completion, 0 - play on a background thread
	 */
	public int play(int ttsType, String text, PlaybackListener l, long jobID) {
		int errorCode = 0;
		
		LongInt state = new LongInt();
		getStatus(state, jobID);
		// 4: paused, 3: synthesizing, 5: stopping
		if (state.nValue == 4L) {
			// At state 4 the paused speech is resumed, and no new text is started.
			resume(jobID);
		}
		else if (state.nValue == 3L) {
			errorCode = 53;
		}
		else if (state.nValue == 5L) {
			errorCode = 53;
		}
		else {
			audioBuffer = new AudioBuffer();
			// 16 KiB gives 16 of the reader's 1024-byte chunks.
			audioBuffer.allocate(1024 * 16);
			audioBuffer.start();
			// Without a synthesizer the buffer is released and play returns 0.
			if (synthesizer == null) {
				audioBuffer.finish();
				audioBuffer.reset();
				audioBuffer = null;
			}
			else {
				synthesizer.setOutputBuffer(audioBuffer);
				synthesizer.setInputTextCallback(new TextProvider());
				worker = new AudioReader(audioBuffer, this);
				worker.onStart();
				worker.setListener(l);
			
				if (ttsType == 1) // play and wait for completion
				{
					synthesizer.inputText(text);

					Thread playThread = new Thread(synthesizer);

					// State 3 is set before either thread starts, so a concurrent close() or
					// play() gets 53 right away.
					synthesizer.setState(synthesizer.stateSynthesizing, jobID);

					Thread workerThread = new Thread(worker);
					worker.setRunning(true);

					worker.onFinish();
					playThread.start();
					workerThread.start();

					Log.i(logTag, "join begin!");
					try
					{
						playThread.join();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					Log.i(logTag, "join end!");

					// Wait for the reader to signal a near-empty buffer before stopping the
					// worker; stopping it earlier would cut off queued audio.
					audioBuffer.awaitDrain();

					Log.i(logTag, "read complete!");

					worker.setRunning(false);
					try
					{
						workerThread.join();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					Log.i(logTag, "playThread complete!");

					worker.cleanup();
					audioBuffer.finish();
					
					if (context!=null)
					{
						this.sendCompleteBroadcast();
					}

				}
				else if (ttsType == 0) // play on a background thread
				{
					synthesizer.inputText(text);
		
					TtsPlayerThread playerThread = new TtsPlayerThread(this, context);
					Log.i(logTag, "start player thread");
					synthesizer.setState(synthesizer.stateSynthesizing, jobID);
					playerThread.start();
				}

				
			}
			
		}

		return errorCode;
	}

	public int stop(int ttsType, long jobID) {
		if (synthesizer != null) {
			// Forwards to synthesizer.stop; returns 0 when not initialized.
			return synthesizer.stop(ttsType, jobID);
		}
		else {
			return 0;
		}
	}

	/**
	 * get the status of current tts
	 * @param stateInfo status of current tts
	 */
	public int getStatus(LongInt stateInfo, long jobID) {
		if (synthesizer != null) {
			return synthesizer.getStateInto(stateInfo, jobID);
		}
		else {
			return 0;
		}
	}

	/**
	 * Get parameter
	 */
	public int getParameter(int type, LongInt intValue, long jobID) {
		// Unlike the other calls, there is no null check here: call only between init and close.
		return synthesizer.getParam(type, intValue, jobID);
	}

	/**
	 * pause tts
	 */
	public int pause(long jobID) {
		if (synthesizer != null) {
			return synthesizer.pause(jobID);
		}
		else {
			return 0;
		}

	}

	/**
	 * continue tts
	 */
	public int resume(long jobID) {
		if (synthesizer != null) {
			return synthesizer.resume(jobID);
		}
		else {
			return 0;
		}
	}

	private final String logTag = "TTSPlayer";

	private LongInt handle;
	AudioBuffer audioBuffer = null;
	Synthesizer synthesizer = null;
	AudioReader worker = null;
	private Context context;
	
}
