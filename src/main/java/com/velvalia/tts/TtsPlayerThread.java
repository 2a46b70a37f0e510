/*
 * Runs one background playback: it starts the synthesizer and the player's worker on two new
 * threads, waits for synthesis to end, then for the buffer to drain. It then stops and joins the
 * worker, switches the buffer off and broadcasts completion when it has a context.
 */
package com.velvalia.tts;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

class TtsPlayerThread extends Thread{

	public TtsPlayerThread()
	{	
			
	}
	
	/**
	 * player must already hold a synthesizer, worker and buffer, as play sets them up before
	 * starting this thread.
	 */
	public TtsPlayerThread(TtsPlayer ttsPlayer,Context context)
	{
		this.player = ttsPlayer;
		this.context = context;
	}
	
	private void sendCompleteBroadcast()
	{
		Intent intent = new Intent();
		intent.setAction("com.velvalia.action.OnTTSCompleteBroadcast");
	
		context.sendBroadcast(intent);
		Log.i(logTag, "Send Broadcast: com.velvalia.action.OnTTSCompleteBroadcast");
	}
	
	@Override
	public void run() {
		super.run();
		Synthesizer playSynthesizer = player.getSynthesizer();
		AudioReader worker = player.getWorker();
		AudioBuffer audioBuffer = player.getAudioBuffer();
	
		Thread playThread = new Thread(playSynthesizer);
	
		Thread workerThread = new Thread(worker);
		worker.onFinish();
		worker.setRunning(true); 
		playThread.start();
		workerThread.start();
		
		Log.i("TTSPlayer", "async join begin!");
		try {
			playThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.i("TTSPlayer", "async join end!");
		
		// Stopping the worker only after this wait lets it keep reading the audio still buffered
		// when synthesis ends.
		audioBuffer.awaitDrain();
		Log.i("TTSPlayer", "read complete!");
		
		worker.setRunning(false);
		
			try {
				workerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The worker released its track at the end of its run; the buffer is finished here.
			audioBuffer.finish();
	
			if (context!=null)
			{
				sendCompleteBroadcast();
			}
			
		Log.i("TTSPlayer", "playThread complete!");
	}
	
	private TtsPlayer player;
	private Context context;
	private final String logTag = "TTSPlayerThread";
}
