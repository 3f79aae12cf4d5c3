/*
 * Native AMR encoder calls; the library loads once when the class initializes.
 */
package com.qq.wx.voice.vad;

/**
 * amr编码，由WXVoice库实现
 */
public class TRAmr
{
	static
	{
		System.loadLibrary("WXVoice");
	}

	public native int init();
	public native byte[] encode(byte[] in, int offset, int size) throws TRAmrException;
	public native void release();
}
