/*
 * Called once by CommonPlayer.run after its loop ends and cleanup runs.
 */
package com.velvalia.tts;

public interface PlaybackListener {
	int onComplete();
}
