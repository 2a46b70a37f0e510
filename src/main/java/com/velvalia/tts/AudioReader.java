/*
 * Plays engine output through an AudioTrack in stream mode. onStart picks the PCM encoding and
 * sample rate from the engine's reported audio type and builds a track sized to the platform
 * minimum buffer. writeData feeds bytes to it, onFinish starts playback, and cleanup stops and
 * releases it. The player, bufferSize and pcmBuffer fields are inherited.
 */
package com.velvalia.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.velvalia.ejtts.LongInt;

public class AudioReader extends CommonPlayer {

	private AudioTrack audioTrack = null;
	
	public AudioReader(AudioBuffer buffer, TtsPlayer owner) {
		super(buffer, owner);
	}
	
	@Override
	public int onStart() {
		// Starting values that some cases keep: types 1, 13, 14 and 2 keep 8000 Hz, type 11 keeps
		// float encoding, and type 12 keeps both.
		int audio_encoding = AudioFormat.ENCODING_PCM_FLOAT;
		int sample_rate = 8000;
		LongInt audioType = new LongInt();
		// parameter 7 holds the engine's output audio type
		if (0 == this.player.getParameter(7, audioType, this.player.getHandle().nValue)) {
			// Each type maps to an encoding and rate; for example, type 6 gives 16-bit at 11025 Hz
			// and type 9 gives 8-bit at 44100 Hz. Unknown types fall back to 16-bit at 16000 Hz.
			switch ((int)audioType.nValue) {
				case 0 :
				case 4 : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					sample_rate = 16000;
					break;
				}
				case 1 :
				case 13 :
				case 14 : {
					audio_encoding = AudioFormat.ENCODING_PCM_8BIT;
					break;
				}
				case 2 : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					break;
				}
				case 3 : {
					audio_encoding = AudioFormat.ENCODING_PCM_8BIT;
					sample_rate = 16000;
					break;
				}
				case 5 : {
					audio_encoding = AudioFormat.ENCODING_PCM_8BIT;
					sample_rate = 11025;
					break;
				}
				case 6 : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					sample_rate = 11025;
					break;
				}
				case 7 : {
					audio_encoding = AudioFormat.ENCODING_PCM_8BIT;
					sample_rate = 22050;
					break;
				}
				case 8 : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					sample_rate = 22050;
					break;
				}
				case 9 : {
					audio_encoding = AudioFormat.ENCODING_PCM_8BIT;
					sample_rate = 44100;
					break;
				}
				case 10 : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					sample_rate = 44100;
					break;
				}
				case 11 : {
					sample_rate = 6000;
					break;
				}
				case 12 : {
					break;
				}
				default : {
					audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
					sample_rate = 16000;
					break;
				}
			}
		} else {
			// When getParameter returns nonzero, 16-bit at 16000 Hz is assumed, the same as the
			// default case.
			sample_rate = 16000;
			audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
		}
			
		// The track's buffer is exactly the platform minimum for mono at the chosen rate and
		// encoding, and pcmBuffer is sized to match.
		this.bufferSize = AudioTrack.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audio_encoding);
		
		Log.i("AudioReader", "MinBufferSize = " + this.bufferSize);
		this.pcmBuffer = new byte[this.bufferSize];
		this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sample_rate, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				audio_encoding,
				this.bufferSize,
				AudioTrack.MODE_STREAM);
		
		this.audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		
		return 0;
	}
	
	@Override
	public int cleanup() {
		if (this.audioTrack != null) {
			if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				this.audioTrack.stop();
			} 
			this.audioTrack.release();
		}
		
		return 0;
	}

	@Override
	public int setListener(PlaybackListener callback) {
		return super.setListener(callback);
	}
	
	@Override
	public int writeData(byte[] readBuffer, int offset, int size) {
		if (null != this.audioTrack) {
			// Passes on AudioTrack.write's result, the bytes written or a negative error code;
			// returns 0 before onStart has built a track.
			return this.audioTrack.write(readBuffer, offset, size);
		} else {
			return 0;
		}
	}
	
	@Override
	public int onFinish() {
		if (this.audioTrack != null) {
			// Playback begins only here; writes made before onFinish just fill the stream track's
			// buffer.
			this.audioTrack.play();
		}
		
		return 0;
	}
}
