/*
 * A Runnable pulls bufferSize-byte blocks from the shared AudioBuffer and hands each to writeData
 * until the synthesizer reaches its stopping state. It then reads until the buffer reports less
 * than a full block, runs cleanup, sets the synthesizer ready and calls the listener. running is
 * guarded by the monitor so another thread can end the loop.
 */
package com.velvalia.tts;

import android.util.Log;

import java.util.Arrays;

public class CommonPlayer implements Runnable {

	public CommonPlayer(AudioBuffer buffer, TtsPlayer player) {
		audioBuffer = buffer;
		running = true;
		this.player = player;
		pcmBuffer = new byte[bufferSize];
	}

	public int onStart() {
		return 0;
	}

	public int setListener(PlaybackListener listener) {
		this.listener = listener;
		return 0;
	}

	public synchronized int setRunning(boolean b) {
		running = b;
		return 0;
	}

	protected int writeData(byte[] data, int offset, int len) {
		return 0;
	}

	protected int onFinish() {
		return 0;
	}

	public int cleanup() {
		return 0;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		player.synthesizer.setState(player.synthesizer.stateSynthesizing, 0L);
		
		while (isRunning()) {

			// Zeroing first means a read that copies nothing hands writeData a block of zeros.
			Arrays.fill(pcmBuffer, 0, pcmBuffer.length, (byte) 0);

			// wait while synthesis is paused (state 4)
			while (player.synthesizer.getState() == player.synthesizer.statePaused) {
				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// state 5: synthesis stopping
			if (player.synthesizer.getState() != player.synthesizer.stateStopping)
			{
				audioBuffer.read(pcmBuffer, bufferSize);
				writeData(pcmBuffer, 0, bufferSize);
				continue;
			}

			audioBuffer.setComplete();

			// drain what is left in the buffer
			while (true) {
				// Blocks read here reach no writeData call; the loop ends once read returns 1,
				// checking every 200 ms.
				if (audioBuffer.read(pcmBuffer, bufferSize) == 1) {
					break;
				}
				try {
					Thread.sleep(200L);
					Log.i(logTag, "sleep 200");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			setRunning(false);
			Log.i(logTag, "run break");
			break;
		}

		cleanup();
		player.synthesizer.setState(player.synthesizer.stateReady, 0L);

		if (listener != null) {
			listener.onComplete();

		}
	}

	/**
	 * pcmBuffer is sized from this in the constructor, so changing it afterwards leaves the two
	 * out of step.
	 */
	public int bufferSize = 1024;

	final String logTag = "TTSCommonPlayer";

	protected AudioBuffer audioBuffer;
	protected PlaybackListener listener;
	protected TtsPlayer player;

	// protected members:
	protected byte[] pcmBuffer;
	protected boolean running;

}
