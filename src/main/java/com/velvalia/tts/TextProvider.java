/*
 * Splits a string's bytes, in the platform default charset, into 1024-byte chunks and hands them
 * out one per callBackProc call, reporting size 0 once all are given out.
 */
package com.velvalia.tts;

import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.ITTSInputTextProc;
import com.velvalia.ejtts.LongInt;

class TextProvider implements ITTSInputTextProc
{
	private String text;
	private byte[] textBytes;
	private byte[][] textChunks;
	
	private final int chunkSize = 1024;
	private int chunkCount;
	private int index = 0;
	
	public int setText(String text)
	{
		this.text = text;
		textBytes = this.text.getBytes();
		
		int textSize = textBytes.length;
		
		// One chunk more than the full ones: 2500 bytes give 1024, 1024 and 452; 2048 bytes give
		// two full chunks and an empty last one, as does empty text.
		chunkCount = textSize/chunkSize+1;
		
		textChunks = new byte[chunkCount][];
		
		int currentIndex = 0;
		for (int i=0;i<chunkCount;i++)
		{
			
			int endIndex = currentIndex + chunkSize;
			if (endIndex>=textSize)
			{
				endIndex = textSize;
			}
							
			textChunks[i] = new byte[endIndex - currentIndex];
			System.arraycopy(textBytes, currentIndex, textChunks[i], 0, endIndex - currentIndex);
			currentIndex = endIndex;				
			
		}
		
		return 0;
	}
	
	TextProvider()
	{
	
	}

	@Override
	public int callBackProc(ByteBuffer buffer, LongInt size)
	{
		if (index < chunkCount)
		{
			byte[] thisChunk = textChunks[index];
			
			System.arraycopy(thisChunk, 0, buffer.arrBytes, 0, thisChunk.length );
			size.nValue = thisChunk.length;
		}
		else
		{
			size.nValue = 0;
		}
		index++;
		return 0;
	}
}
