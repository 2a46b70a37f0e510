/*
 * A fixed-size circular byte buffer carries audio from one writing thread to one reading thread,
 * with every blocking step under the object's monitor. allocate sizes the storage, start empties
 * it and switches it on, and finish switches it off and wakes anyone waiting. A writer short of
 * room blocks until reads bring the fill down to half the capacity, and awaitDrain blocks until a
 * read finds at most one request left. waitState records which of these waits is pending, so read
 * signals only when that wait's condition holds.
 */
package com.velvalia.tts;

import android.util.Log;

public class AudioBuffer
{

	/**
	 * Values for waitState: a writer waiting for room sets READY, and an awaitDrain caller sets
	 * WAITING.
	 */
	public final int STATE_NONE = 0;
	public final int STATE_EMPTY = STATE_NONE;
	public final int STATE_READY = 1;
	public final int STATE_WAITING = 2;

	public final int STATE_OFF = 0;
	public final int STATE_ON = 1;

	// Constructor:
	public AudioBuffer()
	{
		buffer = null;
		capacity = 0;
		available = 0;
		writePos = 0;
		readPos = 0;
		active = STATE_OFF;
		waitState = STATE_NONE;
		finished = 0;

	}

	// public members
	public synchronized int setComplete()
	{
		Log.i("AudioBuffer", "setComplete!");
		notifyAll();
		return 0;
	}

	public int allocate(int size)
	{
		capacity = size;
		available = 0;
		buffer = new byte[size];
		readPos = 0;
		writePos = 0;
		waitState = STATE_NONE;
		finished = 0;
		return 0;
	}

	/**
	 * Returns 0 after copying len bytes, or 1 with nothing copied once no more than len bytes
	 * remain; while the buffer is off it returns 0 and copies nothing.
	 */
	public synchronized int read(byte[] data, int len)
	{
		int result = 0;
		// if active and not canceled,
		if (active == STATE_ON && finished == 0)
		{
			// If more than len bytes are buffered,
			if (available > len)
			{
				copyOut(data, len);

				// If a writer is waiting, signal
				if (waitState == STATE_READY && available <= capacity / 2)
				{
					waitState = STATE_NONE;
					this.notify();
				}
			}
			else
			{
				// If a drain is awaited, signal that reading is done
				if (waitState == STATE_WAITING)
				{
					waitState = STATE_NONE;
					this.notify();
				}
				result = 1;
			}
		}

		return result;
	}

	public int reset()
	{
		return 0;
	}

	public synchronized int write(byte[] data, int len)
	{
		// if active
		if (active == STATE_ON)
		{
			byte[] newData = data;
			while (len > 0)
			{
				// if we cannot fit all the data
				int remain = capacity - available;
				if (remain < len)
				{
					// Example: remain 300 of len 1000 stores 300 and moves the other 700 into a
					// new array starting at index 0.
					if (remain > 0)
					{
						copyIn(newData, remain);
						len -= remain;
						byte[] buf = newData;
						newData = new byte[len];
						System.arraycopy(buf, remain, newData, 0, len);
					}
					// wait until the reader frees space before looping.
					waitState = STATE_READY;
					try
					{
						this.wait();
					}
					catch (InterruptedException e)
					{
						// An interrupted writer keeps the flag and drops the rest of its data.
						e.printStackTrace();
						Thread.currentThread().interrupt();
						return 0;
					}

					if (active == STATE_OFF)
					{
						return 0;
					}
				}
				else
				{
					copyIn(newData, len);
					len = 0;
				}
			}

		}
		return 0;
	}

	public synchronized int start()
	{
		available = 0;
		readPos = 0;
		writePos = 0;
		active = STATE_ON;

		return 0;
	}

	/**
	 * Wraps at the end: capacity 16384, readPos 16000 and len 1024 copy 384 then 640 bytes and
	 * leave readPos at 640.
	 */
	public int copyOut(byte[] data, int len)
	{
		if (readPos + len > capacity)
		{
			int first = capacity - readPos;
			int second = len - first;

			System.arraycopy(buffer, readPos, data, 0, first);
			System.arraycopy(buffer, 0, data, first, second);
		}
		else
		{
			System.arraycopy(buffer, readPos, data, 0, len);
		}
		readPos = (readPos + len) % capacity;
		available -= len;
		return 0;
	}

	public synchronized int finish()
	{
		if (active == STATE_ON)
		{
			active = STATE_OFF;
			if (waitState != STATE_NONE)
			{
				waitState = STATE_NONE;
				this.notifyAll();
			}
		}
		return 0;
	}

	public int copyIn(byte[] data, int len)
	{
		if (writePos + len > capacity)
		{
			int first = capacity - writePos;
			int second = len - first;
			System.arraycopy(data, 0, buffer, writePos, first);
			System.arraycopy(data, first, buffer, 0, second);
		}
		else
		{
			System.arraycopy(data, 0, buffer, writePos, len);
		}
		writePos = (writePos + len) % capacity;
		available += len;
		return 0;
	}

	public synchronized int awaitDrain()
	{
		if (active == STATE_ON)
		{
			waitState = STATE_WAITING;
			try
			{
				this.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

		}
		return 0;
	}

	// member:
	private byte[] buffer;
	private int capacity;
	/**
	 * readPos equals writePos both when empty and when full, so only available tells the two
	 * apart.
	 */
	private int available;
	private int writePos;
	private int readPos;
	private int active;
	private int waitState;
	private int finished;

}
