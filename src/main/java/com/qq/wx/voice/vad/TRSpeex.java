/*
 * Native Speex calls, with separate init and release for the encoder and for the decoder; the
 * library loads once at class initialization.
 */
package com.qq.wx.voice.vad;

/**
 * speex编解码，由WXVoice库实现
 */
public class TRSpeex
{
	static
	{
		System.loadLibrary("WXVoice");
	}

	public native int speexInit();
	public native int speexDecodeInit();
	public native byte[] speexEncode(byte[] in, int offset, int size) throws TRSpeexException;
	public native byte[] speexDecode(byte[] in, int offset, int size) throws TRSpeexException;
	public native void speexRelease();
	public native void speexDecodeRelease();
}
