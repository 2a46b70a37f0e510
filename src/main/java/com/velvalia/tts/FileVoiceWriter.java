/*
 * Engine output callback that appends each chunk of synthesized audio to outputFile, opening and
 * closing the file on every call, and keeps a running byte total in dataLength.
 */
package com.velvalia.tts;

import android.util.Log;

import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.ITTSOutputVoiceProc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class FileVoiceWriter implements ITTSOutputVoiceProc {
	File outputFile;
	int dataLength;
	@Override
	public int callBackProc(long handle, ByteBuffer byteBuffer, long size) {
		Log.i("AndroidSynthesizer", "iVoiceSize = " + size);
		try (FileOutputStream fos = new FileOutputStream(outputFile, true)) {

			fos.write(byteBuffer.arrBytes, 0, (int) size);

			dataLength += size;
			Log.i("AndroidSynthesizer", "mDataLen = " + dataLength);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns 0 even when the write fails; the error is only printed.
		return 0;
	}
}
