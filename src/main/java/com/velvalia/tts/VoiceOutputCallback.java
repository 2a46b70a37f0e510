/*
 * Engine output callback that gates each audio chunk on the owning Synthesizer's state. It waits
 * while paused, asks the engine to stop when stopping, and otherwise copies the chunk into the
 * shared AudioBuffer.
 */
package com.velvalia.tts;

import android.util.Log;

import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.ITTSOutputVoiceProc;
import com.velvalia.ejtts.TTSEngine;

class VoiceOutputCallback implements ITTSOutputVoiceProc {
	AudioBuffer outputBuffer;
	TextProvider inputText;
	Synthesizer synthesizer;
	final Synthesizer owner;
	VoiceOutputCallback(Synthesizer owner) {
		this.owner = owner;
		outputBuffer = null;
		inputText = null;
		synthesizer = null;
	}
	public int setOutputBuffer(AudioBuffer buffer) {
		outputBuffer = buffer;
		return 0;
	}

	@Override
	public int callBackProc(long handle, ByteBuffer byteBuffer, long size) {
		// Blocks the engine, checking every 300 ms, for as long as the owner stays in
		// statePaused.
		while (this.owner.state == this.owner.statePaused) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		// A chunk that arrives in the stopping state is dropped rather than written.
		if (this.owner.state == this.owner.stateStopping) {
			int test = TTSEngine.jtTTSSynthStop(this.owner.handle.nValue);
			if (test != 0) {
				Log.e("AndroidSynthesizer",
						"jtTTSSynthStop = " + test);
			}
		} else {
			// outputBuffer must already be set through setOutputBuffer, as run does before it
			// installs this callback.
			outputBuffer.write(byteBuffer.arrBytes, (int) size);
		}
		
		return 0;
	}
}
